/*
 * Resumes a stored Fetch download from a start intent and reacts when downloads finish. onCreate
 * gets the Fetch instance from DownloadSingleton, using the saved Wi-Fi-only setting.
 * onStartCommand then reads the url, file, group and requestId extras and replaces the stored
 * request with that id. The listener added there hands each completed file to SingleMediaScanner
 * when gallery sync is on, then asks DownloadSingleton whether the group is finished. onDestroy
 * detaches the listener.
 */
package com.zaltalia.videodownloader.downloader.utils

import android.app.Service
import android.content.Intent
import android.os.IBinder
import android.util.Log

import com.zaltalia.videodownloader.R
import com.tonyodev.fetch2.AbstractFetchListener
import com.tonyodev.fetch2.Download
import com.tonyodev.fetch2.Fetch
import com.tonyodev.fetch2.FetchListener
import com.tonyodev.fetch2.Request

import java.io.File

class VDResumeDownloadService : Service() {


    /**
     * Set in onCreate, which Android runs before onStartCommand and onDestroy, so both can use it.
     */
    private lateinit var fetch: Fetch



    override fun onCreate() {
        super.onCreate()
        val wifiOnly = SharedPreferencesDownloadHelper.getInstance(applicationContext).getBoolean(getString(R.string.wifiOnlyOn), false)
        fetch = DownloadSingleton.getConnection(applicationContext, wifiOnly)
    }

    private fun enqueueDownloads(
        fetch: Fetch,
        groupID: Int,
        url: String,
        path: String,
        downloadId: Int
    ) {
        // The new request carries the url, path and group from the intent and replaces the one
        // stored under downloadId.
        fetch.updateRequest(
            downloadId, getFetchRequestWithGroupId(groupID, url, path)
        ).addListener(fetchListener)
    }

    private fun getFetchRequestWithGroupId(
        groupId: Int,
        url: String,
        path: String
    ): Request {
        val request = getFetchRequest(url, path)
        request.groupId = groupId
        return request
    }


    private fun getFetchRequest(url: String, path: String): Request {
        return Request(url, path)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A sticky restart after the process was killed brings no intent, so nothing to resume.
        if (intent == null) {
            stopSelf()
            return START_NOT_STICKY
        }

        val url = intent.getStringExtra("url")
        val file = intent.getStringExtra("file")
        val groupId = intent.getIntExtra("group", -1)
        // A missing group or requestId extra arrives as -1 and is passed on unchanged.
        val downloadId = intent.getIntExtra("requestId", -1)

        Log.d("TAG", "onStartCommand: downloadId  onresume  request id $downloadId")

        // The !! operators throw a NullPointerException when either the url or the file extra is
        // absent.
        enqueueDownloads(fetch, groupId, url!!, file!!, downloadId)

        return START_STICKY
    }


    private val fetchListener: FetchListener = object : AbstractFetchListener() {
        override fun onCompleted(download: Download) {
            // Called when the download has completed
            val file: File = File(download.file)
            SharedPreferencesDownloadHelper.getInstance(applicationContext).run {
                // Scanning is the default, so only a saved false for syncGallery skips it.
                if (this.getBoolean(
                        this@VDResumeDownloadService.getString(R.string.syncGallery),
                        true
                    )
                ) {
                    SingleMediaScanner(
                        applicationContext,
                        file
                    )
                }
            }
            // Fires for any completed download on this Fetch instance; the service stops once no
            // download of the group still waits or runs, so each one that completes is scanned.
            DownloadSingleton.stopWhenGroupIsDone(this@VDResumeDownloadService, fetch, download.group)

        }

    }

    override fun onDestroy() {
        // Detaching here keeps the shared Fetch instance from calling back into this destroyed
        // service.
        fetch.removeListener(fetchListener)
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

}
