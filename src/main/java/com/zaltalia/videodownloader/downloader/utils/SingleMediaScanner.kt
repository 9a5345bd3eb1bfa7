/*
 * Indexes one file: construction connects, the connected callback scans the file's absolute path
 * with a null MIME type, and the completion callback disconnects.
 */
package com.zaltalia.videodownloader.downloader.utils

import android.content.Context
import android.media.MediaScannerConnection
import android.net.Uri

import java.io.File

class SingleMediaScanner(context: Context?, private val mFile: File) :
    MediaScannerConnection.MediaScannerConnectionClient {
    private val mMs: MediaScannerConnection = MediaScannerConnection(context, this)

    init {
        mMs.connect()
    }

    override fun onMediaScannerConnected() {
        mMs.scanFile(mFile.absolutePath, null)
    }

    override fun onScanCompleted(path: String, uri: Uri?) {
        mMs.disconnect()
    }

}
