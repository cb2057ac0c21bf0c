/*
 * Wraps a Long count as an inline Time in seconds, comparable and addable by raw value.
 */
package com.sendbird.android.internal.utils

import java.util.concurrent.TimeUnit

@JvmInline
internal value class Seconds(override val value: Long) : Time {
    override val timeUnit: TimeUnit
        get() = TimeUnit.SECONDS

    /**
     * Converts by multiplying by 1000, so Seconds(3) gives Milliseconds(3000).
     */
    val inMillis: Milliseconds
        get() = Milliseconds(this.value * 1000)

    operator fun compareTo(other: Seconds): Int {
        return value.compareTo(other.value)
    }

    operator fun plus(other: Seconds): Seconds {
        return Seconds(value + other.value)
    }
}
