/*
 * Fetches Firebase Remote Config on every call, copies the ad limits it returns into
 * SharedPreferencesDownloadHelper, and can show an update dialog. fetchRemoteConfigIfNeeded reads
 * the installed version through getAppVersion and drops the minimum fetch interval to zero. It
 * then calls fetchAndActivate, and the completion listener does the rest. On success, that
 * listener stores the fetch time and the limits and may call forceUpdateDialog. Whether or not the
 * fetch succeeded, it raises the interval to ten minutes.
 */
package com.zaltalia.videodownloader.downloader.utils

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.view.View
import android.view.Window
import android.widget.ImageView
import android.widget.TextView
import com.zaltalia.videodownloader.R
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings

object RemoteConfigManager {

    private const val PREFS_KEY_LAST_FETCH = "lastFetchTime"
    private const val ONE_DAY_IN_MILLIS = 86_400_000L // 24 hours

    fun fetchRemoteConfigIfNeeded(context: Context) {
        try {
            // getAppVersion strips letters and hyphens, so a versionName of "1.2.3-beta" becomes
            // "1.2.3" before it is compared with the remote value.
            val currentVersion = getAppVersion(context)

            val prefs = SharedPreferencesDownloadHelper.getInstance(context)
            prefs.getLong(PREFS_KEY_LAST_FETCH, 0)
            val currentTime = System.currentTimeMillis()

            val remoteConfig = FirebaseRemoteConfig.getInstance()
            // Set initial fast fetch config (to force fetch immediately)

            val fastSettings = FirebaseRemoteConfigSettings.Builder()
                .setMinimumFetchIntervalInSeconds(0)
                .build()
            // A zero minimum interval makes fetchAndActivate go to the server instead of serving
            // values cached from an earlier fetch.
            remoteConfig.setConfigSettingsAsync(fastSettings)

            remoteConfig.fetchAndActivate()
                .addOnCompleteListener { task ->
                    if (task.isSuccessful) {
                        // The saved time is the one taken before the fetch began, and it is
                        // written only when the fetch succeeded.
                        prefs.saveLong(PREFS_KEY_LAST_FETCH, currentTime)

                        val forceUpdate = remoteConfig.getBoolean("force_update_required")
                        val versionFromRemoteConfig =
                            remoteConfig.getString("force_update_current_version")
                        val showUpdateDialog = remoteConfig.getBoolean("show_update_dialog")

                        // Both limits arrive as strings and are parsed just below, so a value such
                        // as "3" is stored as the Int 3.
                        val maxPerSession = remoteConfig.getString("ad_per_open")
                        val maxPerDownload = remoteConfig.getString("ad_per_open_download")

                        // A missing or non-numeric value leaves the stored one as it is.
                        maxPerSession.toIntOrNull()?.let {
                            prefs.saveInt(SharedPreferencesDownloadHelper.MAX_PER_SESSION, it)
                        }
                        maxPerDownload.toIntOrNull()?.let {
                            prefs.saveInt(SharedPreferencesDownloadHelper.MAX_PER_SESSION_DOWNLOAD, it)
                        }

                        // This is a plain case-insensitive equality test, not an ordering, so any
                        // difference shows the dialog when show_update_dialog is true. For
                        // example, remote "1.2.4" against installed "1.2.3" shows it, and so does
                        // remote "1.2.2".
                        if (showUpdateDialog && !versionFromRemoteConfig.equals(currentVersion, ignoreCase = true)) {
                            // Show the update dialog
                            forceUpdateDialog(forceUpdate, context)
                        }
                    }
                    // This runs after a failure as well as a success, giving a 600-second minimum
                    // interval. The next call to this method sets it back to zero before fetching.
                    val slowSettings = FirebaseRemoteConfigSettings.Builder()
                        .setMinimumFetchIntervalInSeconds(60 * 10)
                        .build()
                    remoteConfig.setConfigSettingsAsync(slowSettings)
                }

        } catch (e: Exception) {
            // Only exceptions thrown while setting up the fetch land here. The completion listener
            // runs later, outside this try block.
            e.printStackTrace()
        }
    }

    /**
     * When forceUpdate is true, back and outside taps are ignored and the close icon is hidden. The
     * only way out is tvUpdate, which opens the store.
     */
    private fun forceUpdateDialog(forceUpdate: Boolean, context: Context) {
        try {
            val dialog = Dialog(context)

            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            dialog.setContentView(R.layout.custom_force_update_dialog)

            if (forceUpdate) {
                dialog.setCancelable(false)
            }
            val closeUpdateDialog = dialog.findViewById<ImageView>(R.id.closeUpdateDialog)
            val tvUpdate = dialog.findViewById<TextView>(R.id.tvUpdate)
            if (forceUpdate) {
                closeUpdateDialog.visibility = View.GONE
            }
            closeUpdateDialog.setOnClickListener {
                dialog.dismiss()
            }
            // The dialog is dismissed before the store page opens, so it is not left behind the
            // new activity.
            tvUpdate.setOnClickListener {
                dialog.dismiss()
                val uri =
                    Uri.parse("https://play.google.com/store/apps/details?id=com.example.videodownloader")
                val intent = Intent(Intent.ACTION_VIEW, uri)
                // Starting an activity from a Context that is not an Activity requires
                // FLAG_ACTIVITY_NEW_TASK.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(intent)
            }
            dialog.window!!.setBackgroundDrawableResource(R.drawable.bg_round_grey)
            dialog.show()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun getAppVersion(context: Context): String {
        var currentVersion = ""
        try {
            // API 33 added the PackageInfoFlags overload of getPackageInfo, and older releases
            // only accept the int flags form.
            val packageInfo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.packageManager.getPackageInfo(
                    context.packageName,
                    PackageManager.PackageInfoFlags.of(0)
                )
            } else {
                context.packageManager.getPackageInfo(context.packageName, 0)
            }
            currentVersion = packageInfo.versionName
            currentVersion = currentVersion.replace("[a-zA-Z]|-".toRegex(), "")
        } catch (e: PackageManager.NameNotFoundException) {
            // On this failure the empty initial value is returned unchanged.
            e.printStackTrace()
        }

        return currentVersion
    }
}
