/*
 * Pairs a nullable Fetch download with its id, ETA and speed.
 */
package com.zaltalia.videodownloader.downloader.model

import com.tonyodev.fetch2.Download

data class DownloadData(
    var id: Int,
    var download: Download?,
    var eta: Long,
    var downloadedBytesPerSecond: Long
)
