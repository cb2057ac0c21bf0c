/*
 * Wraps a Long count as an inline Time whose unit is milliseconds, ordered by raw value.
 */
package com.sendbird.android.internal.utils

import java.util.concurrent.TimeUnit

@JvmInline
internal value class Milliseconds(override val value: Long) : Time {
    override val timeUnit: TimeUnit
        get() = TimeUnit.MILLISECONDS

    operator fun compareTo(other: Milliseconds): Int {
        return value.compareTo(other.value)
    }
}
