/*
 * Callbacks for download list actions, keyed by download id; onMenuClick adds position and a
 * nullable file name.
 */
package com.zaltalia.videodownloader.downloader.ui.download

interface DownloadProgressListener {
    fun onPauseDownload(id: Int)
    fun onResumeDownload(id: Int)
    fun onRemoveDownload(id: Int)
    fun onRetryDownload(id: Int)

    fun onMenuClick(id: Int,position: Int,fileName : String?)
}
