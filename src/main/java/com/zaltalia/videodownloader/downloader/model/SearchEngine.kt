/*
 * Immutable search engine entry: title, home URL and search URL.
 */
package com.zaltalia.videodownloader.downloader.model

data class SearchEngine(val title: String, val url: String, val searchUrl: String)
