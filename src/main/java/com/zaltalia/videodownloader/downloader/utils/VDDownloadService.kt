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

class VDDownloadService : Service() {


    private lateinit var fetch: Fetch



    override fun onCreate() {
        super.onCreate()
        // Set before any onStartCommand runs, so enqueueDownloads always sees an initialised
        // instance.
        val wifiOnly = SharedPreferencesDownloadHelper.getInstance(applicationContext).getBoolean(getString(R.string.wifiOnlyOn), false)
        fetch = DownloadSingleton.getConnection(applicationContext, wifiOnly)
    }

    private fun enqueueDownloads(fetch: Fetch, groupID: Int, url: String, path: String) {
        // A listener added to Fetch sees every download of that instance; onDestroy removes it.
        fetch.enqueue(getFetchRequestWithGroupId(groupID, url, path)) {
            //Request was successfully enqueued for download.
        }.addListener(fetchListener)
    }

    private fun getFetchRequestWithGroupId(
        groupId: Int,
        url: String,
        path: String
    ): List<Request> {
        val requests = getFetchRequests(url, path)
        for (request in requests) {
            // Tagging with the group ID lets the downloads be queried or controlled together as a
            // group.
            request.groupId = groupId
        }
        return requests
    }


    private fun getFetchRequests(url: String, path: String): List<Request> {
        val request = Request(url, path)
        val requests: MutableList<Request> = ArrayList()
        requests.add(request)
        return requests
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A sticky restart after the process was killed brings no intent, so nothing to download.
        if (intent == null) {
            stopSelf()
            return START_NOT_STICKY
        }

        val url = intent.getStringExtra("url")
        val file = intent.getStringExtra("file")
        // A missing "group" extra gives -1.
        val groupId = intent.getIntExtra("group", -1)

        Log.d("TAG", "onStartCommand: now new")

        enqueueDownloads(fetch, groupId, url!!, file!!)

        return START_STICKY
    }


    private val fetchListener: FetchListener = object : AbstractFetchListener() {
        override fun onCompleted(download: Download) {
            // Called when the download has completed
            val file: File = File(download.file)
            SharedPreferencesDownloadHelper.getInstance(applicationContext).run {
                if (this.getBoolean(this@VDDownloadService.getString(R.string.syncGallery), true)) {
                    SingleMediaScanner(
                        applicationContext,
                        file
                    )
                }
            }
            // The service stops once no download of the group still waits or runs, so each one
            // that completes is scanned.
            DownloadSingleton.stopWhenGroupIsDone(this@VDDownloadService, fetch, download.group)

        }

    }

    override fun onDestroy() {
        fetch.removeListener(fetchListener)
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

}
