/*
 * Wraps one private SharedPreferences file with typed getters and setters, and getInstance shares
 * a single wrapper across the process. The companion constants are the keys callers use, for
 * example the per-session ad limits that RemoteConfigManager writes. Every setter uses apply(), so
 * a value can be read back at once even though the disk write happens later.
 */
package com.zaltalia.videodownloader.downloader.utils

import android.content.Context
import android.content.SharedPreferences

class SharedPreferencesDownloadHelper(context: Context) {
    private val sharedPreferences: SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    companion object {
        private const val PREFS_NAME = "MyBwithDownloadSettingsPrefs"
        const val NOT_SHOW_AGAIN = "not_show_again"
        const val SHOW_ONLY_ONCE = "show_only_once"
        const val AD_COUNT_KEY_DOWNLOAD = "ad_count_download"
        const val MAX_PER_SESSION = "max_per_session"
        const val MAX_PER_SESSION_DOWNLOAD = "max_per_session_download"

        @Volatile
        private var instance: SharedPreferencesDownloadHelper? = null

        // Double-checked locking: the volatile field lets most calls return without locking, and
        // the synchronized block stops two threads from both creating an instance. The context
        // only opens the file and is not kept, so contexts passed on later calls are ignored.
        fun getInstance(context: Context): SharedPreferencesDownloadHelper {
            return instance ?: synchronized(this) {
                instance ?: SharedPreferencesDownloadHelper(context).also { instance = it }
            }
        }
    }

    // Save a String value
    fun saveString(key: String, value: String) {
        // apply() updates memory at once but reports no disk-write failure to the caller.
        sharedPreferences.edit().putString(key, value).apply()
    }

    // Get a String value
    fun getString(key: String, defaultValue: String): String {
        // The elvis operator covers a key that holds a stored null, which getString returns
        // instead of the default.
        return sharedPreferences.getString(key, defaultValue) ?: defaultValue
    }

    // Save an Int value
    fun saveInt(key: String, value: Int) {
        sharedPreferences.edit().putInt(key, value).apply()
    }

    // Get an Int value
    fun getInt(key: String, defaultValue: Int): Int {
        // A key stored with a different type makes SharedPreferences throw ClassCastException
        // instead of returning the default.
        return sharedPreferences.getInt(key, defaultValue)
    }

    fun getLong(key: String, defaultValue: Long): Long {
        return sharedPreferences.getLong(key, defaultValue)
    }

    fun saveLong(key: String, value: Long) {
        sharedPreferences.edit().putLong(key, value).apply()
    }

    // Save a Boolean value
    fun saveBoolean(key: String, value: Boolean) {
        sharedPreferences.edit().putBoolean(key, value).apply()
    }

    // Retrieve a Boolean value
    fun getBoolean(key: String, defaultValue: Boolean): Boolean {
        return sharedPreferences.getBoolean(key, defaultValue)
    }
}
