/*
 * One history entry, title and link, as HistorySQLite reads it.
 */
package com.zaltalia.videodownloader.downloader.model

class VisitedPage {
    var title: String? = null
    var link: String? = null
}
