/*
 * Mutable bookmark entry with an optional drawable icon and a checked flag.
 */
package com.zaltalia.videodownloader.downloader.model

import android.graphics.drawable.Drawable

class BookMarksItem {
    var id: Int? = null
    var type: String? = null
    var title: String? = null
    var icon: Drawable? = null
    var url: String? = null
    var isCheck = false
}
