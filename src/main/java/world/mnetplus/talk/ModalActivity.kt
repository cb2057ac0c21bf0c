/*
 * ModalActivity shows a web page in a modal screen whose header holds an optional title and close
 * button, set from the launching intent's url, title and showClose extras. Back presses go through
 * the current page's history, then drop stacked pages, and finally close with a shouldFetchMsg
 * result. An intent carrying link and text posts a notification that reopens MainActivity and
 * marks that messages should be fetched on return. onStart and onStop set and clear the
 * application's modalShowing flag.
 */
package world.mnetplus.talk

import base.BaseActivity
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.util.Log
import android.view.View
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import android.webkit.WebView
import androidx.core.app.NotificationCompat
import g5.CloseButtonListener
import q7.WebViewHelper
import world.mnetplus.talk.aos.R

class ModalActivity : BaseActivity() {
    companion object {
        const val DEFAULT_INT = 0
    }

    lateinit var titleView: TextView
    lateinit var closeButton: ImageButton
    var fetchMsgOnReturn = false

    /**
     * A result is set only when at least one argument is non-null; with all three null the
     * activity finishes without calling setResult, so the caller gets Android's default canceled
     * result.
     */
    override fun finishWithResult(replaceUrl: String?, redirectUrl: String?, callFunction: String?) {
        if (replaceUrl != null || redirectUrl != null || callFunction != null) {
            Intent().also { intent ->
                intent.putExtra("replaceUrl", replaceUrl)
                intent.putExtra("redirectUrl", redirectUrl)
                intent.putExtra("callFunction", callFunction)
                setResult(RESULT_OK, intent)
            }
        }
        finish()
    }

    override fun bindModalContent() {
        val extras = intent?.extras
        if (extras != null) {
            // A finish extra equal to "true" goes straight to onNewIntent and returns, so no URL
            // is loaded and the header is left as inflated.
            if (extras.keySet().contains("finish") && "true" == extras.getString("finish")) {
                onNewIntent(intent)
                return
            }
            val url = extras.getString("url")
            val title = extras.getString("title")
            // Bundle.getBoolean gives false for a missing key, so the close button stays hidden
            // unless showClose is passed explicitly.
            val showClose = extras.getBoolean("showClose")
            if (!showClose) {
                closeButton.visibility = View.INVISIBLE
            } else {
                closeButton.visibility = View.VISIBLE
            }
            Log.w("ModalActivity", "url - $url, title - $title")
            if (url != null) {
                webView!!.loadUrl(url)
            }

            // The literal string "null" counts as no title, the same as null or empty, so a title
            // extra of "null" hides the title view.
            val hasTitle = (title != null && title != "null" && title != "")
            if (hasTitle) {
                titleView.text = title
            } else {
                titleView.visibility = View.GONE
            }
            // The whole header is removed only when both the title and the close button are
            // absent; either one alone keeps it.
            if (!hasTitle && !showClose) {
                findViewById<LinearLayout>(R.id.header_liner_layout).visibility = View.GONE
            }
        }
    }
    override fun initViews() {
        setContentView(R.layout.activity_modal)

        titleView = findViewById(R.id.title_text_view)
        closeButton = findViewById(R.id.close_button)
        closeButton.setOnClickListener(CloseButtonListener(this, 1))
    }

    // Asks the page whether it can navigate back; the page answers through appService.
    override fun checkAppCanGoBack() {
        // The flag is set before the script runs. The script calls appService.appCanGoBack only
        // when appService and that method exist, so on other pages nothing replies.
        canGoBackRequested = true
        webView?.evaluateJavascript(
            "if (typeof appService != 'undefined') { if (typeof appService.appCanGoBack != 'undefined') { appService.appCanGoBack(); } }",
            null
        )
    }

    override fun onCleanup() {
    }

    override fun onBackPressed() {
        val page = WebViewHelper.currentView(pages) as WebView

        // With two stacked pages and no history on the top one, the top page is removed; with one
        // page, it is blanked and the activity finishes.
        if (page.canGoBack()) {
            page.goBack()
        } else if (pages.size > 1) {
            container.removeView(page)
            pages.remove(page)
        } else {
            webView?.loadUrl("about:blank")
            val intent = Intent()
            // This is true only after onNewIntent has posted a notification during this activity's
            // life.
            intent.putExtra("shouldFetchMsg", fetchMsgOnReturn)
            setResult(RESULT_OK, intent)
            finish()
        }
    }

    override fun onDestroy() {
        Log.w("PERFORMANCE", "ModalActivity destroy")
        webView?.destroy()
        super.onDestroy()
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        if (intent != null) {
            val extras = intent.extras
            if (extras != null) {
                val link = extras.getString("link")
                val text = extras.getString("text")
                Log.wtf("PUSH", "ModalActivity link: $link, text: $text")
                // A missing link or text only logs; fetchMsgOnReturn is left unchanged.
                if (link == null || text == null) {
                    Log.wtf("PUSH", "ModalActivity link: finish")
                } else {
                    fetchMsgOnReturn = true
                    val contentIntent = Intent(this, MainActivity::class.java)
                    contentIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                    contentIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    contentIntent.putExtra("text", text)
                    contentIntent.putExtra("link", link)
                    contentIntent.putExtra("fromModal", "true")
                    // A request code taken from the current time truncated to Int gives each
                    // notification its own PendingIntent rather than reusing an earlier one.
                    val contentPendingIntent = PendingIntent.getActivity(this, System.currentTimeMillis().toInt(),
                        contentIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
                    val notificationBuilder = NotificationCompat.Builder(this, getString(R.string.notification_channel_id))
                    // title here is the activity's own title, not the title extra read in
                    // bindModalContent.
                    notificationBuilder.setContentTitle(title)
                    notificationBuilder.setContentText(text)
                    notificationBuilder.setPriority(Notification.PRIORITY_HIGH)
                    notificationBuilder.setDefaults(Notification.DEFAULT_SOUND or Notification.DEFAULT_VIBRATE)
                    notificationBuilder.setContentIntent(contentPendingIntent)
                    notificationBuilder.setSmallIcon(R.drawable.ic_launcher)
                    notificationBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                    notificationBuilder.setVisibility(Notification.VISIBILITY_PUBLIC)
                    notificationBuilder.setAutoCancel(true)
                    val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                    // The notification id is also time-based, so a new notification does not
                    // replace an earlier one unless both fall in the same millisecond.
                    notificationManager.notify(System.currentTimeMillis().toInt(), notificationBuilder.build())
                }
            }
        }
    }

    /**
     * The flag is set before super.onStart and cleared before super.onStop, so it is true only
     * while the modal is started.
     */
    override fun onStart() {
        (application as BigcApplication).modalShowing = true
        super.onStart()
    }

    override fun onStop() {
        (application as BigcApplication).modalShowing = false
        super.onStop()
    }
}
