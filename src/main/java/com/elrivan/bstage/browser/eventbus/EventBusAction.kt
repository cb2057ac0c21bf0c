/*
 * The app's event bus (a Guava EventBus): screens register for download and translation status
 * events with @Subscribe methods. Events are delivered on the main thread, whichever thread posts.
 */
package com.elrivan.bstage.browser.eventbus

import android.os.Handler
import android.os.Looper
import com.google.common.eventbus.EventBus

class EventBusAction private constructor() {
    private val bus = EventBus("bstage")

    fun register(subscriber: Any) {
        bus.register(subscriber)
    }

    /** Throws IllegalArgumentException when [subscriber] is not registered. */
    fun unregister(subscriber: Any) {
        bus.unregister(subscriber)
    }

    fun post(event: Any) {
        val main = Looper.getMainLooper()
        if (Looper.myLooper() == main) bus.post(event) else Handler(main).post { bus.post(event) }
    }

    /** An image download finished, failed or is running. */
    data class ImageDownLoadStatus(val status: Status) {
        enum class Status { SUCCESS, FAIL, LOADING }
    }

    /** The translation model download finished, failed or is running. */
    data class TranslateDownLoadStatus(val status: ImageDownLoadStatus.Status)

    companion object {
        private val instance = EventBusAction()

        @JvmStatic
        fun getInstance(): EventBusAction = instance
    }
}
