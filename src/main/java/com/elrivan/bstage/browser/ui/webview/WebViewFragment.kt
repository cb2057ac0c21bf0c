/*
 * A stage page in a web view: the bookmark's page (its directUrl when set, else its url), with the
 * page bridge WebAppInterface added as `appBstage`. It does what the bridge asks of the screen
 * (WebClassInterface): keeps the stage the page reports and the pending action, shares, saves and
 * downloads files, shows toasts, sends the page's logs, buys through the billing service, reloads when
 * the page is pulled down, and opens the circle rooms and a circle's history. Back walks the page's history (canGoBack, goBack).
 */
package com.elrivan.bstage.browser.ui.webview

import android.annotation.SuppressLint
import android.app.DownloadManager
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.util.Base64
import android.view.MotionEvent
import android.webkit.MimeTypeMap
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.os.bundleOf
import androidx.fragment.app.viewModels
import billing.PurchaseModule
import com.elrivan.bstage.browser.R
import com.elrivan.bstage.browser.action.PendingAction
import com.elrivan.bstage.browser.common.Extension
import com.elrivan.bstage.browser.common.GlobalConfig
import com.elrivan.bstage.browser.databinding.FragmentWebviewBinding
import com.elrivan.bstage.browser.logging.CircleLogger
import com.elrivan.bstage.browser.network.ApiResult
import com.elrivan.bstage.browser.network.data.CircleBaseResponseData
import com.elrivan.bstage.browser.network.data.CircleHistoryItem
import com.elrivan.bstage.browser.network.data.LiveCirclesRoomDataItem
import com.elrivan.bstage.browser.network.log.LogHelpers
import com.elrivan.bstage.browser.network.log.SendData
import com.elrivan.bstage.browser.ui.base.BaseBindingFragment
import com.elrivan.bstage.browser.ui.bottomsheet.AddFragmentBottomSheet
import com.elrivan.bstage.browser.ui.circle.CircleActivity
import com.elrivan.bstage.browser.ui.circle.CircleHistoryDownloadCallback
import com.elrivan.bstage.browser.ui.circle.CircleHistoryFragment
import com.elrivan.bstage.browser.ui.circle.CircleHistoryVodActivity
import com.elrivan.bstage.browser.ui.circle.CircleHistoryVodFragment
import com.elrivan.bstage.browser.ui.circle.CircleManager
import com.elrivan.bstage.browser.ui.circle.CircleType
import com.elrivan.bstage.browser.ui.circle.RoomState
import com.elrivan.bstage.browser.ui.circle.RotationType
import com.elrivan.bstage.browser.ui.circle.callback.AdapterActionCallback
import com.elrivan.bstage.browser.ui.circle.listener.FloatingClickListener
import com.elrivan.bstage.browser.ui.main.model.BookMarkViewItem
import com.elrivan.bstage.browser.ui.webview.model.IAPItem
import com.elrivan.bstage.browser.ui.webview.model.StageInfoViewItem
import com.elrivan.bstage.browser.ui.webview.model.WebCircleInfo
import com.elrivan.bstage.browser.ui.webview.model.WebStageInfo
import com.elrivan.bstage.browser.util.DisplayUtils
import com.elrivan.bstage.browser.webbridge.WebClassInterface
import com.elrivan.bstage.browser.webbridge.WebEventType
import com.elrivan.bstage.browser.webbridge.WebViewModel
import com.google.gson.Gson
import java.io.File
import java.io.IOException

class WebViewFragment : BaseBindingFragment<FragmentWebviewBinding>(R.layout.fragment_webview), WebClassInterface {

    private val viewModel: WebViewModel by viewModels()
    private lateinit var bookMark: BookMarkViewItem
    private val purchaseModule = PurchaseModule()

    /** The page's web view while the fragment has its view. */
    private var webView: WebView? = null

    /** The page bridge of the current web view. */
    private var webAppInterface: WebAppInterface? = null

    /** The page's address, kept here because the bridge asks for it from its own thread. */
    @Volatile
    private var currentUrl: String? = null

    private var scrollReloadEnabled = true
    private var pullStartY = -1f

    /** Back from the notification settings: the page hears the app's state again. */
    private val notificationSettingLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        webAppInterface?.let { it.publishEvent(WebEventType.AppState, it.makeAppStageData()) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        @Suppress("DEPRECATION")
        bookMark = requireArguments().getSerializable(ARG_BOOKMARK) as BookMarkViewItem
    }

    @SuppressLint("SetJavaScriptEnabled", "ClickableViewAccessibility")
    override fun onCreateView() {
        val webView = binding.webView
        this.webView = webView
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        webView.webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
                currentUrl = url
            }
        }
        webView.setOnTouchListener { _, event -> pullToReload(webView, event) }

        val bridge = WebAppInterface(requireActivity(), this, webView, viewModel)
        bridge.setBookMarkViewItem(bookMark)
        bridge.setStageInfoViewItem(
            Gson().fromJson(Gson().toJsonTree(mapOf("stageId" to bookMark.getStageId(), "title" to bookMark.getTitle())), StageInfoViewItem::class.java)
        )
        webView.addJavascriptInterface(bridge, BRIDGE_NAME)
        webAppInterface = bridge

        loadUrl(bookMark.getDirectUrl().takeUnless { it.isNullOrEmpty() } ?: bookMark.getUrl())
    }

    override fun onDestroyView() {
        webView?.removeJavascriptInterface(BRIDGE_NAME)
        webView?.destroy()
        webView = null
        webAppInterface = null
        super.onDestroyView()
    }

    fun canGoBack(): Boolean = webView?.canGoBack() == true

    fun goBack() {
        if (canGoBack()) webView?.goBack()
    }

    /** The sheet showing the page has closed: the page stops loading and pauses. */
    fun onSheetDismissed() {
        webView?.stopLoading()
        webView?.onPause()
    }

    /** Pulling the page down from its top by PULL_DP reloads it, while the page allows it. */
    private fun pullToReload(webView: WebView, event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> pullStartY = if (webView.scrollY == 0) event.y else -1f
            MotionEvent.ACTION_UP -> {
                val pulled = pullStartY >= 0 && event.y - pullStartY > Extension.dpToPx(webView.context, PULL_DP)
                if (scrollReloadEnabled && pulled && webView.scrollY == 0) webView.reload()
                pullStartY = -1f
            }
        }
        return false
    }

    // ---- WebClassInterface

    override fun getWebStageInfo(): WebStageInfo? = viewModel.webStageInfo

    override fun setWebStageInfo(info: WebStageInfo?) {
        viewModel.webStageInfo = info
    }

    override fun getCurrentUrl(): String? = currentUrl

    override fun loadUrl(url: String?) {
        val webView = webView ?: return
        if (url.isNullOrEmpty()) return
        currentUrl = url
        webView.loadUrl(url)
    }

    override fun enableDebugMode() {
        WebView.setWebContentsDebuggingEnabled(true)
    }

    override fun getNotificationSettingLauncher(): ActivityResultLauncher<Intent> = notificationSettingLauncher

    override fun share(text: String?) {
        val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
        startActivity(Intent.createChooser(send, getString(R.string.web_share_title)))
    }

    /** Writes the content of a `data:[<type>][;base64],<data>` URL into the app's download folder. */
    override fun saveDataUrl(url: String) {
        val context = context ?: return
        try {
            val comma = url.indexOf(',')
            require(url.startsWith("data:") && comma > 0) { "not a data URL" }
            val meta = url.substring(5, comma)
            val data = url.substring(comma + 1)
            val bytes = if (meta.endsWith(";base64")) Base64.decode(data, Base64.DEFAULT) else Uri.decode(data).toByteArray()
            val contentType = meta.substringBefore(';').ifEmpty { "text/plain" }
            val file = File(downloadFolder(), fileName("file", getExtension(contentType)))
            file.writeBytes(bytes)
            showToast(context.getString(R.string.web_file_saved, file.name))
        } catch (e: IllegalArgumentException) {
            DisplayUtils.log("saveDataUrl: $e", TAG)
            showToast(context.getString(R.string.web_file_not_saved))
        } catch (e: IOException) {
            DisplayUtils.log("saveDataUrl: $e", TAG)
            showToast(context.getString(R.string.web_file_not_saved))
        }
    }

    /** Downloads [url] into the app's download folder through the system's download manager. */
    override fun downloadFile(url: String, extension: String?, contentType: String, type: String) {
        val context = context ?: return
        try {
            val request = DownloadManager.Request(Uri.parse(url))
                .setMimeType(contentType)
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                .setDestinationInExternalFilesDir(context, Environment.DIRECTORY_DOWNLOADS, fileName(type, extension))
            context.getSystemService(DownloadManager::class.java).enqueue(request)
            showToast(context.getString(R.string.web_download_started))
        } catch (e: IllegalArgumentException) {
            DisplayUtils.log("downloadFile $url: $e", TAG)
            showToast(context.getString(R.string.web_file_not_saved))
        }
    }

    override fun getExtension(contentType: String): String? =
        MimeTypeMap.getSingleton().getExtensionFromMimeType(contentType)
            ?: contentType.substringAfter('/', "").substringBefore(';').substringBefore('+').trim().ifEmpty { null }

    private fun downloadFolder(): File =
        (requireContext().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) ?: File(requireContext().filesDir, "downloads"))
            .apply { mkdirs() }

    private fun fileName(type: String, extension: String?): String =
        type.ifEmpty { "file" } + "_" + System.currentTimeMillis() + (extension?.let { ".$it" } ?: "")

    override fun getPendingAction(): PendingAction = viewModel.pendingAction

    override fun setPendingAction(action: PendingAction) {
        viewModel.pendingAction = action
    }

    override fun openCircleInfo(info: WebCircleInfo) {
        openCircleScreen(info.id)
    }

    override fun openCircle(info: WebCircleInfo) {
        openCircleScreen(info.id)
    }

    /** A room opens the circle room screen; a circle without a room goes to its history (openCircleHistory). */
    override fun openCircleRoom(circleId: String, roomId: String?) {
        if (roomId.isNullOrEmpty()) openCircleHistory(circleId) else enterCircleRoom(roomId)
    }

    /**
     * The other circle screens without a room (a circle's information, the circle list, creating a circle) come with a
     * later issue: until then the request ends here, and the page may ask again.
     */
    private fun openCircleScreen(circleId: String?) {
        DisplayUtils.log("circle screen for circle \"$circleId\": not in this version", TAG)
        webAppInterface?.setCircleLoadingFinish()
    }

    /** A circle without a room: its history (CircleHistoryFragment) in a sheet, once the service has given the circle. */
    private fun openCircleHistory(circleId: String?) {
        if (circleId.isNullOrEmpty()) return openCircleScreen(circleId)
        viewModel.loadCircle(bookMark, circleId) { onCircleAnswer(it, ::showCircleHistory) }
    }

    /** The service's answer to the page's circle request: [open] its data, or toast the refusal; then the next request may come. */
    private fun <T> onCircleAnswer(result: ApiResult<T>, open: (T) -> Unit) {
        when (result) {
            is ApiResult.Success -> open(result.data)
            is ApiResult.Error -> result.message?.let { showToast(it) }
        }
        webAppInterface?.setCircleLoadingFinish()
    }

    /**
     * Shows [circle]'s history, on the stage's bookmark. A tapped row is checked with the service
     * (CircleHistoryDownloadCallback) and, while it still has the item, opens its recorded video: a DRM_POP_ABR video
     * in the full-screen player (CircleHistoryVodActivity, which always asks for the licence), any other in the
     * sheet's own player (CircleHistoryVodFragment, over the list; back returns to the list). Share shares the
     * page, and the follow button (anyone's but a star's, the circle's creator being its star) follows or unfollows.
     */
    private fun showCircleHistory(circle: LiveCirclesRoomDataItem) {
        if (!isAdded) return
        CircleActivity.currentBookmark = bookMark
        CircleActivity.currentStageInfo = getWebStageInfo()
        // a room still open (in picture-in-picture) keeps its user type
        if (!CircleManager.isActiveRoom())
            CircleActivity.userType = if (circle.creator.id != null && circle.creator.id == getWebStageInfo()?.user?.id) 1 else 0
        val history = CircleHistoryFragment().apply { liveCircleItem = circle }
        val sheet = AddFragmentBottomSheet { history }
        history.dataObserver = AdapterActionCallback { item ->
            CircleHistoryDownloadCallback(history, item).invoke(item.video?.dashPath.orEmpty()) { exists ->
                if (!exists) return@invoke
                if (item.video?.preset == "DRM_POP_ABR") startHistoryVod(history, item)
                else if (sheet.isAdded) sheet.pushFragment(CircleHistoryVodFragment().apply {
                    historyItem = item
                    drmData = history.viewModel.historyVod
                    onBackPressedAction = { sheet.childFragmentManager.popBackStack() }
                    rotationEnabled = true
                })
            }
        }
        history.historyListener = object : FloatingClickListener {
            override fun onShareClicked() = share(currentUrl)

            override fun onTranslateHistoryListGoogleClicked() {
                if (CircleActivity.userType == 1) return // a star's translate button: the history has no translation of its own
                GlobalConfig.Prefs.setFavorite(requireContext(), !GlobalConfig.Prefs.isFavorite(requireContext()))
                history.updateFavoriteIcon()
            }

            // the stage page shows no member pages and no translation state of the history
            override fun onMemberImageClicked(item: CircleHistoryItem) {}
            override fun onMemberNameClicked(item: CircleHistoryItem) {}
            override fun onTranslateButtonClicked(enabled: Boolean) {}
            override fun onTranslateHistoryListClicked(enabled: Boolean) {}
        }
        sheet.show(childFragmentManager, HISTORY_TAG)
    }

    /** The recorded video of [item], with the DRM data that [history]'s check brought. */
    private fun startHistoryVod(history: CircleHistoryFragment, item: CircleHistoryItem) {
        val context = context ?: return
        startActivity(
            Intent(context, CircleHistoryVodActivity::class.java)
                .putExtra("bookMarkViewItem", bookMark)
                .putExtra("historyItem", item)
                .putExtra("token", Gson().toJson(history.viewModel.historyVod))
        )
    }

    /**
     * Joins room [roomId] on the stage, then opens the room screen (CircleActivity) with the entrance, the stage's
     * bookmark and the stage the page reported; a refusal is shown as a toast.
     */
    private fun enterCircleRoom(roomId: String) {
        viewModel.joinRoom(bookMark, roomId) { onCircleAnswer(it, ::startCircleRoom) }
    }

    private fun startCircleRoom(entrance: CircleBaseResponseData) {
        val context = context ?: return
        CircleActivity.baseInfo = entrance
        CircleActivity.currentBookmark = bookMark
        CircleActivity.currentStageInfo = getWebStageInfo()
        CircleActivity.chatMode = if (entrance.chat.host) 1 else 0
        CircleActivity.userType = if (entrance.chat.host) 1 else 0
        val landscape = entrance.lives?.firstOrNull()?.screenOrientationType == CircleBaseResponseData.OrientationType.LANDSCAPE.name
        val intent = Intent(context, CircleActivity::class.java)
            .putExtra("modeType", CircleType.TypeChat.ordinal)
            .putExtra("previewMode", RoomState.ModeChange.ordinal)
            .putExtra("rotationType", (if (landscape) RotationType.Landscape else RotationType.Portrait).ordinal)
            .putExtra("isPrivateMessage", false)
        @Suppress("DEPRECATION")
        startActivityForResult(intent, CircleActivity.REQUEST_CODE)
    }

    override fun setScrollReloadEnabled(enable: Boolean) {
        scrollReloadEnabled = enable
    }

    override fun purchase(item: IAPItem) {
        purchaseModule.purchase(item.getIapProductId()) { paid ->
            item.setResponse(paid)
            webAppInterface?.sendResultIAP(item)
        }
    }

    override fun showToast(text: String) {
        val context = context ?: return
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show()
    }

    /** Sends the page's log event to the stage's log host (the log server when the page has no host). */
    override fun sendLog(json: String) {
        val data = try {
            Gson().fromJson(json, SendData::class.java)
        } catch (e: RuntimeException) {
            DisplayUtils.log("sendLog: $e", TAG)
            null
        } ?: return
        val logger = CircleLogger.getInstance()
        LogHelpers.appendAndSend(LogHelpers.startLogUrl(logger, DisplayUtils.formatUrl(currentUrl), "/"), logger.logPath, logger, data)
    }

    companion object {
        /** The name under which the page reaches the bridge: `window.appBstage.appBstage(json)`. */
        const val BRIDGE_NAME = "appBstage"
        private const val ARG_BOOKMARK = "bookMark"
        private const val TAG = "WebViewFragment"
        const val HISTORY_TAG = "circleHistory"
        private const val PULL_DP = 80.0

        fun newInstance(bookMark: BookMarkViewItem): WebViewFragment =
            WebViewFragment().apply { arguments = bundleOf(ARG_BOOKMARK to bookMark) }
    }
}
