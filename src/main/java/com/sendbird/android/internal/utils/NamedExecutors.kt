/*
 * Creates executors through java.util.concurrent.Executors, passing a NamedThreadFactory built
 * from the given prefix so thread creation is customised per caller. The cancelable variant
 * instead delegates to CancelableExecutorService.newSingleThreadExecutor. The scheduled variant is
 * what CancelableScheduledExecutorService's factory wraps, and submitOnce uses the plain
 * single-thread executor.
 */
package com.sendbird.android.internal.utils

import com.sendbird.android.utils.NamedThreadFactory
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService

internal object NamedExecutors {

    fun newCachedThreadPool(threadNamePrefix: String): ExecutorService =
        Executors.newCachedThreadPool(NamedThreadFactory(threadNamePrefix))

    fun newCancelableSingleThreadExecutor(threadNamePrefix: String): CancelableExecutorService =
        CancelableExecutorService.newSingleThreadExecutor(threadNamePrefix)

    fun newFixedThreadPool(nThreads: Int, threadNamePrefix: String): ExecutorService =
        Executors.newFixedThreadPool(nThreads, NamedThreadFactory(threadNamePrefix))

    fun newSingleThreadExecutor(threadNamePrefix: String): ExecutorService =
        Executors.newSingleThreadExecutor(NamedThreadFactory(threadNamePrefix))

    fun newSingleThreadScheduledExecutor(threadNamePrefix: String): ScheduledExecutorService =
        Executors.newSingleThreadScheduledExecutor(NamedThreadFactory(threadNamePrefix))
}
