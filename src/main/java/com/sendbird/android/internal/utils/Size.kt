/*
 * Converts a size between byte units using powers of 1024.
 */
package com.sendbird.android.internal.utils

internal enum class Size {
    BYTE, KILOBYTE, MEGABYTE;

    /**
     * For example, KILOBYTE.toByte(2) returns 2048.
     */
    internal fun toByte(size: Long): Long {
        return when (this) {
            BYTE -> size
            KILOBYTE -> size * 1024L
            MEGABYTE -> size * 1024L * 1024L
        }
    }

    /**
     * Downward conversions use integer division and truncate, so BYTE.toKiloByte(1500) returns 1.
     */
    internal fun toKiloByte(size: Long): Long {
        return when (this) {
            BYTE -> size / 1024L
            KILOBYTE -> size
            MEGABYTE -> size * 1024L
        }
    }

    internal fun toMegaByte(size: Long): Long {
        return when (this) {
            BYTE -> size / 1024L / 1024L
            KILOBYTE -> size / 1024L
            MEGABYTE -> size
        }
    }
}
