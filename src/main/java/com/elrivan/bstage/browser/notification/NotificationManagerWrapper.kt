/*
 * The app's notification settings as the system keeps them: whether notifications are on and its
 * channels, over NotificationManagerCompat.
 */
package com.elrivan.bstage.browser.notification

import android.content.Context
import androidx.core.app.NotificationManagerCompat

class NotificationManagerWrapper(context: Context) {
    val notificationManager: NotificationManagerCompat = NotificationManagerCompat.from(context)
}
