package com.zaltalia.videodownloader.downloader.utils

import android.Manifest
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.util.Log
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider

import java.io.File
import java.text.DecimalFormat

object UtilsVd {

    /**
     * Any failure here, including a file outside the FileProvider's configured paths or no app to
     * share with, is only logged.
     */
    fun shareFile(file: File, context: Context) {
        try {
            // Get content URI using FileProvider
            val fileUri: Uri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                FileProvider.getUriForFile(
                    context, "com.zaltalia.videodownloader.fileprovider", file
                )
            } else {
                Uri.fromFile(file)
            }

            // Create share intent
            val shareIntent = Intent(Intent.ACTION_SEND).apply {
                type = getMimeType(file)
                putExtra(Intent.EXTRA_STREAM, fileUri)
            }

            // Start activity chooser
            context.startActivity(Intent.createChooser(shareIntent, "Share Video"))
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun getMimeType(file: File): String {
        return when (file.extension.lowercase()) {
            "jpg", "jpeg" -> "image/*"
            "png" -> "image/*"
            "gif" -> "image/*"
            "bmp" -> "image/*"
            "webp" -> "image/*"
            "mp4" -> "video/*"
            "mkv" -> "video/*"
            "avi" -> "video/*"
            "wmv" -> "video/*"
            "mov" -> "video/*"
            "flv" -> "video/*"
            "3gp" -> "video/*"
            "m4v" -> "video/*"
            "mp3" -> "audio/*"
            "wav" -> "audio/*"
            "ogg" -> "audio/*"
            "aac" -> "audio/*"
            "pdf" -> "application/pdf"
            "doc", "docx" -> "application/msword"
            "xls", "xlsx" -> "application/vnd.ms-excel"
            "ppt", "pptx" -> "application/vnd.ms-powerpoint"
            "exe" -> "application/octet-stream"
            "csv" -> "text/csv"
            else -> "*/*" // Default for unknown types
        }
    }


    fun openIntentInAnother(file: File, context: Context) {
        try {
            // Get content URI using FileProvider
            val fileUri: Uri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                FileProvider.getUriForFile(
                    context, "com.zaltalia.videodownloader.fileprovider", file
                )
            } else {
                Uri.fromFile(file)
            }

            // Create VIEW intent
            val intent = Intent(Intent.ACTION_VIEW).apply {
                // If no installed app handles this URI and type, the ActivityNotFoundException is
                // caught below and only logged.
                setDataAndType(fileUri, getMimeType(file))
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }

            // Start activity
            context.startActivity(intent)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }


    /**
     * Uses the view's window token, so the view must be attached to a window for the keyboard to
     * be hidden.
     */
    fun hideKeyboard(context: Context, view: View) {
        val inputMethodManager = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputMethodManager.hideSoftInputFromWindow(view.windowToken, 0)
    }


    fun copyText(copyText: String, context: Context) {
        // Throws if the clipboard service cannot be obtained.
        val clipboard = ContextCompat.getSystemService(
            context, ClipboardManager::class.java
        )!!
        val clip = ClipData.newPlainText("Copied", copyText)
        clipboard.setPrimaryClip(clip)
        Toast.makeText(context, "Copied", Toast.LENGTH_SHORT).show()
    }


    fun shareLink(url: String, context: Context) {
        val shareIntent = Intent(Intent.ACTION_SEND)
        shareIntent.setType("text/plain")
        shareIntent.putExtra(Intent.EXTRA_TEXT, url)
        context.startActivity(Intent.createChooser(shareIntent, "Share link"))
    }


    /**
     * Opens Gmail directly when it is installed; otherwise it falls back to a chooser.
     */
    fun sendEmail(address: String, context: Context, isFeedBack: Boolean) {
        // Prepare the intent to send email
        val emailIntent = Intent(Intent.ACTION_SEND).apply {
            putExtra(Intent.EXTRA_EMAIL, arrayOf(address))
            putExtra(Intent.EXTRA_SUBJECT, "Type here...")
            if (isFeedBack) {
                // Feedback mail gets device details in the body; other mail starts with an empty
                // body.
                putExtra(Intent.EXTRA_TEXT, buildDeviceInfo())
            } else {
                putExtra(Intent.EXTRA_TEXT, "")
            }
            // message/rfc822 limits the chooser to apps that handle mail.
            type = "message/rfc822"
        }

        // Check if Gmail is installed on the device
        if (isPackageInstalled(context, "com.google.android.gm")) {
            // If Gmail is installed, set the package to Gmail
            emailIntent.setPackage("com.google.android.gm")
            // NEW_TASK lets this start from a non-Activity context. This branch has no catch, so a
            // failure here propagates.
            emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(emailIntent)
        } else {
            // If Gmail is not installed, use Intent chooser
            try {
                context.startActivity(Intent.createChooser(emailIntent, "Send mail..."))
            } catch (e: ActivityNotFoundException) {
                // Handle exception if no email clients are available
                val share = Intent(Intent.ACTION_SEND).apply {
                    putExtra(Intent.EXTRA_EMAIL, arrayOf(address))
                    putExtra(Intent.EXTRA_SUBJECT, "Share Link")
                    if (isFeedBack) {
                        putExtra(Intent.EXTRA_TEXT, buildDeviceInfo())
                    } else {
                        putExtra(Intent.EXTRA_TEXT, "")
                    }
                    type = "message/rfc822"
                }
                context.startActivity(Intent.createChooser(share, "Choose an Email client :"))
            }
        }
    }

    private fun buildDeviceInfo(): String {
        val deviceModel = Build.MODEL
        val androidVersion = Build.VERSION.RELEASE
        val manufacturer = Build.MANUFACTURER

        // Three lines, each ending in a newline.
        return buildString {
            append("Device Model: $deviceModel\n")
            append("Android Version: $androidVersion\n")
            append("Manufacturer: $manufacturer\n")
        }
    }

    fun isPackageInstalled(context: Context, packageName: String): Boolean {
        return context.packageManager?.let {
            try {
                // Throws NameNotFoundException for a missing package; on Android 11+ a package
                // hidden by package visibility rules also reports false.
                it.getPackageInfo(packageName, 0)
                true
            } catch (e: PackageManager.NameNotFoundException) {
                e.printStackTrace()
                false
            }
        } ?: false
    }


    /**
     * Checks read access only, although requestPermission asks for both read and write.
     */
    fun checkPermissionForReadExternalStorage(context: Context): Boolean {
        return ContextCompat.checkSelfPermission(
            context, Manifest.permission.READ_EXTERNAL_STORAGE
        ) == PackageManager.PERMISSION_GRANTED
    }

    fun requestPermission(activity: Activity) {
        // The result comes back to the Activity's onRequestPermissionsResult with
        // REQUEST_WRITE_PERMISSION (100).
        activity.requestPermissions(
            arrayOf(
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
            ), REQUEST_WRITE_PERMISSION
        )
    }


    /**
     * Decimal units (1 Kb = 1000 bytes): 1500 gives "1.5 Kb", 1234567 gives "1.23 Mb", and a
     * negative size takes the byte branch.
     */
    fun bytesToHuman(size: Long): String {
        val KB: Long = 1000
        val MB = KB * KB
        val GB = KB * MB
        val TB = KB * GB
        val PB = KB * TB
        val EB = KB * PB
        return if (size < KB) floatForm(size.toDouble()) + " byte"
        else if (KB <= size && size < MB) floatForm(size.toDouble() / KB) + " Kb"
        else if (MB <= size && size < GB) floatForm(size.toDouble() / MB) + " Mb"
        else if (GB <= size && size < TB) floatForm(size.toDouble() / GB) + " Gb"
        else if (TB <= size && size < PB) floatForm(size.toDouble() / TB) + " Tb"
        else if (PB <= size && size < EB) floatForm(size.toDouble() / PB) + " Pb"
        else if (size >= EB) floatForm(size.toDouble() / EB) + " Eb"
        else "???"
    }

    private fun floatForm(d: Double): String {
        // At most two decimals with no trailing zeros (2.0 gives "2"); the decimal separator
        // follows the default locale.
        return DecimalFormat("##.##").format(d)
    }

    /**
     * Extract the file name without its extension from a given file path.
     *
     * @param fileNameWithExtension The full file name including extension.
     * @return The file name without its extension.
     */
    fun getFileNameWithoutExtension(fileNameWithExtension: String): String {
        // Create a File object using the provided file path
        val file = File(fileNameWithExtension)
        // Get the file name from the File object
        val fileNameWithExtension: String = file.name
        // Find the last occurrence of '.' in the file name
        val lastDotIndex = fileNameWithExtension.lastIndexOf('.')

        // If there's no '.', return the whole file name
        if (lastDotIndex == -1) {
            // Only the last dot counts: "/a/b/video.final.mp4" gives "video.final", and ".nomedia"
            // gives "".
            return fileNameWithExtension
        }

        // Return the substring of the file name up to the last '.'
        return fileNameWithExtension.substring(0, lastDotIndex)
    }

    /**
     * Extract the file extension from a given file path.
     *
     * @param filePath The full file path including extension.
     * @return The file extension without the leading dot.
     */
    fun getFileExtension(filePath: String): String {
        // Create a File object using the provided file path
        val file = File(filePath)
        // Get the file name from the File object
        val fileName = file.name
        // Find the last occurrence of '.' in the file name
        val lastDotIndex = fileName.lastIndexOf('.')

        // If there's no '.' or it is the last character, return an empty string
        if (lastDotIndex == -1 || lastDotIndex >= fileName.length - 1) {
            // Directories are dropped first, so "/a/b.c/d" and "clip." both give ""; case is kept,
            // so "movie.MP4" gives "MP4".
            return ""
        }

        // Return the substring of the file name after the last '.'
        return fileName.substring(lastDotIndex + 1)
    }

    /**
     * Get the full file path by appending the given file name to the base file path.
     *
     * @param fileName The name of the file to be appended to the base path.
     * @return The full file path.
     */
    fun getFilePath(fileName: String): String {
        var file: File = Utils.prepareTargetDirectory()

        // Makes sure exactly one "/" separates the directory from fileName; absolutePath normally
        // has no trailing slash.
        val path: String =
            if (file.absolutePath.endsWith("/")) file.absolutePath else file.absolutePath + "/"
        Log.d("TAG", "getFilePath: ")

        return path + fileName
    }

    fun isIgnoringBatteryOptimizations(context: Context): Boolean {
        val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        return powerManager.isIgnoringBatteryOptimizations(context.packageName)
    }

    fun openUrl(url: String, context: Context) {
        val intent = Intent(Intent.ACTION_VIEW)
        intent.data = Uri.parse(url)
        // Throws ActivityNotFoundException when no app can view the URL; Uri.parse does not
        // validate it.
        context.startActivity(intent)
    }

    fun shareApp(context: Context) {
        val shareIntent = Intent()
        shareIntent.action = Intent.ACTION_SEND
        shareIntent.putExtra(
            Intent.EXTRA_TEXT,
            "https://play.google.com/store/apps/details?id=com.zaltalia.videodownloader"
        )
        shareIntent.setType("text/plain")
        // A null title leaves the chooser with the system default title.
        context.startActivity(Intent.createChooser(shareIntent, null))
    }

    fun rateApp(context: Context) {
        val playStoreUrl =
            "https://play.google.com/store/apps/details?id=com.zaltalia.videodownloader"
        try {
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(playStoreUrl)))
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    const val KEY_SHOW_DIALOG = "show_update_dialog"

    const val KEY_AD_PER_OPEN_DOWNLOAD = "ad_per_open_download"

    const val KEY_AD_PER_OPEN = "ad_per_open"

    const val KEY_CURRENT_VERSION = "force_update_current_version"

    const val KEY_FORCE_UPDATE_REQUIRED = "force_update_required"

    const val HXO = "ca-app-pub-"

    /**
     * Request code passed with the storage permission request in requestPermission.
     */
    const val REQUEST_WRITE_PERMISSION = 100

}
