/*
 * Receives Firebase Cloud Messaging pushes and either posts a notification itself or hands the
 * message to an activity. handleIntent checks the "BG" preference first. When it is true, it
 * builds the notification from the raw intent extras and never calls super, so onMessageReceived
 * does not run. Otherwise super dispatches to onMessageReceived, which starts ModalActivity or
 * MainActivity with a "checkShowNoti" extra, so the activity decides whether to notify. onNewToken
 * stores the registration token as a cookie in the same "fcmToken=...; path=/" form that
 * MainActivity writes.
 */
package world.mnetplus.talk

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.graphics.Color
import android.util.Log
import androidx.core.app.NotificationCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import common.CookieStore
import common.PreferenceStore
import world.mnetplus.talk.aos.R

class BigcFirebaseMessagingService : FirebaseMessagingService() {
    override fun handleIntent(intent: Intent?) {
        val appPreferences = PreferenceStore.preferences
        // When the background flag is set, the library's own dispatch is skipped entirely; a
        // missing key counts as foreground.
        if (appPreferences.getBoolean("BG", false)) {
            val extras = intent?.extras
            val title =  extras?.getString("title")
            val body =  extras?.getString("body")
            val link =  extras?.getString("link")

            val channelId = this.getString(R.string.notification_channel_id)
            // A push without a "body" extra posts nothing; a missing title is allowed and leaves
            // the notification untitled.
            if (body != null) {
                val pendingIntent: PendingIntent
                val subIntent = Intent(this, MainActivity::class.java);

                // SINGLE_TOP delivers the tap to an existing top MainActivity through onNewIntent.
                // There, with no "checkShowNoti" or "fromModal" extra, only the plain "link"
                // branch runs.
                subIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                subIntent.putExtra( "link", link )
                subIntent.putExtra( "text", body )
                // The request code is the current time truncated to an Int, so each push gets its
                // own PendingIntent. FLAG_UPDATE_CURRENT then cannot overwrite the extras of an
                // earlier, still-visible notification unless the low 32 bits of the time collide.
                pendingIntent = PendingIntent.getActivity(
                    this,
                    System.currentTimeMillis().toInt() /* Request code */,
                    subIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )

                val notificationBuilder = NotificationCompat.Builder(this, channelId)
                    .setSmallIcon(R.drawable.ic_launcher)
                    .setContentTitle(title)
                    .setContentText(body)
                    .setAutoCancel(true)
                    .setNumber(1)
                    .setDefaults(NotificationCompat.DEFAULT_SOUND or NotificationCompat.DEFAULT_VIBRATE)
                    .setColor(Color.BLUE)
                    .setContentIntent(pendingIntent)

                val notificationManager =
                    getSystemService(NOTIFICATION_SERVICE) as NotificationManager
                // A time-based ID makes each push a separate notification instead of replacing the
                // previous one.
                notificationManager.notify(
                    System.currentTimeMillis().toInt() /* ID of notification */,
                    notificationBuilder.build()
                )
            }
        } else {
            // Foreground path: the library parses the message and calls onMessageReceived.
            super.handleIntent(intent)
            Log.d(TAG, "handleIntent() isForeground");
        }
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        Log.d(TAG, "onMessageReceived() remoteMessage: $remoteMessage");
        // The body comes from the notification payload and the link from the data payload; either
        // can be null and is passed on as such.
        val body = remoteMessage.notification?.body

        val data = remoteMessage.data;
        val link: String? = data.getOrDefault("link", null);
        val myApp = getApplication() as BigcApplication
        if (myApp.modalShowing) {
            val intent = Intent(this, ModalActivity::class.java)
            // NEW_TASK is required to start an activity from a service context. SINGLE_TOP lets a
            // running instance receive the message in onNewIntent. "checkShowNoti" selects
            // MainActivity's notify-or-suppress branch.
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
            intent.putExtra("link", link)
            intent.putExtra("text", body)
            intent.putExtra("checkShowNoti", "true")
            startActivity(intent)
        } else {
            val intent = Intent(this, MainActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
            intent.putExtra("link", link)
            intent.putExtra("text", body)
            intent.putExtra("checkShowNoti", "true")
            startActivity(intent)
        }
    }

    override fun onDeletedMessages() {
    }

    override fun onNewToken(token: String) {
        Log.d(TAG, "onNewToken() token: $token")
        // With token "abc" the cookie string is "fcmToken=abc; path=/".
        val fcmString = String.format("fcmToken=%s; path=/", token)
        val cookieStore = CookieStore(this)
        cookieStore.setCookie(fcmString)
    }

    companion object {
        private const val TAG = "MyFirebaseMsgService"
    }
}
