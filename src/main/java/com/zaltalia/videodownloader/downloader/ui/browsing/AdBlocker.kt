package com.zaltalia.videodownloader.downloader.ui.browsing

import android.content.Context
import android.util.Log
import com.zaltalia.videodownloader.downloader.database.adblock.AdBlockManager
import com.zaltalia.videodownloader.downloader.database.adblock.AdFilter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.io.IOException
import java.io.Serializable

/**
 * Deprecated blocker kept for BrowserManager.updateAdFilters / checkUrlIfAds: holds its own
 * filters, fetched, parsed and matched by AdBlockManager's companion.
 */
class AdBlocker : Serializable {
    @Volatile
    private var filters: List<AdFilter> = ArrayList()

    /** Refreshes the filters from the list off the main thread. */
    fun update(context: Context) {
        CoroutineScope(Dispatchers.IO).launch {
            try {
                filters = AdBlockManager.fetchFilters()
            } catch (e: IOException) {
                Log.e("AdBlocker", "Ad filter list fetch failed: $e")
            }
        }
    }

    fun checkThroughFilters(url: String): Boolean = AdBlockManager.isAd(filters, url)
}
