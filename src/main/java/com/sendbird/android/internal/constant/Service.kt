/*
 * Lists the requestable services, each with a wire string and a weight. from matches the string
 * exactly and case-sensitively, and returns null when nothing matches.
 */
package com.sendbird.android.internal.constant

internal enum class Service(val value: String, val weight: Int) {
    Chat("chat", 1000),
    Feed("feed", 900);

    companion object {
        private val all = values().toList()

        fun from(value: String): Service? {
            return values().find { it.value.equals(value) }
        }

        internal fun getAll(): List<Service> = all
    }
}
