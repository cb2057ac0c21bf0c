/*
 * Runs the app's main WebView screen on top of BaseActivity's hooks: setupContent builds the
 * layout and writes the uuid, fcmToken and appVersion cookies, and initialize resolves deep links,
 * sets up the WebView, opens any launch link and loads the home page. Links that arrive before
 * onWebViewInitiated are parked in pendingLink and opened on the next onWebPageLoaded. onNewIntent
 * routes three kinds of incoming extras: messages forwarded from a modal, pushes forwarded by the
 * messaging service with "checkShowNoti", and plain links from tapped notifications. wasStopped
 * links onStop to onResume so the page is told once per return to the foreground.
 */
package world.mnetplus.talk

import android.app.AlertDialog
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageManager
import android.media.RingtoneManager
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.view.View
import android.widget.Button
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import base.BaseActivity
import com.google.android.gms.tasks.OnCompleteListener
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.dynamiclinks.ktx.dynamicLinks
import com.google.firebase.ktx.Firebase
import com.google.firebase.messaging.FirebaseMessaging
import common.CookieStore
import org.json.JSONObject
import world.mnetplus.talk.aos.R

class MainActivity : BaseActivity() {
    /**
     * Splash overlay inside the layout; hidden at once when launched with a link, otherwise faded
     * out in onWebViewInitiated.
     */
    lateinit var splashMain: View

    companion object {
        const val DEFAULT_STATE = 0;
    }

    /**
     * Holds only the latest link; a second link before the WebView is ready replaces the first.
     */
    var pendingLink: String? = null
    var wasStopped = false;

    /**
     * Posted to the UI thread so callers on other threads can use it; OK opens the link only when
     * one was given.
     */
    override fun showAlert(title: String?, message: String?, link: String?) {
        runOnUiThread {
            AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok) { _, _ -> link?.let { openLink(it) } }
                .show()
        }
    }

    /**
     * A parked link wins over linkAfterLoad. It is cleared before openLink so the next page load
     * does not open it again. loadPage(it, null) likewise resets linkAfterLoad before loading it,
     * so the follow-up URL is loaded only once.
     */
    override fun onWebPageLoaded() {
        Log.d("MyFirebaseMsgService", "appWebDidFinishLoad")
        if (pendingLink != null) {
            Log.d("MyFirebaseMsgService", "onPageFinished linkToLoad - $pendingLink")
            val link = pendingLink
            pendingLink = null
            openLink(link!!)
        } else {
            linkAfterLoad?.let {loadPage(it, null)}
        }
    }

    override fun initialize() {
        // Only logs a failure here; the token itself is stored by the listener registered in
        // setupContent.
        FirebaseMessaging.getInstance().getToken()
            .addOnCompleteListener(OnCompleteListener<String?> { task ->
                if (!task.isSuccessful) {
                    Log.w("MyFirebaseMsgService", "Fetching FCM registration token failed", task.exception)
                }
            })

        // Resolves asynchronously; its result goes through openLink, so it waits in pendingLink if
        // the WebView is not ready yet.
        handleDeepLink(intent)
        setupWebView()

        if (ContextCompat.checkSelfPermission(this, "android.permission.INTERNET") != PackageManager.PERMISSION_GRANTED
            || ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_NETWORK_STATE") != PackageManager.PERMISSION_GRANTED
            || ContextCompat.checkSelfPermission(this, "android.permission.CAMERA") != PackageManager.PERMISSION_GRANTED
            || ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED
            || ContextCompat.checkSelfPermission(this, "android.permission.READ_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED
        ) {
            ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.READ_EXTERNAL_STORAGE")
            ContextCompat.checkSelfPermission(this, "android.permission.READ_EXTERNAL_STORAGE")
        }

        val data: Bundle? = intent.extras
        if (data != null) {
            val link = data.getString("link")
            if (link != null) {
                // A launch link replaces the splash immediately instead of waiting for the fade.
                // If the WebView is not initiated yet, openLink only parks the link until the home
                // page below finishes loading.
                splashMain.visibility = View.GONE
                Log.d("MyFirebaseMsgService", link)
                openLink(link)
            }
        }

        // Passing null clears any earlier linkAfterLoad.
        loadPage(getString(R.string.privatemsg_home), null)

        val permissionVersion = getSharedPreferences(packageName, MODE_PRIVATE).getString("permissionVersion", null)
        // The notice reappears on every launch until the stored "permissionVersion" equals the
        // same version string written to the appVersion cookie.
        if (permissionVersion != "1.0.8") {
            showPermissionNotice()
        }
    }

    override fun setupContent() {
        installSplashScreen()

        setContentView(R.layout.activity_main)
        splashMain = findViewById(R.id.splash_in_main)

        this.findViewById<Button>(R.id.test_button).setOnClickListener { }

        // FirebaseAnalytics instance.
        Firebase.analytics

        val cookieStore = CookieStore(this)
        // For ANDROID_ID "1a2b" the cookie is "uuid=1a2b; path=/".
        val uuidString = String.format("uuid=%s; path=/",
            Settings.Secure.getString(contentResolver,
                Settings.Secure.ANDROID_ID))
        cookieStore.setCookie(uuidString)

        // The cookie is written only when the token task succeeds; on failure the fcmToken cookie
        // keeps whatever value onNewToken last wrote.
        FirebaseMessaging.getInstance().getToken()
            .addOnCompleteListener(OnCompleteListener<String?> { task ->
                if (!task.isSuccessful) {
                    return@OnCompleteListener
                }
                // Get new FCM registration token
                val token = task.result

                CookieStore(this).setCookie( String.format( "fcmToken=%s; path=/", token ) );
            });

        val versionCookieStore = CookieStore(this)
        val versionString = String.format("appVersion=%s; path=/",
            "1.0.8")
        versionCookieStore.setCookie(versionString)
    }

    override fun onWebViewInitiated(){
        // The splash waits one second, fades over 300 ms and is then set to GONE so it no longer
        // covers the WebView.
        splashMain.animate()
            .setStartDelay(1000) // 1 seconds
            .setDuration(300)
            .alpha(0.0f)
            .withEndAction { splashMain.visibility = View.GONE }

        // From here on, openLink loads directly instead of parking links.
        webViewInitiated = true
        initAfterLaunch = true
        webView!!.run {
            // Guarded by typeof checks so a page without appService raises no script error.
            evaluateJavascript(
                "if (typeof appService != 'undefined') { if (typeof appService.appCanGoBack != 'undefined') { appService.appCanGoBack(); } }",
                null
            )
        }
    }

    /**
     * WebView loads are posted to the UI thread. If the WebView is initiated but null, the link is
     * neither loaded nor parked.
     */
    fun openLink(linkToLoad: String) {
        if (webViewInitiated) {
            val view = webView
            if (view != null) {
                runOnUiThread { loadUrl(view, linkToLoad) }
            }
        } else {
            pendingLink = linkToLoad
        }
    }

    fun loadPage(url: String?, linkToLoad: String?) {
        // linkAfterLoad is stored even when url or the WebView is null, and nothing loads in that
        // case.
        linkAfterLoad = linkToLoad
        url?.let {u ->
            webView?.let { view -> runOnUiThread { loadUrl(view, u) } }};
    }

    fun handleDeepLink(intent: Intent?) {
        if (intent == null) return
        val uri = intent.data ?: return
        Firebase.dynamicLinks
            .getDynamicLink(uri)
            .addOnSuccessListener { pendingDynamicLinkData ->
                if (pendingDynamicLinkData != null) {
                    val deepLink = pendingDynamicLinkData.link
                    Log.d("WEB", "FirebaseDynamicLinks - $deepLink")
                    openLink(deepLink.toString())
                }
        }
    }

    /**
     * The branches are exclusive and run in this order: "fromModal", then "checkShowNoti", then a
     * bare "link". getIntent is not replaced here, so the lifecycle methods below still read the
     * launch intent.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        handleDeepLink(intent)
        val data:Bundle? = intent?.extras;
        if (data==null) {
            return;
        }

        // noti from modal
        val fromModal = data.getString("fromModal")
        if ("true" == fromModal) {
            val body = data.getString("text")
            val link = data.getString("link");
            // JSONObject.put with a null value removes the key, so a missing body or link yields
            // {} instead of a null field; the object's text is inlined as a JavaScript literal.
            val event = JSONObject()
            event.put("body", body)
            event.put("link", link)

            val pushscript = "if (typeof appService.appPushReceived != 'undefined'){appService.appPushReceived(" + event + ");}"
            if (link != null) {
                webView?.run {
                    evaluateJavascript(pushscript, null)
                    val linkPath = Uri.parse(link).path
                    val currentPath = Uri.parse(url).path
                    val nextPath = Uri.parse(link).getQueryParameter("next")
                    if ( (nextPath != null && nextPath == currentPath) || (nextPath == null && linkPath == currentPath) ) {
                        evaluateJavascript("if (typeof appService.appPChatMsgFetch != 'undefined'){appService.appPChatMsgFetch();}", null)
                        // Because run is inline, this return leaves onNewIntent and skips
                        // openLink.
                        return
                    }
                }
                openLink(link)
            }
            return
        }

        val checkShowNoti = data.getString("checkShowNoti")
        if (checkShowNoti != null) {
            val body = data.getString("text")
            val link = data.getString("link");
            // Same path rule as the modal branch: a push for the page already shown produces no
            // notification. With a null WebView or a null link, notify stays true.
            var notify = true

            val event = JSONObject()
            event.put("body", body)
            event.put("link", link)

            val pushscript = "if (typeof appService.appPushReceived != 'undefined'){appService.appPushReceived(" + event + ");}"
            // The push script runs even when link is null.
            webView?.run {
                evaluateJavascript(pushscript, null)
                if (link != null) {
                    val linkPath = Uri.parse(link).path
                    val currentPath = Uri.parse(url).path
                    val nextPath = Uri.parse(link).getQueryParameter("next")
                    if (nextPath != null) {
                        if (nextPath == currentPath) {
                            notify = false
                        }
                    } else if (linkPath == currentPath) {
                        notify = false
                    }
                }
            }

            val channelId = this.getString(R.string.notification_channel_id)
            if (notify) {
                val pendingIntent: PendingIntent

                // Tapping this notification returns here with only "title", "text" and "link"
                // extras, so the final bare-link branch opens the link.
                val subIntent = Intent(this, MainActivity::class.java);
                subIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                subIntent.putExtra( "title", getTitle() )
                subIntent.putExtra( "text", body )
                subIntent.putExtra( "link", link )
                // Time-based request code and ID keep each notification and its extras separate,
                // as in the messaging service.
                pendingIntent = PendingIntent.getActivity(
                    this,
                    System.currentTimeMillis().toInt() /* Request code */,
                    subIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
                val notificationBuilder = NotificationCompat.Builder(this, channelId)
                    .setSmallIcon(R.drawable.ic_launcher)
                    .setContentTitle(getTitle())
                    .setContentText(body)
                    .setAutoCancel(true)
                    .setNumber(1)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setDefaults(NotificationCompat.DEFAULT_SOUND or NotificationCompat.DEFAULT_VIBRATE)
                    .setContentIntent(pendingIntent)
                    .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))

                val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
                notificationManager.notify(
                    System.currentTimeMillis().toInt() /* ID of notification */,
                    notificationBuilder.build()
                )
            }
        } else if (data.containsKey("link")) {
            val link = data.getString("link")
            if (link != null) {
                openLink(link)
            }
        }

    }

    ///Lifecycle

    override fun onPause() {
        super.onPause()
        Log.d("LIFE_CYCLE", "MainActivity onPause");
    }

    override fun onRestart() {
        super.onRestart()
        val data:Bundle? = intent.extras;
        if (data!=null) {
            val link = data.getString("link")
            Log.d("PUSH", link.toString())
        }
    }

    override fun onResume() {
        super.onResume()
        Log.d("LIFE_CYCLE", "MainActivity onResume")
        // Forwards the resume to BaseActivity's purchaseModule.
        purchaseModule.onResume();
        val data:Bundle? = intent.extras;
        if (data!=null) {
            val link = data.getString("link")
            Log.d("PUSH", link.toString())
        }

        // Fires appWillEnterForeground only after a real onStop, not after a pause alone such as a
        // dialog on top; each stop yields at most one call.
        if (wasStopped) {
            wasStopped = false
            webView?.run {
                Log.d("MainActivity", "onResume");
                Log.w("PERFORMANCE","onResume appService.appWillEnterForeground");
                evaluateJavascript("if (typeof appService.appWillEnterForeground != 'undefined'){appService.appWillEnterForeground();}", null)
            }
        }
    }

    override fun onStart() {
        super.onStart()
        val data:Bundle? = intent.extras;
        if (data!=null) {
            val link = data.getString("link")
            Log.d("PUSH", link.toString())
        }
    }

    override fun onStop() {
        super.onStop()
        wasStopped = true
    }

}
