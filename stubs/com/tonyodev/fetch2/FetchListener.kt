// Stand-in for the Fetch2 download library (com.tonyodev.fetch2 FetchListener, AbstractFetchListener),
// written from this app's callers. Every callback runs on the main thread.
package com.tonyodev.fetch2

interface FetchListener {
    fun onAdded(download: Download)
    fun onQueued(download: Download, waitingOnNetwork: Boolean)
    fun onWaitingNetwork(download: Download)
    fun onProgress(download: Download, etaInMilliSeconds: Long, downloadedBytesPerSecond: Long)
    fun onPaused(download: Download)
    fun onResumed(download: Download)
    fun onCompleted(download: Download)
    /** Nothing in this stand-in cancels a download, so this is never called. */
    fun onCancelled(download: Download)
    fun onRemoved(download: Download)
    fun onDeleted(download: Download)
    fun onError(download: Download, error: Error, throwable: Throwable?)
}

/** A listener that ignores every event; override the ones wanted. */
abstract class AbstractFetchListener : FetchListener {
    override fun onAdded(download: Download) {}
    override fun onQueued(download: Download, waitingOnNetwork: Boolean) {}
    override fun onWaitingNetwork(download: Download) {}
    override fun onProgress(download: Download, etaInMilliSeconds: Long, downloadedBytesPerSecond: Long) {}
    override fun onPaused(download: Download) {}
    override fun onResumed(download: Download) {}
    override fun onCompleted(download: Download) {}
    override fun onCancelled(download: Download) {}
    override fun onRemoved(download: Download) {}
    override fun onDeleted(download: Download) {}
    override fun onError(download: Download, error: Error, throwable: Throwable?) {}
}
