/*
 * Wraps a ScheduledExecutorService, handing the same instance to the CancelableExecutorService
 * parent, and forwards nearly every executor and scheduling call straight to it. The one exception
 * is schedule with a Callable, which logs and then schedules through the inherited
 * executorService. The future it gets back is added to the parent's shared futures collection
 * under a lock. Runnable schedules, fixed-rate and fixed-delay schedules, and submits return the
 * wrapped executor's futures without adding them to that collection.
 */
package com.sendbird.android.internal.utils

import com.sendbird.android.internal.log.Logger
import java.util.concurrent.Callable
import java.util.concurrent.Future
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

internal class CancelableScheduledExecutorService(
    private val scheduledExecutorService: ScheduledExecutorService
) : CancelableExecutorService(scheduledExecutorService), ScheduledExecutorService {

    companion object {
        /**
         * Builds the wrapped executor through NamedExecutors, so its single scheduler thread is
         * created by a NamedThreadFactory built from the given prefix.
         */
        fun newSingleThreadScheduledExecutor(threadNamePrefix: String): CancelableScheduledExecutorService {
            return CancelableScheduledExecutorService(
                NamedExecutors.newSingleThreadScheduledExecutor(threadNamePrefix)
            )
        }
    }

    override fun awaitTermination(timeout: Long, unit: TimeUnit?): Boolean {
        return scheduledExecutorService.awaitTermination(timeout, unit)
    }

    override fun isShutdown(): Boolean {
        return scheduledExecutorService.isShutdown
    }

    override fun isTerminated(): Boolean {
        return scheduledExecutorService.isTerminated
    }

    override fun execute(command: Runnable?) {
        scheduledExecutorService.execute(command)
    }

    override fun <T : Any?> invokeAll(tasks: MutableCollection<out Callable<T>>?): MutableList<Future<T>> {
        return scheduledExecutorService.invokeAll(tasks)
    }

    override fun <T : Any?> invokeAll(tasks: MutableCollection<out Callable<T>>?, timeout: Long, unit: TimeUnit?): MutableList<Future<T>> {
        return scheduledExecutorService.invokeAll(tasks, timeout, unit)
    }

    override fun <T : Any?> invokeAny(tasks: MutableCollection<out Callable<T>>?): T {
        return scheduledExecutorService.invokeAny(tasks)
    }

    override fun <T : Any?> invokeAny(tasks: MutableCollection<out Callable<T>>?, timeout: Long, unit: TimeUnit?): T {
        return scheduledExecutorService.invokeAny(tasks, timeout, unit)
    }

    override fun schedule(command: Runnable?, delay: Long, unit: TimeUnit?): ScheduledFuture<*> {
        return scheduledExecutorService.schedule(command, delay, unit)
    }

    /**
     * Returns null when the inherited executorService is not a ScheduledExecutorService. Otherwise
     * the returned future is the same one that was just stored in futures.
     */
    override fun <T : Any?> schedule(callable: Callable<T>, delay: Long, unit: TimeUnit?): ScheduledFuture<T>? {
        Logger.dev("submit callable: $callable")
        return if (executorService is ScheduledExecutorService) {
            executorService.schedule(callable, delay, unit).addFuture()
        } else {
            null
        }
    }

    override fun scheduleAtFixedRate(command: Runnable?, initialDelay: Long, period: Long, unit: TimeUnit?): ScheduledFuture<*> {
        return scheduledExecutorService.scheduleAtFixedRate(command, initialDelay, period, unit)
    }

    override fun scheduleWithFixedDelay(command: Runnable?, initialDelay: Long, delay: Long, unit: TimeUnit?): ScheduledFuture<*> {
        return scheduledExecutorService.scheduleWithFixedDelay(command, initialDelay, delay, unit)
    }

    override fun shutdown() {
        scheduledExecutorService.shutdown()
    }

    override fun shutdownNow(): MutableList<Runnable> {
        return scheduledExecutorService.shutdownNow()
    }

    override fun <T : Any?> submit(task: Callable<T>?): Future<T> {
        return scheduledExecutorService.submit(task)
    }

    override fun submit(task: Runnable?): Future<*> {
        return scheduledExecutorService.submit(task)
    }

    override fun <T : Any?> submit(task: Runnable?, result: T): Future<T> {
        return scheduledExecutorService.submit(task, result)
    }

    /**
     * Locking on futures stops concurrent schedule calls from modifying the collection at the same
     * time. Returning the receiver lets schedule hand the future straight back to its caller.
     */
    private fun <T> ScheduledFuture<T>.addFuture(): ScheduledFuture<T> {
        synchronized(futures) {
            futures.add(this)
        }
        return this
    }
}
