package com.zaltalia.videodownloader.downloader.utils

import android.app.Service
import android.content.Context
import com.tonyodev.fetch2.Fetch
import com.tonyodev.fetch2.NetworkType
import com.tonyodev.fetch2.Status

/**
 * One Fetch for the whole process. Each call applies the Wi-Fi-only choice it is given.
 */
object DownloadSingleton {
    private var fetch: Fetch? = null

    @Synchronized
    fun getConnection(context: Context, wifiOnly: Boolean): Fetch {
        val connection = fetch ?: Fetch(context.applicationContext).also { fetch = it }
        connection.setGlobalNetworkType(if (wifiOnly) NetworkType.WIFI_ONLY else NetworkType.ALL)
        return connection
    }

    /**
     * Stops the service once no download of the group still waits or runs.
     */
    fun stopWhenGroupIsDone(service: Service, fetch: Fetch, group: Int) {
        fetch.getDownloadsInGroup(group) { downloads ->
            if (downloads.none { it.status in listOf(Status.ADDED, Status.QUEUED, Status.DOWNLOADING) }) service.stopSelf()
        }
    }
}
