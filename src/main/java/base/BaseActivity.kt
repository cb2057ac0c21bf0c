package base

import android.Manifest
import android.app.AlertDialog
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Message
import android.view.KeyEvent
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import billing.PurchaseModule
import org.json.JSONObject
import world.mnetplus.talk.ModalActivity
import world.mnetplus.talk.aos.R

/**
 * Base of the app's web screens (MainActivity, ModalActivity). It runs the hooks in order (setupContent, initViews,
 * initialize, and onCleanup at the end), holds the web view and the pages it opens, adds the page-to-app bridge
 * ([BRIDGE_NAME]), opens ModalActivity for the page and acts on its result. Each subclass overrides only its half
 * of the hooks.
 */
open class BaseActivity : AppCompatActivity() {
    var webView: WebView? = null

    /** The web view and the windows its page opened, the top one last. */
    val pages = ArrayList<WebView>()
    lateinit var container: ViewGroup
    var linkAfterLoad: String? = null
    var webViewInitiated = false
    var initAfterLaunch = false
    var canGoBackRequested = false
    val purchaseModule = PurchaseModule()

    private val modalLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { onModalResult(it) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setupContent()
        initViews()
        initialize()
    }

    override fun onDestroy() {
        onCleanup()
        super.onDestroy()
    }

    open fun setupContent() {}

    open fun initViews() {}

    /** By default the web view is made here, then the modal's content is bound to it. */
    open fun initialize() {
        setupWebView()
        bindModalContent()
    }

    open fun bindModalContent() {}

    /** Called once, when the first page has loaded. */
    open fun onWebViewInitiated() {}

    /** Called on each page load, the first one included (after [onWebViewInitiated]). */
    open fun onWebPageLoaded() {}

    open fun showAlert(title: String?, message: String?, link: String?) {}

    open fun finishWithResult(replaceUrl: String?, redirectUrl: String?, callFunction: String?) {}

    /** Back comes here first; a subclass may ask the page, whose answer then reaches [onBackPressed]. */
    open fun checkAppCanGoBack() {
        onBackPressed()
    }

    open fun onCleanup() {}

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode != KeyEvent.KEYCODE_BACK) return super.onKeyDown(keyCode, event)
        checkAppCanGoBack()
        return true
    }

    fun setupWebView() {
        container = findViewById(R.id.web_container)
        webView = addPage()
    }

    fun loadUrl(view: WebView, url: String) {
        view.loadUrl(url)
    }

    fun showPermissionNotice() {
        val version = packageManager.getPackageInfo(packageName, 0).versionName
        getSharedPreferences(packageName, 0).edit().putString("permissionVersion", version).apply()
        val permissions = mutableListOf(
            Manifest.permission.CAMERA,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        )
        if (Build.VERSION.SDK_INT >= 33) permissions.add(Manifest.permission.POST_NOTIFICATIONS)
        AlertDialog.Builder(this)
            .setTitle(R.string.permission_notice_title)
            .setMessage(R.string.permission_notice_message)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                ActivityCompat.requestPermissions(this, permissions.toTypedArray(), 0)
            }
            .show()
    }

    private fun addPage(): WebView {
        val page = WebView(this)
        page.settings.javaScriptEnabled = true
        page.settings.domStorageEnabled = true
        page.settings.javaScriptCanOpenWindowsAutomatically = true
        page.settings.setSupportMultipleWindows(true)
        page.addJavascriptInterface(Bridge(), BRIDGE_NAME)
        page.webChromeClient = chromeClient
        page.webViewClient = pageClient
        container.addView(page, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        pages.add(page)
        return page
    }

    private val pageClient = object : WebViewClient() {
        override fun onPageFinished(view: WebView, url: String?) {
            if (view != webView) return
            if (!webViewInitiated) {
                webViewInitiated = true
                onWebViewInitiated()
            }
            onWebPageLoaded()
        }
    }

    private val chromeClient = object : WebChromeClient() {
        override fun onCreateWindow(view: WebView, isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message): Boolean {
            (resultMsg.obj as WebView.WebViewTransport).webView = addPage()
            resultMsg.sendToTarget()
            return true
        }

        override fun onCloseWindow(window: WebView) {
            container.removeView(window)
            pages.remove(window)
        }
    }

    private fun onModalResult(result: ActivityResult) {
        val data = result.data ?: return
        val view = webView ?: return
        data.getStringExtra("replaceUrl")?.let {
            view.evaluateJavascript("location.replace(" + JSONObject.quote(it) + ");", null)
        }
        data.getStringExtra("redirectUrl")?.let { loadUrl(view, it) }
        data.getStringExtra("callFunction")?.let { view.evaluateJavascript(it, null) }
        if (data.getBooleanExtra("shouldFetchMsg", false)) {
            view.evaluateJavascript("if (typeof appService.appPChatMsgFetch != 'undefined'){appService.appPChatMsgFetch();}", null)
        }
    }

    /** What the page calls, as `window.[BRIDGE_NAME].name(...)`; calls come on a background thread. */
    inner class Bridge {
        @JavascriptInterface
        fun showAlert(title: String?, message: String?, link: String?) = this@BaseActivity.showAlert(title, message, link)

        @JavascriptInterface
        fun finishWithResult(replaceUrl: String?, redirectUrl: String?, callFunction: String?) = runOnUiThread {
            this@BaseActivity.finishWithResult(replaceUrl, redirectUrl, callFunction)
        }

        /** The page's answer to `appService.appCanGoBack()`: whether the app may go back itself. */
        @JavascriptInterface
        fun appCanGoBack(canGoBack: Boolean) = runOnUiThread {
            if (canGoBackRequested) {
                canGoBackRequested = false
                if (canGoBack) onBackPressed()
            }
        }

        @JavascriptInterface
        fun openModal(url: String?, title: String?, showClose: Boolean) = runOnUiThread {
            modalLauncher.launch(
                Intent(this@BaseActivity, ModalActivity::class.java)
                    .putExtra("url", url)
                    .putExtra("title", title)
                    .putExtra("showClose", showClose)
            )
        }
    }

    companion object {
        const val BRIDGE_NAME = "android"
    }
}
