package com.zaltalia.videodownloader.downloader.utils

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.webkit.ValueCallback
import android.webkit.WebChromeClient

/**
 * Carries a page's file input through the system file chooser: the page's callback is kept while
 * the chooser is open and gets the chosen files, or null on cancel, when the result comes back.
 */
class FileChooserManager {

    private var filePathCallback: ValueCallback<Array<Uri>>? = null

    /**
     * Starts the chooser the page asks for (a plain "any file" chooser when it gives no
     * parameters). The result must be passed back through onActivityResult by the activity.
     */
    fun openFileChooser(
        activity: Activity,
        filePathCallback: ValueCallback<Array<Uri>>?,
        fileChooserParams: WebChromeClient.FileChooserParams?
    ): Boolean {
        // A chooser still open would never answer, so its page is told nothing was chosen.
        this.filePathCallback?.onReceiveValue(null)
        this.filePathCallback = filePathCallback
        val intent = fileChooserParams?.createIntent()
            ?: Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*")
        activity.startActivityForResult(intent, FILE_CHOOSER_REQUEST_CODE)
        return true
    }

    /**
     * Ignores every other request code. Several chosen files come as clip data, one as the data
     * uri; a cancel, or a result without files, hands null.
     */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode != FILE_CHOOSER_REQUEST_CODE) return
        var result: Array<Uri>? = null
        if (resultCode == Activity.RESULT_OK && data != null) {
            val clipData = data.clipData
            result = if (clipData != null) {
                Array(clipData.itemCount) { clipData.getItemAt(it).uri }
            } else {
                data.data?.let { arrayOf(it) }
            }
        }
        filePathCallback?.onReceiveValue(result)
        filePathCallback = null
    }

    companion object {
        private const val FILE_CHOOSER_REQUEST_CODE = 1001
    }
}
