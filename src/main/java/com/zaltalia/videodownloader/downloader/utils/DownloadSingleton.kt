package com.zaltalia.videodownloader.downloader.utils

import android.content.Context
import com.tonyodev.fetch2.Fetch
import com.tonyodev.fetch2.NetworkType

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
}
