/*
 * Optional icon bitmap, title and URL, as addBookMark reads them.
 */
package com.zaltalia.videodownloader.downloader.model

import android.graphics.Bitmap

class Bookmark {
    var icon: Bitmap? = null
    var title: String? = null
    var url: String? = null
}
