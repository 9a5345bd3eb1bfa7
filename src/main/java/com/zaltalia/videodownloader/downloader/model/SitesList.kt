/*
 * Immutable site shortcut: drawable resource id, title and URL.
 */
package com.zaltalia.videodownloader.downloader.model

data class SitesList(val drawable: Int, val title: String, val url: String)
