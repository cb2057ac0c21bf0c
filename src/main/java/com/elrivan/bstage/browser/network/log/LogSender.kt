/*
 * What sends log events: the log server's address and path, and the send itself. CircleLogger sends
 * over HTTP; ActivityLogManager sends through it.
 */
package com.elrivan.bstage.browser.network.log

interface LogSender {
    /** The log server, ending in "/" (string resource log_base_url); "" before the app has a context. */
    val baseUrl: String

    /** The events' path on a log host, without a leading "/". */
    val logPath: String

    /** Posts [data] to [url] as JSON, off the main thread. */
    fun send(data: SendData, url: String)
}
