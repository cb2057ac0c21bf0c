package common

import android.content.SharedPreferences

/** The app's shared preferences ("APP_PREF", set by BigcApplication) and the flags kept in them. */
object PreferenceStore {
    lateinit var preferences: SharedPreferences

    /** "BG": whether the app is in the background, so that BigcFirebaseMessagingService posts pushes itself. */
    fun setBackground(background: Boolean) {
        preferences.edit().putBoolean("BG", background).apply()
    }

    fun setServiceRunning(running: Boolean) {
        preferences.edit().putBoolean("SERVICE_RUNNING", running).apply()
    }
}
