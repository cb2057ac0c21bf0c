/*
 * Android service that logs each lifecycle callback and returns one shared binder to any client
 * that binds; when destroyed, it records through PreferenceStore that the service is no longer
 * running.
 */
package world.mnetplus.talk.service

import android.app.Service
import android.content.Intent
import android.os.Binder
import android.os.IBinder
import android.util.Log
import common.PreferenceStore

class BoundService : Service() {
    /**
     * Created once per service instance and returned on every bind.
     */
    val binder = LocalBinder()

    override fun onBind(intent: Intent): IBinder? {
        Log.d("LIFE_CYCLE", "onBind")
        return binder
    }

    override fun onCreate() {
        Log.d("LIFE_CYCLE", "BoundService onCreate")
        super.onCreate()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Log.d("LIFE_CYCLE", "BoundService onStartCommand")
        return super.onStartCommand(intent, flags, startId)
    }

    override fun onDestroy() {
        Log.d("LIFE_CYCLE", "BoundService onDestroy")
        // The running flag is cleared before the base class tears the service down.
        PreferenceStore.setServiceRunning(false)
        super.onDestroy()
    }

    override fun onUnbind(intent: Intent?): Boolean {
        Log.d("LIFE_CYCLE", "BoundService onUnbind")
        return super.onUnbind(intent)
    }

    /**
     * Adds no members to Binder.
     */
    inner class LocalBinder : Binder()
}
