/*
 * What the page bridge (WebAppInterface) asks of the screen that shows the page: the stage the page
 * reported, the page's address, the app's own jobs (share, save, download, toast, log, purchase),
 * and the circle screens it opens. The bridge calls the getters as functions (getX()).
 */
package com.elrivan.bstage.browser.webbridge

import android.content.Intent
import androidx.activity.result.ActivityResultLauncher
import com.elrivan.bstage.browser.action.PendingAction
import com.elrivan.bstage.browser.ui.webview.model.IAPItem
import com.elrivan.bstage.browser.ui.webview.model.WebCircleInfo
import com.elrivan.bstage.browser.ui.webview.model.WebStageInfo

interface WebClassInterface {
    /** The stage the page last reported (`stageInfo`); null before that. */
    fun getWebStageInfo(): WebStageInfo?
    fun setWebStageInfo(info: WebStageInfo?)

    /** The page's address; safe to ask from any thread. */
    fun getCurrentUrl(): String?
    fun loadUrl(url: String?)

    fun enableDebugMode()

    /** Opens the system's notification settings of the app; the page hears the app's state on return. */
    fun getNotificationSettingLauncher(): ActivityResultLauncher<Intent>

    fun share(text: String?)

    /** Saves a `data:` URL's content as a file. */
    fun saveDataUrl(url: String)

    fun downloadFile(url: String, extension: String?, contentType: String, type: String)

    /** The file extension (without the dot) of a MIME type, e.g. "png" for "image/png". */
    fun getExtension(contentType: String): String?

    /** What to do once the page has reported its stage (see [PendingAction]). */
    fun getPendingAction(): PendingAction
    fun setPendingAction(action: PendingAction)

    fun openCircleInfo(info: WebCircleInfo)
    fun openCircle(info: WebCircleInfo)
    fun openCircleRoom(circleId: String, roomId: String?)

    /** Turns pulling the page down to reload it on or off. */
    fun setScrollReloadEnabled(enable: Boolean)

    /** Buys [item]; the result goes back to the page through WebAppInterface.sendResultIAP. */
    fun purchase(item: IAPItem)

    fun showToast(text: String)

    /** Sends the page's own log event (JSON). */
    fun sendLog(json: String)
}
