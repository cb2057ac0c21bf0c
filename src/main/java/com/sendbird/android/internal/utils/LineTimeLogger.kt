/*
 * Records the current wall-clock time per key, with every access synchronized on the object;
 * adding an existing key again updates its time but keeps its original insertion position.
 */
package com.sendbird.android.internal.utils

internal object LineTimeLogger {
    private val times = LinkedHashMap<String, Long>()

    @Synchronized
    internal fun add(key: String) {
        times[key] = System.currentTimeMillis()
    }

    @Synchronized
    internal fun clear() {
        times.clear()
    }

    @Synchronized
    internal fun toList() = times.toList()
}
