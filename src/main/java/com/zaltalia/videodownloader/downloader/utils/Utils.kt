package com.zaltalia.videodownloader.downloader.utils

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.IBinder
import android.provider.Settings
import android.view.View
import android.view.Window
import android.view.inputmethod.InputMethodManager
import android.widget.Toast

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.zaltalia.videodownloader.R
import com.zaltalia.videodownloader.downloader.VideoDownloadApp

import java.io.File

object Utils {

    /**
     * Number of unfinished downloads shown on the home screen's download badge.
     */
    var DownloadCount: Int = 0

    /**
     * Told when the user leaves for the app's system settings page from showSettingsDialog.
     */
    interface ShowSetting {
        fun openSetting()
    }

    fun hideSoftKeyboard(activity: Activity?, windowToken: IBinder?) {
        val inputMethodManager =
            activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
        inputMethodManager?.hideSoftInputFromWindow(windowToken, 0)
    }

    /**
     * From Android 10 (Q) an app may write into the public Downloads folder without a storage
     * permission, so this is always true there. Before that both read and write access are needed.
     */
    fun hasReadWritePermission(context: Context): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) return true
        return ContextCompat.checkSelfPermission(
            context, Manifest.permission.WRITE_EXTERNAL_STORAGE
        ) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(
            context, Manifest.permission.READ_EXTERNAL_STORAGE
        ) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Asks for the given permission together with write access, which saving into the public
     * folder needs before Android 10. The result reaches the activity's onRequestPermissionsResult
     * with request code 100, and its first entry is the given permission.
     */
    fun requestPermission(permission: String, title: String, activity: Activity) {
        ActivityCompat.requestPermissions(
            activity,
            arrayOf(permission, Manifest.permission.WRITE_EXTERNAL_STORAGE),
            UtilsVd.REQUEST_WRITE_PERMISSION
        )
    }

    /**
     * Explains how to grant storage access by hand. The open button tells showSetting first, then
     * opens this app's page in the system settings.
     */
    fun showSettingsDialog(context: Context, showSetting: ShowSetting) {
        val dialog = Dialog(context)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.permission_setting_dialog)
        dialog.findViewById<View>(R.id.btnSetting).setOnClickListener {
            dialog.dismiss()
            showSetting.openSetting()
            val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
            intent.data = Uri.fromParts("package", context.packageName, null)
            context.startActivity(intent)
        }
        dialog.findViewById<View>(R.id.btClose).setOnClickListener { dialog.dismiss() }
        dialog.window!!.setBackgroundDrawableResource(R.drawable.bg_round)
        dialog.show()
    }

    fun showToast(message: String, context: Context) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
    }

    /**
     * The app's own folder, named after the app, inside the public Downloads folder. It is created
     * when missing.
     */
    fun prepareTargetDirectory(): File {
        val directory = targetDirectory()
        if (!directory.exists()) directory.mkdirs()
        return directory
    }

    /**
     * The same folder as prepareTargetDirectory, or null while it does not exist.
     */
    fun getDownloadFolder(): File? {
        val directory = targetDirectory()
        return if (directory.exists()) directory else null
    }

    private fun targetDirectory(): File {
        return File(
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
            VideoDownloadApp.getInstance().getString(R.string.app_name)
        )
    }

    /**
     * Decimal units as in UtilsVd.bytesToHuman: below 1000 bytes a second the bytes are shown,
     * then kilobytes, then megabytes.
     */
    fun getDownloadSpeedString(context: Context, downloadedBytesPerSecond: Long): String {
        val kb = downloadedBytesPerSecond / 1000.0
        val mb = kb / 1000.0
        return when {
            mb >= 1 -> context.getString(R.string.download_speed_mb, mb)
            kb >= 1 -> context.getString(R.string.download_speed_kb, kb)
            else -> context.getString(R.string.download_speed_bytes, downloadedBytesPerSecond)
        }
    }

    /**
     * Takes the time left in milliseconds and shows it in hours, minutes and seconds, leaving out
     * the larger units while they are zero.
     */
    fun getETAString(context: Context, etaInMilliSeconds: Long): String {
        val seconds = etaInMilliSeconds / 1000
        val hours = seconds / 3600
        val minutes = seconds % 3600 / 60
        val secs = seconds % 60
        return when {
            hours > 0 -> context.getString(R.string.download_eta_hrs, hours, minutes, secs)
            minutes > 0 -> context.getString(R.string.download_eta_min, minutes, secs)
            else -> context.getString(R.string.download_eta_sec, secs)
        }
    }
}
