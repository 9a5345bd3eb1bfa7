/*
 * Shows the unfinished downloads of one Fetch group in a RecyclerView and keeps each row current
 * from Fetch events. The fetch instance and the OnCompletedRefresh receiver must be set before the
 * view is created. onCreateView then registers fetchListener and loads the group in a coroutine,
 * sorting it newest first and dropping completed entries. Row actions from the adapter go straight
 * to Fetch. The bottom-sheet menu offers deletion through CustomDeleteVideoDialog or a dialog
 * showing the file's path, and deletions and completions write the adapter's count into
 * Utils.DownloadCount.
 */
package com.zaltalia.videodownloader.downloader.ui.download

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zaltalia.videodownloader.R
import com.zaltalia.videodownloader.downloader.model.DownloadData
import com.zaltalia.videodownloader.downloader.ui.adapter.DownloadProgressAdapter
import com.zaltalia.videodownloader.downloader.utils.CustomDeleteVideoDialog
import com.zaltalia.videodownloader.downloader.utils.Utils
import com.zaltalia.videodownloader.downloader.utils.UtilsVd
import com.zaltalia.videodownloader.downloader.utils.VDResumeDownloadService
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.tonyodev.fetch2.AbstractFetchListener
import com.tonyodev.fetch2.Download
import com.tonyodev.fetch2.Error
import com.tonyodev.fetch2.Fetch
import com.tonyodev.fetch2.FetchListener
import com.tonyodev.fetch2core.Func
import java.util.Collections
import kotlin.coroutines.resume
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

class ProgressDownloads() :
    Fragment(), DownloadProgressListener, CustomDeleteVideoDialog.CustomDeleteVideo {
    // The system re-creates the fragment with the empty constructor; DownloadListFragment then
    // hands these on.
    lateinit var fetch: Fetch
    lateinit var onCompletedRefresh: OnCompletedRefresh

    /**
     * Both lateinit fields are read in onCreateView, onDestroyView and the listener, so reading
     * either before it is set throws UninitializedPropertyAccessException.
     */
    constructor(fetch: Fetch, onCompletedRefresh: OnCompletedRefresh) : this() {
        this.fetch = fetch
        this.onCompletedRefresh = onCompletedRefresh
    }

    companion object {
        const val FETCH_NAMESPACE = "DownloadListActivity"


        /**
         * Passed to the adapter whenever an event carries no ETA; real ETAs come only from
         * onProgress.
         */
        private const val UNKNOWN_REMAINING_TIME: Long = -1
        private const val UNKNOWN_DOWNLOADED_BYTES_PER_SECOND: Long = 0
        /**
         * Only downloads in this group are loaded by getDownloadsInBackground.
         */
        private const val GROUP_ID = -1246295935
    }
    /**
     * Created anew in initViews on every onCreateView, so a rebuilt view starts with an empty
     * adapter.
     */
    lateinit var fileAdapter: DownloadProgressAdapter
    private lateinit var progressDownloads: RecyclerView
    lateinit var tvErrorMessage: TextView
    private lateinit var progressBarInProgress: ProgressBar
    var list = ArrayList<Download>()
    /**
     * Holds the last list loaded by initGetDownloads.
     */
    private var downloadData = ArrayList<DownloadData>()

    /**
     * Every callback forwards the Download to the adapter. Each one except onProgress passes -1
     * for the ETA and 0 bytes per second.
     */
    private val fetchListener: FetchListener = object : AbstractFetchListener() {
        override fun onAdded(download: Download) {
            val list = ArrayList<DownloadData>()
            // Wraps the single new download in a one-item list, because addDownload takes a list,
            // as it does for the initial load.
            list.add(DownloadData(download.id, download, 0, UNKNOWN_DOWNLOADED_BYTES_PER_SECOND))
            fileAdapter.addDownload(list)
        }

        override fun onQueued(download: Download, waitingOnNetwork: Boolean) {
            fileAdapter.update(download, UNKNOWN_REMAINING_TIME, UNKNOWN_DOWNLOADED_BYTES_PER_SECOND)
        }

        override fun onProgress(download: Download, etaInMilliSeconds: Long, downloadedBytesPerSecond: Long) {
            fileAdapter.update(download, etaInMilliSeconds, downloadedBytesPerSecond)
        }

        override fun onPaused(download: Download) {
            fileAdapter.update(download, UNKNOWN_REMAINING_TIME, UNKNOWN_DOWNLOADED_BYTES_PER_SECOND)
        }

        override fun onResumed(download: Download) {
            fileAdapter.update(download, UNKNOWN_REMAINING_TIME, UNKNOWN_DOWNLOADED_BYTES_PER_SECOND)
            // Forwards the file path, URL, group and request id so that the receiver can act on
            // the resumed download.
            onCompletedRefresh.onResumeDownload(download.file,download.url,download.group,download.request.id)
            Log.d("TAG", "onResumed: download ${download.id}")
            Log.d("TAG", "onResumed: download file ${download.request.id}")
        }

        override fun onCompleted(download: Download) {
            fileAdapter.update(download, UNKNOWN_REMAINING_TIME, UNKNOWN_DOWNLOADED_BYTES_PER_SECOND)

            // A count of 0 shows the empty message, any other value hides it.
            if (  fileAdapter.downloadCount ==0) {
              checkIfAllDownloadedCompleted(true)
            }else{
                checkIfAllDownloadedCompleted(false)

            }
            // Publishes the count after the completed download has gone through the adapter's
            // update.
            Utils.DownloadCount = fileAdapter.downloadCount
            onCompletedRefresh.onRefresh()

        }

        override fun onCancelled(download: Download) {
            fileAdapter.update(download, UNKNOWN_REMAINING_TIME, UNKNOWN_DOWNLOADED_BYTES_PER_SECOND)
        }

        override fun onRemoved(download: Download) {
            fileAdapter.update(download, UNKNOWN_REMAINING_TIME, UNKNOWN_DOWNLOADED_BYTES_PER_SECOND)
        }

        override fun onDeleted(download: Download) {
            fileAdapter.update(download, UNKNOWN_REMAINING_TIME, UNKNOWN_DOWNLOADED_BYTES_PER_SECOND)
        }

        override fun onError(download: Download, error: Error, throwable: Throwable?) {
            // Calls the base handler, then refreshes the row so that it shows the failed state.
            super.onError(download, error, throwable)
            fileAdapter.update(download, UNKNOWN_REMAINING_TIME, UNKNOWN_DOWNLOADED_BYTES_PER_SECOND)

        }

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.downloads_in_progress, container, false)
        initViews(view)
        // initViews must run first, because the listener and the loader both use fileAdapter.
        initGetDownloads(fetch)
        return view
    }

    override fun onDestroyView() {
        // Added again by the next onCreateView.
        fetch.removeListener(fetchListener)
        super.onDestroyView()
    }

    private fun initViews(view: View) {
        progressDownloads = view.findViewById(R.id.downloadsList)
        tvErrorMessage = view.findViewById(R.id.tvErrorMessage)
        progressBarInProgress = view.findViewById(R.id.progressBarInProgress)
        // With no animator, the frequent onProgress updates redraw rows without change animations.
        progressDownloads.itemAnimator = null
        progressDownloads.layoutManager = LinearLayoutManager(activity)
        fileAdapter = DownloadProgressAdapter(this)
        progressDownloads.adapter = fileAdapter
    }

    private fun initGetDownloads(fetch: Fetch) {
        // Registered before the query starts, so events that arrive while the group is loading
        // already reach the adapter.
        fetch.addListener(fetchListener)
        // Tied to the view's lifecycle, so the load is cancelled if the view is destroyed first.
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                downloadData = getDownloadsInBackground(fetch) as ArrayList<DownloadData>
                 fileAdapter.addDownload(downloadData)
                progressBarInProgress.visibility = View.GONE
                // An empty group shows tvErrorMessage, and anything else hides it.
                if (downloadData.isEmpty()) {
                    checkIfAllDownloadedCompleted(true)
                } else {
                    checkIfAllDownloadedCompleted(false)
                }

            } catch (e: Exception) {
                // On failure the progress bar stays visible and the message view keeps its layout
                // state.
                println("Error fetching downloads: ${e.message}")
            }
        }
    }


    /**
     * Pause, resume, remove and retry pass the adapter's download id unchanged to Fetch.
     */
    override fun onPauseDownload(id: Int) {
        fetch.pause(id)
    }

    override fun onResumeDownload(id: Int) {
        fetch.resume(id)
    }

    override fun onRemoveDownload(id: Int) {
        fetch.remove(id)
    }

    override fun onRetryDownload(id: Int) {
        fetch.retry(id)
    }

    override fun onMenuClick(id: Int, position: Int, fileName: String?) {
        // fileName must be non-null here, otherwise the !! throws a NullPointerException.
        showBottomSheetDialog(id, position,fileName!!)
    }

    private fun showBottomSheetDialog(downloadId: Int, position: Int,fileName: String) {
        val dialog = BottomSheetDialog(requireContext(), R.style.BottomSheetStyle)
        dialog.setContentView(R.layout.bottom_sheet_video_completed_menu)

        val tvEditNameMedia: TextView = dialog.findViewById(R.id.tvEditNameMedia)!!
        val tvDeleteMedia: TextView = dialog.findViewById(R.id.tvDeleteMedia)!!
        val tvShareMedia: TextView = dialog.findViewById(R.id.tvShareMedia)!!
        val vwRename: View = dialog.findViewById(R.id.vwRename)!!
        val tvDownloadLocation: View = dialog.findViewById(R.id.tvDownloadLocation)!!
        // The menu layout is shared, so rename, share and the rename divider are hidden and only
        // delete and location remain.
        tvEditNameMedia.visibility = View.GONE
        tvShareMedia.visibility = View.GONE
        vwRename.visibility = View.GONE
        tvDeleteMedia.setOnClickListener{
            dialog.dismiss()
            // Hands this fragment in as the CustomDeleteVideo listener, together with the row
            // position and download id.
            CustomDeleteVideoDialog(requireContext(), fileName, position,downloadId,this@ProgressDownloads)
        }
        tvDownloadLocation.setOnClickListener {
            dialog.dismiss()
            val dialogLocation = Dialog(requireContext())
            dialogLocation.requestWindowFeature(Window.FEATURE_NO_TITLE)
            dialogLocation.setContentView(R.layout.custom_download_location_dialog)

            val tvTitle: TextView = dialogLocation.findViewById(R.id.tvTitle)
            val tvDialogCopy: TextView = dialogLocation.findViewById(R.id.tvDialogCopy)
            val tvDialogCancel: TextView = dialogLocation.findViewById(R.id.tvDialogCancel)
            // The path is built from fileName alone, and the same string is both shown and copied.
            val fileLocation = UtilsVd.getFilePath(fileName)
            tvTitle.text = fileLocation
            tvDialogCopy.setOnClickListener {
                dialogLocation.dismiss()
                UtilsVd.copyText(fileLocation, requireContext())
            }
            tvDialogCancel.setOnClickListener {
                dialogLocation.dismiss()
            }

            val window = dialogLocation.window!!
            window.setBackgroundDrawableResource(R.drawable.bg_round)
            dialogLocation.show()
        }
        dialog.show()
    }

    /**
     * Despite its name, this only toggles tvErrorMessage: true shows it and false removes it from
     * the layout.
     */
    fun checkIfAllDownloadedCompleted(isVisible: Boolean) {
        if (isVisible) {
            tvErrorMessage.visibility = View.VISIBLE
        } else {
            tvErrorMessage.visibility = View.GONE
        }
    }

    override fun onDelete(title: String, position: Int, downloadId: Int) {

        // Does nothing when the adapter is already empty, so a stale position cannot be deleted.
        if (fileAdapter.downloadCount!=0) {
            fetch.remove(downloadId)
            // Removes the row by position, so the position must still match downloadId. With three
            // rows, deleting position 1 leaves a count of 2 and the message hidden.
            fileAdapter.deleteDownload(position)
            if (fileAdapter.downloadCount>0){
                tvErrorMessage.visibility = View.GONE
            }else{
                tvErrorMessage.visibility = View.VISIBLE
            }
            Utils.DownloadCount = fileAdapter.downloadCount
        }
    }

    // Loads the group's unfinished downloads, newest first.
    private suspend fun getDownloadsInBackground(fetch: Fetch): List<DownloadData> {
        // Turns Fetch's callback into a suspending result, so the caller resumes with the mapped
        // list.
        return suspendCancellableCoroutine { continuation ->
            fetch.getDownloadsInGroup(GROUP_ID, object : Func<List<Download>> {
                override fun call(downloads: List<Download>) {
                    if (downloads!= null) {
                        val sortedDownloads = ArrayList(downloads)
                        // Sorts by descending creation time: downloads created at 100 and 200 come
                        // out as 200, then 100.
                        Collections.sort(sortedDownloads) { first, second ->
                            second.created.compareTo(first.created)
                        }
                        val filteredDownloads = sortedDownloads.filter {
                            // Compares the status name as text, case-insensitively, so only the
                            // COMPLETED status is excluded.
                            !it.status.toString().equals("COMPLETED", ignoreCase = true) }
                        val downloadData = filteredDownloads.map { download ->
                            DownloadData(download.id, download, 0, 0) }
                        continuation.resume(downloadData)

                    } else {
                        continuation.resume(emptyList())
                    }
                }
            })
        }
    }

    /**
     * Implemented by the host. onRefresh runs after each completion, and onResumeDownload runs on
     * each resume.
     */
    interface OnCompletedRefresh {
        fun onRefresh()
        fun onResumeDownload(file : String,url: String,group:Int,requestId : Int)
    }

    /**
     * Packs the download's details into extras under the keys "url", "file", "group" and
     * "requestId" and starts VDResumeDownloadService with them.
     */
    fun startBackgroundService(context: Context, file: String, url: String, group: Int, requestId: Int) {
        val intent = Intent(context, VDResumeDownloadService::class.java).apply {
            putExtra("url", url)
            putExtra("file", file)
            putExtra("group", group)
            putExtra("requestId", requestId)
        }
        context.startService(intent)
    }

}
