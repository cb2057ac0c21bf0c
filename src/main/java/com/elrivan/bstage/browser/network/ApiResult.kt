package com.elrivan.bstage.browser.network

import com.google.gson.JsonParser
import kotlinx.coroutines.CancellationException
import retrofit2.HttpException

/** The outcome of one service call: its data, or the HTTP status (-1 when no answer came) and a message. */
sealed class ApiResult<out T> {
    data class Success<out T>(val data: T) : ApiResult<T>()
    data class Error(val code: Int, val message: String?) : ApiResult<Nothing>()
}

/**
 * Runs one service call. An HTTP error gives its status and the `message` of its JSON body when it has one; a failed
 * connection or an unreadable answer gives -1. Cancellation is not caught, so a cancelled scope stays cancelled.
 */
suspend fun <T> safeApiCall(block: suspend () -> T): ApiResult<T> {
    return try {
        ApiResult.Success(block())
    } catch (e: CancellationException) {
        throw e
    } catch (e: HttpException) {
        val body = try {
            e.response()?.errorBody()?.string()
        } catch (_: Exception) {
            null
        }
        val message = try {
            body?.let { JsonParser.parseString(it).asJsonObject.get("message")?.asString }
        } catch (_: Exception) {
            null
        }
        ApiResult.Error(e.code(), message ?: e.message())
    } catch (e: Exception) {
        ApiResult.Error(-1, e.message ?: e.javaClass.simpleName)
    }
}
