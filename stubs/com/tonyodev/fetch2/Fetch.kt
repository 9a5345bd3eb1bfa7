// Stand-in for the Fetch2 download library (com.tonyodev.fetch2.Fetch), written from this app's
// callers. Downloads run over HttpURLConnection on background threads; the records (one per
// url + file), the listeners and the global network type are shared by every Fetch of the process
// and live as long as it does. Callbacks and listeners are called on the main thread. It
// follows the device's default network: Wi-Fi-only downloads start when it becomes Wi-Fi and wait
// again when it is no longer Wi-Fi.
package com.tonyodev.fetch2

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Handler
import android.os.Looper
import com.tonyodev.fetch2core.Func
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.Executors

class Fetch(context: Context) {

    init {
        Downloads.watch(context.applicationContext)
    }

    /** Adds a record per request and starts it; [func] gets the requests once they are queued. */
    fun enqueue(requests: List<Request>, func: Func<List<Request>>? = null): Fetch {
        Downloads.enqueue(requests)
        if (func != null) Downloads.main.post { func.call(requests) }
        return this
    }

    fun getDownloadsInGroup(group: Int, func: Func<List<Download>>): Fetch {
        val list = Downloads.inGroup(group)
        Downloads.main.post { func.call(list) }
        return this
    }

    /** Stops the transfer; the partial file stays for [resume]. */
    fun pause(id: Int): Fetch = apply { Downloads.pause(id) }

    /** Continues a paused download where its file ends (HTTP Range). */
    fun resume(id: Int): Fetch = apply { Downloads.resume(id) }

    /** Queues a failed download again. */
    fun retry(id: Int): Fetch = apply { Downloads.retry(id) }

    /** Forgets the download; its file stays. */
    fun remove(id: Int): Fetch = apply { Downloads.remove(id, deleteFile = false) }

    /** Forgets the download and deletes its file. */
    fun delete(id: Int): Fetch = apply { Downloads.remove(id, deleteFile = true) }

    /** Restarts the record [id] with [request] (continuing its file), keeping its created time. */
    fun updateRequest(id: Int, request: Request): Fetch = apply { Downloads.updateRequest(id, request) }

    fun addListener(listener: FetchListener): Fetch = apply { Downloads.listeners.add(listener) }

    fun removeListener(listener: FetchListener): Fetch = apply { Downloads.listeners.remove(listener) }

    /** With [NetworkType.WIFI_ONLY] downloads wait, queued, while the active network is not Wi-Fi. */
    fun setGlobalNetworkType(networkType: NetworkType): Fetch = apply { Downloads.setNetworkType(networkType) }
}

/** The process-wide state behind every Fetch; the records and the network type are guarded by [lock]. */
private object Downloads {
    private class Record(var request: Request, val created: Long) {
        var status = Status.ADDED
        var downloaded = 0L
        var total = -1L
        var error = Error.NONE
        var waitingOnNetwork = false
        /** Token of the running transfer; a transfer stops as soon as this is no longer its own. */
        var worker: Any? = null

        fun snapshot() = Download(request, status, downloaded, total, error, created)
    }

    private class HttpStatusException(code: Int) : IOException("HTTP $code")

    private const val PROGRESS_INTERVAL_NANOS = 1_000_000_000L

    private val lock = Any()
    private val records = LinkedHashMap<Int, Record>()
    private var networkType = NetworkType.ALL
    private val pool = Executors.newCachedThreadPool()
    val listeners = CopyOnWriteArraySet<FetchListener>()
    val main = Handler(Looper.getMainLooper())
    @Volatile
    private var context: Context? = null
    /** Whether the default network is Wi-Fi, as its last change told; null until one is told. */
    private var defaultOnWifi: Boolean? = null

    /** Follows [appContext]'s default network: each change of it re-runs the scheduling. */
    fun watch(appContext: Context) {
        synchronized(lock) {
            if (context === appContext) return
            context = appContext
            defaultOnWifi = null
        }
        appContext.getSystemService(ConnectivityManager::class.java)?.registerDefaultNetworkCallback(
            object : ConnectivityManager.NetworkCallback() {
                override fun onCapabilitiesChanged(network: Network, capabilities: NetworkCapabilities) =
                    networkChanged(capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI))

                override fun onLost(network: Network) = networkChanged(false)
            })
    }

    private fun networkChanged(wifi: Boolean) {
        synchronized(lock) {
            defaultOnWifi = wifi
            schedule()
        }
    }

    private fun dispatch(event: (FetchListener) -> Unit) {
        main.post { listeners.forEach(event) }
    }

    fun enqueue(requests: List<Request>) {
        synchronized(lock) {
            for (request in requests) {
                records.remove(request.id)?.worker = null
                val record = Record(request, System.currentTimeMillis())
                records[request.id] = record
                val added = record.snapshot()
                record.status = Status.QUEUED
                val queued = record.snapshot()
                dispatch { it.onAdded(added); it.onQueued(queued, false) }
            }
            schedule()
        }
    }

    fun inGroup(group: Int): List<Download> = synchronized(lock) {
        records.values.filter { it.request.groupId == group }.map { it.snapshot() }
    }

    fun pause(id: Int) {
        synchronized(lock) {
            val record = records[id] ?: return
            if (record.status != Status.QUEUED && record.status != Status.DOWNLOADING) return
            record.status = Status.PAUSED
            record.worker = null
            record.waitingOnNetwork = false
            val download = record.snapshot()
            dispatch { it.onPaused(download) }
        }
    }

    fun resume(id: Int) {
        synchronized(lock) {
            val record = records[id] ?: return
            if (record.status != Status.PAUSED && record.status != Status.ADDED) return
            record.status = Status.QUEUED
            val download = record.snapshot()
            dispatch { it.onResumed(download) }
            schedule()
        }
    }

    fun retry(id: Int) {
        synchronized(lock) {
            val record = records[id] ?: return
            if (record.status != Status.FAILED) return
            requeue(record)
        }
    }

    fun updateRequest(id: Int, request: Request) {
        synchronized(lock) {
            val record = records.remove(id) ?: return
            record.worker = null
            record.request = request
            records[request.id] = record
            requeue(record)
        }
    }

    fun remove(id: Int, deleteFile: Boolean) {
        synchronized(lock) {
            val record = records.remove(id) ?: return
            record.worker = null
            if (deleteFile) File(record.request.file).delete()
            record.status = if (deleteFile) Status.DELETED else Status.REMOVED
            val download = record.snapshot()
            dispatch { if (deleteFile) it.onDeleted(download) else it.onRemoved(download) }
        }
    }

    fun setNetworkType(type: NetworkType) {
        synchronized(lock) {
            networkType = type
            schedule()
        }
    }

    private fun requeue(record: Record) {
        record.status = Status.QUEUED
        record.error = Error.NONE
        record.waitingOnNetwork = false
        val download = record.snapshot()
        dispatch { it.onQueued(download, false) }
        schedule()
    }

    /** Starts queued downloads the network type allows; the others wait (running ones go back to the queue). */
    private fun schedule() {
        val allowed = networkType == NetworkType.ALL || onWifi()
        for (record in records.values) {
            if (allowed && record.status == Status.QUEUED) {
                start(record)
            } else if (!allowed && (record.status == Status.DOWNLOADING ||
                        record.status == Status.QUEUED && !record.waitingOnNetwork)) {
                record.status = Status.QUEUED
                record.worker = null
                record.waitingOnNetwork = true
                val download = record.snapshot()
                dispatch { it.onQueued(download, true); it.onWaitingNetwork(download) }
            }
        }
    }

    private fun onWifi(): Boolean {
        defaultOnWifi?.let { return it }
        val manager = context?.getSystemService(ConnectivityManager::class.java) ?: return false
        val network = manager.activeNetwork ?: return false
        return manager.getNetworkCapabilities(network)?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true
    }

    private fun start(record: Record) {
        val token = Any()
        record.worker = token
        record.waitingOnNetwork = false
        record.status = Status.DOWNLOADING
        val request = record.request
        pool.execute { transfer(record, request, token) }
    }

    /** Runs on a pool thread. Every change to the record and every write checks [token] under the lock first. */
    private fun transfer(record: Record, request: Request, token: Any) {
        var connection: HttpURLConnection? = null
        try {
            val file = File(request.file)
            file.parentFile?.mkdirs()
            val have = file.length()
            connection = URL(request.url).openConnection() as HttpURLConnection
            if (have > 0) connection.setRequestProperty("Range", "bytes=$have-")
            val code = connection.responseCode
            if (code == 416 && have > 0) { // the file already holds everything
                finish(record, token, have)
                return
            }
            if (code !in 200..299) throw HttpStatusException(code)
            val append = code == 206
            val length = connection.contentLengthLong
            synchronized(lock) {
                if (record.worker !== token) return
                record.downloaded = if (append) have else 0
                record.total = if (length < 0) -1 else record.downloaded + length
                val download = record.snapshot()
                dispatch { it.onProgress(download, -1, 0) }
            }
            connection.inputStream.use { input ->
                FileOutputStream(file, append).use { output ->
                    val buffer = ByteArray(8192)
                    var markBytes = record.downloaded
                    var markTime = System.nanoTime()
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        synchronized(lock) {
                            if (record.worker !== token) return
                            output.write(buffer, 0, read)
                            record.downloaded += read
                            val now = System.nanoTime()
                            if (now - markTime >= PROGRESS_INTERVAL_NANOS) {
                                val bytesPerSecond = (record.downloaded - markBytes) * 1_000_000_000L / (now - markTime)
                                val eta = if (record.total > 0 && bytesPerSecond > 0)
                                    (record.total - record.downloaded) * 1000 / bytesPerSecond else -1
                                markBytes = record.downloaded
                                markTime = now
                                val download = record.snapshot()
                                dispatch { it.onProgress(download, eta, bytesPerSecond) }
                            }
                        }
                    }
                }
            }
            finish(record, token, null)
        } catch (e: Exception) {
            synchronized(lock) {
                if (record.worker !== token) return
                record.worker = null
                record.status = Status.FAILED
                record.error = if (e is HttpStatusException) Error.REQUEST_NOT_SUCCESSFUL else Error.UNKNOWN_IO_ERROR
                val download = record.snapshot()
                val error = record.error
                dispatch { it.onError(download, error, e) }
            }
        } finally {
            connection?.disconnect()
        }
    }

    private fun finish(record: Record, token: Any, size: Long?) {
        synchronized(lock) {
            if (record.worker !== token) return
            record.worker = null
            if (size != null) record.downloaded = size
            record.total = record.downloaded
            record.status = Status.COMPLETED
            val download = record.snapshot()
            dispatch { it.onCompleted(download) }
        }
    }
}
