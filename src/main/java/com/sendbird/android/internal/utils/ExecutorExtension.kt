/*
 * Adds guarded submit, execute, schedule and shutdown helpers to executors. An executor counts as
 * enabled only when it is neither shut down nor terminated. Most helpers return null or drop the
 * task when the executor is disabled or throws.
 */
package com.sendbird.android.internal.utils

import com.sendbird.android.internal.log.Logger
import java.util.concurrent.Callable
import java.util.concurrent.ExecutorService
import java.util.concurrent.Future
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

/**
 * Runs the task on the calling thread when there is no executor, it is shut down, or submission is
 * rejected; a null result means the task already ran synchronously.
 */
internal fun <T> ExecutorService?.submitIfEnabledOrCall(task: Callable<T>): Future<T>? {
    // Exceptions thrown by task.call() on the calling thread are not caught here, so they reach
    // the caller.
    return if (this == null) {
        task.call()
        null
    } else {
        try {
            if (isEnabled()) {
                this.submit(task)
            } else {
                task.call()
                null
            }
        } catch (e: RejectedExecutionException) {
            task.call()
            null
        }
    }
}

/**
 * Logs the shutdown and terminated flags only when the executor is disabled.
 */
internal fun ExecutorService.isEnabled(): Boolean {
    if (isShutdown || isTerminated) {
        Logger.dev("isEnabled $this: shutdown=$isShutdown, terminated=$isTerminated")
    }
    return !isShutdown && !isTerminated
}

/**
 * Any exception, including a rejection, is swallowed into null, so a null result does not tell the
 * caller whether the executor was disabled or submission failed.
 */
internal fun <T> CancelableExecutorService.submitIfEnabled(task: Callable<T>): Future<T>? {
    return try {
        if (this.isEnabled()) {
            this.submit(task)
        } else {
            null
        }
    } catch (e: Exception) {
        null
    }
}

internal fun <T> ExecutorService.submitIfEnabled(task: Callable<T>): Future<T>? {
    return try {
        if (this.isEnabled()) {
            this.submit(task)
        } else {
            null
        }
    } catch (e: Exception) {
        null
    }
}

/**
 * When the executor is disabled or execute throws, the runnable is dropped without notice.
 */
internal fun ExecutorService.executeIfEnabled(runnable: Runnable) {
    try {
        if (isEnabled()) {
            execute(runnable)
        }
    } catch (e: Exception) {
    }
}

/**
 * A null receiver is treated like a disabled executor and yields null.
 */
internal fun <T> ScheduledExecutorService?.scheduleIfEnabled(task: Callable<T>, delay: Long, unit: TimeUnit): Future<T>? {
    return try {
        if (this != null && this.isEnabled()) {
            this.schedule(task, delay, unit)
        } else {
            null
        }
    } catch (e: Exception) {
        null
    }
}

internal fun ScheduledExecutorService.scheduleAtFixedRateIfEnabled(task: Runnable, initialDelay: Long, period: Long, unit: TimeUnit): ScheduledFuture<*>? {
    return try {
        if (this.isEnabled()) {
            this.scheduleAtFixedRate(task, initialDelay, period, unit)
        } else {
            null
        }
    } catch (e: Exception) {
        null
    }
}

/**
 * Stops new tasks from being accepted and waits up to timeout milliseconds (100 by default) for
 * running ones. A timeout or an interruption is only logged before returning.
 */
internal fun ExecutorService.shutdownAndAwait(timeout: Long = 100L) {
    shutdown()
    try {
        val terminated = awaitTermination(timeout, TimeUnit.MILLISECONDS)
        if (!terminated) {
            Logger.dev("Timeout elapsed before termination. timeout: $timeout ms")
        }
    } catch (e: InterruptedException) {
        Logger.dev(e)
    }
}

/**
 * Returns the tasks that shutdownNow removed before they started, so the caller can run or discard
 * them.
 */
internal fun ExecutorService.shutdownNowAndAwait(timeout: Long = 100L): MutableList<Runnable> {
    val leftTasks = shutdownNow()
    try {
        val terminated = awaitTermination(timeout, TimeUnit.MILLISECONDS)
        if (!terminated) {
            Logger.dev("Timeout elapsed before termination. timeout: $timeout ms")
        }
    } catch (e: InterruptedException) {
        Logger.dev(e)
    }
    return leftTasks
}

/**
 * Shutting down right after submitting still lets the submitted call run, but the executor accepts
 * nothing further, so its single thread ends after that one task.
 */
internal fun <T> NamedExecutors.submitOnce(threadNamePrefix: String, call: Callable<T>): Future<T> {
    val executor = newSingleThreadExecutor(threadNamePrefix)
    return executor.submit(call).also {
        executor.shutdown()
    }
}
