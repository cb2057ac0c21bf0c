/*
 * The state behind a stage page: the stage and pending action the page reported, whether the app's
 * opening is still to be logged, the user's stages ("bookmarks") that the page logs in and out of,
 * kept in the app's preferences with their tokens, joining a circle room and finding a circle through the service API.
 * The page bridge calls in from its own thread.
 */
package com.elrivan.bstage.browser.webbridge

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.elrivan.bstage.browser.action.PendingAction
import com.elrivan.bstage.browser.common.Extension
import com.elrivan.bstage.browser.network.ApiClient
import com.elrivan.bstage.browser.network.ApiResult
import com.elrivan.bstage.browser.network.data.CircleBaseResponseData
import com.elrivan.bstage.browser.network.data.LiveCirclesRoomDataItem
import com.elrivan.bstage.browser.network.safeApiCall
import com.elrivan.bstage.browser.prefs.PreferenceUtils
import com.elrivan.bstage.browser.prefs.StickerPrefs
import com.elrivan.bstage.browser.ui.circle.CircleViewModel
import com.elrivan.bstage.browser.ui.main.model.BookMarkViewItem
import com.elrivan.bstage.browser.ui.webview.model.WebStageInfo
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.launch

class WebViewModel(application: Application) : AndroidViewModel(application) {

    @Volatile
    var webStageInfo: WebStageInfo? = null

    @Volatile
    var pendingAction = PendingAction.None

    /** Whether the stage logs are collected (the logger then carries the stage). */
    val logEnabled: Boolean = true

    /** The stage's user, as the page reported it. */
    val userId: String?
        get() = webStageInfo?.getUser()?.getId()

    /** True until the app's opening has been logged (APP_OPEN, once per process); then null. */
    var appOpenPending: Boolean? = if (appOpenLogged) null else true
        set(value) {
            field = value
            if (value == null) appOpenLogged = true
        }

    /** The kept stages, oldest first. */
    val bookMarks: List<BookMarkViewItem>
        get() = load().map { saved ->
            BookMarkViewItem(saved.id, saved.stageId, saved.url, saved.title).apply { setAccessToken(saved.accessToken) }
        }

    /**
     * The page logged in ([isRefresh]: renewed its login) on the stage [stageId] at [url]: the stage is kept with its
     * tokens, or, when kept already, gets the new tokens (and, on a login, its title, thumbnail and address).
     */
    @Synchronized
    fun inserBookMark(
        accessToken: String?,
        refreshToken: String?,
        thumbnail: String?,
        title: String,
        url: String,
        stageId: String?,
        isRefresh: Boolean
    ) {
        val list = load()
        val saved = list.find { it.isStage(stageId, url) }
        if (saved == null) {
            list.add(SavedBookMark((list.maxOfOrNull { it.id } ?: 0) + 1, stageId, url, title, thumbnail, accessToken, refreshToken))
        } else {
            saved.accessToken = accessToken
            saved.refreshToken = refreshToken
            if (!isRefresh) {
                saved.url = url
                if (title.isNotEmpty()) saved.title = title
                if (thumbnail != null) saved.thumbnail = thumbnail
            }
        }
        save(list)
    }

    /** [item]'s stage now has the access token [accessToken]; null (logged out) drops its tokens. */
    @Synchronized
    fun updateBookMark(item: BookMarkViewItem, accessToken: String?) {
        item.setAccessToken(accessToken)
        val list = load()
        list.find { it.isStage(item.getStageId(), item.getUrl()) }?.let {
            it.accessToken = accessToken
            if (accessToken == null) it.refreshToken = null
            save(list)
        }
    }

    /** Deletes what the app keeps for the circles of [item]'s stage: the user's sticker settings there. */
    fun deleteCircleResources(item: BookMarkViewItem) {
        StickerPrefs.removeStage(getApplication(), item.getStageId() ?: return)
    }

    /**
     * Joins room [roomId] on [bookmark]'s stage, as the stage's user (its access token): [callback] gets the entrance
     * (chat credentials, lives, theme) or the error, on the main thread.
     */
    fun joinRoom(bookmark: BookMarkViewItem, roomId: String, callback: (ApiResult<CircleBaseResponseData>) -> Unit) {
        val url = Extension.joinUrl(bookmark.getUrl(), "${CircleViewModel.ROOMS}/$roomId/join")
        val authorization = bookmark.getAccessToken()?.let { "Bearer $it" }
        viewModelScope.launch {
            callback(safeApiCall { ApiClient.getService().joinRoom(url, authorization) })
        }
    }

    /** Circle [circleId] of [bookmark]'s stage, with its creator: [callback] gets it or the error, on the main thread. */
    fun loadCircle(bookmark: BookMarkViewItem, circleId: String, callback: (ApiResult<LiveCirclesRoomDataItem>) -> Unit) {
        val url = Extension.joinUrl(bookmark.getUrl(), "${CircleViewModel.CIRCLE}/circles/$circleId")
        val authorization = bookmark.getAccessToken()?.let { "Bearer $it" }
        viewModelScope.launch {
            callback(safeApiCall { ApiClient.getService().getCircle(url, authorization) })
        }
    }

    private fun load(): MutableList<SavedBookMark> {
        val json = PreferenceUtils.getPreferences(getApplication()).getString(KEY_BOOKMARKS, null) ?: return mutableListOf()
        return Gson().fromJson(json, object : TypeToken<MutableList<SavedBookMark>>() {}.type) ?: mutableListOf()
    }

    private fun save(list: List<SavedBookMark>) {
        PreferenceUtils.getPreferences(getApplication()).edit().putString(KEY_BOOKMARKS, Gson().toJson(list)).apply()
    }

    /** One kept stage, as stored. */
    private data class SavedBookMark(
        val id: Int,
        val stageId: String?,
        var url: String,
        var title: String,
        var thumbnail: String?,
        var accessToken: String?,
        var refreshToken: String?
    ) {
        /** The stage [stageId] when known, else the stage at [url]. */
        fun isStage(stageId: String?, url: String?): Boolean =
            if (!stageId.isNullOrEmpty()) this.stageId == stageId else this.url == url
    }

    companion object {
        private const val KEY_BOOKMARKS = "KEY_BOOKMARKS"

        @Volatile
        private var appOpenLogged = false
    }
}
