package com.zaltalia.videodownloader.downloader

import android.net.Uri
import android.util.Patterns
import com.zaltalia.videodownloader.downloader.ui.browsing.BrowserManager

class WebConnect(
    private val isRecent: Boolean,
    private val textBox: String,
    private val searchEngine: String,
    private val activity: VideDownloadActivity
) {

    fun connect() {
        var searchString = textBox
        // Only text the platform URL pattern accepts is opened directly; anything else becomes a
        // search.
        if (Patterns.WEB_URL.matcher(searchString).matches()) {
            // Text already starting with "http://" or "https://" keeps its scheme.
            if (!searchString.startsWith("http://") && !searchString.startsWith("https://")) {
                searchString = "http://$searchString"
            }
            val browserManager: BrowserManager? = activity.browserManager
            browserManager?.newWindow(searchString, isRecent)
        } else {
            // The text is URL-encoded (so "#", "&" and "+" stay in the query), and searchEngine must
            // end where the query value begins.
            val query = searchEngine + Uri.encode(searchString)
            activity.browserManager?.newWindow(query, isRecent)
        }
    }
}
