/*
 * Gives each preference object typed get and put helpers over whatever SharedPreferences its
 * preferences property returns, so an implementer only supplies a file name, the store and init.
 * Every helper accepts a null store: reads return null, and writes, removes and clears do nothing.
 */
package com.sendbird.android.internal.pref

import android.content.Context
import android.content.SharedPreferences

internal interface BasePrefs {
    val PREFERENCE_FILE_NAME: String
    val preferences: SharedPreferences?
    fun init(context: Context): Boolean

    private fun logIfRunningInMain() {}

    /**
     * Returns null when the key is absent rather than the default, so callers can tell a stored
     * false from no value; a missing store also gives null.
     */
    fun getBoolean(key: String): Boolean? {
        logIfRunningInMain()
        return preferences?.let {
            if (it.contains(key)) {
                it.getBoolean(key, false)
            } else {
                null
            }
        }
    }

    fun putBoolean(key: String, value: Boolean) {
        logIfRunningInMain()
        // apply() updates the in-memory store at once and writes to disk in the background, so no
        // write error reaches the caller.
        preferences?.edit()?.putBoolean(key, value)?.apply()
    }

    fun getInt(key: String): Int? {
        logIfRunningInMain()
        return preferences?.let {
            if (it.contains(key)) {
                it.getInt(key, 0)
            } else {
                null
            }
        }
    }

    fun putInt(key: String, value: Int) {
        logIfRunningInMain()
        preferences?.edit()?.putInt(key, value)?.apply()
    }

    fun getLong(key: String): Long? {
        logIfRunningInMain()
        return preferences?.let {
            if (it.contains(key)) {
                it.getLong(key, 0)
            } else {
                null
            }
        }
    }

    fun putLong(key: String, value: Long) {
        logIfRunningInMain()
        preferences?.edit()?.putLong(key, value)?.apply()
    }

    fun getString(key: String): String? {
        logIfRunningInMain()
        return preferences?.let {
            if (it.contains(key)) {
                it.getString(key, "")
            } else {
                null
            }
        }
    }

    fun putString(key: String, value: String) {
        logIfRunningInMain()
        preferences?.edit()?.putString(key, value)?.apply()
    }

    fun clearAll() {
        logIfRunningInMain()
        preferences?.edit()?.clear()?.apply()
    }

    fun remove(key: String) {
        logIfRunningInMain()
        // An editor is opened only when the key exists, so removing an absent key writes nothing.
        preferences?.let {
            if (it.contains(key)) {
                it.edit().remove(key).apply()
            }
        }
    }
}
