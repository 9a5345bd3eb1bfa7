/*
 * Shows the completed downloads of one Fetch group as a list and gives each item a menu to delete
 * it, share it or see where the file is. onCreateView builds the RecyclerView and adapter, then
 * initGetDownloads queries Fetch on the view's lifecycle scope, keeps only completed downloads
 * with the newest first, and hands them to the adapter. Menu clicks from the adapter open a bottom
 * sheet. Its delete entry opens a confirmation dialog that calls back into onDelete, which removes
 * the download from Fetch and from the shared downloadData list. onCompletedRefresh runs the same
 * query again, and the empty-state text is shown or hidden after every successful load.
 */
package com.zaltalia.videodownloader.downloader.ui.download

import android.app.Dialog
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.zaltalia.videodownloader.R
import com.zaltalia.videodownloader.downloader.model.DownloadData
import com.zaltalia.videodownloader.downloader.ui.adapter.DownloadFinishedAdapter
import com.zaltalia.videodownloader.downloader.utils.CustomDeleteVideoDialog
import com.zaltalia.videodownloader.downloader.utils.CustomRenameVideoCompletedDialog
import com.zaltalia.videodownloader.downloader.utils.Utils
import com.zaltalia.videodownloader.downloader.utils.UtilsVd
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.tonyodev.fetch2.Download
import com.tonyodev.fetch2.Fetch
import com.tonyodev.fetch2core.Func

import java.io.File

import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

class FinishedDownloads() : Fragment(),
    DownloadFinishedAdapter.DownloadVideoCompletedClick, CustomDeleteVideoDialog.CustomDeleteVideo,
    CustomRenameVideoCompletedDialog.CustomRenameVideoComplete {
    // The system re-creates the fragment with the empty constructor; DownloadListFragment then
    // hands it on.
    lateinit var fetch: Fetch

    /**
     * fetch must be set before onCreateView runs, because it is read there.
     */
    constructor(fetch: Fetch) : this() {
        this.fetch = fetch
    }

    private lateinit var downloadsCompletedList: RecyclerView
    private lateinit var downloadFinished: DownloadFinishedAdapter
    lateinit var tvErrorMessage: TextView
    private val GROUP_ID = -1246295935
    var list = ArrayList<Download>()
    /**
     * Holds the rows last given to the adapter. onDelete removes from it by adapter position, so
     * its order must match what the adapter shows.
     */
    private var downloadData = ArrayList<DownloadData>()

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.downloads_completed, container, false)
        downloadsCompletedList = view.findViewById(R.id.downloadsCompletedList)
        tvErrorMessage = view.findViewById(R.id.tvErrorMessage)
        downloadsCompletedList.layoutManager = LinearLayoutManager(activity)
        downloadFinished = DownloadFinishedAdapter(this)
        downloadsCompletedList.adapter = downloadFinished

        // If fetch was never assigned, the lateinit read throws
        // UninitializedPropertyAccessException here.
        initGetDownloads(fetch)

        return view
    }

    private fun initGetDownloads(fetch: Fetch) {
        // viewLifecycleOwner's scope cancels the query when the view is destroyed. It also runs
        // the adapter and text-view updates on the main thread.
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                // Replaces the whole list instead of merging, so a refresh drops rows that are no
                // longer completed.
                downloadData = getDownloadsInBackground(fetch) as ArrayList<DownloadData>
                downloadFinished.updateList(downloadData)

                if (downloadData.isEmpty()) {
                    checkIfAllDownloadedCompleted(true)
                } else {
                    checkIfAllDownloadedCompleted(false)
                }
            } catch (e: Exception) {
                println("Error fetching downloads: ${e.message}")
            }
        }
    }


    /**
     * Turns Fetch's callback-based group query into a suspend call. The coroutine waits until the
     * Func callback resumes it once, with an empty list when Fetch passes null.
     */
    private suspend fun getDownloadsInBackground(fetch: Fetch): List<DownloadData> =
        suspendCancellableCoroutine { continuation ->
            fetch.getDownloadsInGroup(GROUP_ID, Func { list ->
                val sortedList = list?.toMutableList()?.apply {
                    // Newest first. For example, created values 100, 300, 200 end up as 300, 200,
                    // 100.
                    sortByDescending { it.created }
                } ?: run {
                    continuation.resume(emptyList())
                    // Leaves the callback so the resume below is not reached. A second resume
                    // would throw IllegalStateException.
                    return@Func
                }

                // Compares the status enum's name without regard to case, so only COMPLETED
                // entries pass and every other status is dropped.
                val completedDownload =
                    sortedList.filter { it.status.toString().equals("COMPLETED", ignoreCase = true) }
                val downloadData = completedDownload.map { download ->
                    DownloadData(download.id, download, 0, 0)
                }

                continuation.resume(downloadData)
            })
        }

    override fun onMenuClick(position: Int, id: Int, fileName: String) {
        showBottomSheetDialog(position, id, fileName)
    }


    /**
     * A new sheet is built on every menu click. Each action dismisses it first and then works on
     * fileName.
     */
    private fun showBottomSheetDialog(position: Int, id: Int, fileName: String) {
        val bottomSheetDialog = BottomSheetDialog(requireContext(), R.style.BottomSheetStyle)
        bottomSheetDialog.setContentView(R.layout.bottom_sheet_video_completed_menu)
        val tvRename = bottomSheetDialog.findViewById<TextView>(R.id.tvEditNameMedia)
        val tvDelete = bottomSheetDialog.findViewById<TextView>(R.id.tvDeleteMedia)
        val tvShare = bottomSheetDialog.findViewById<TextView>(R.id.tvShareMedia)
        val tvDownloadLocation = bottomSheetDialog.findViewById<TextView>(R.id.tvDownloadLocation)
        val vwRename = bottomSheetDialog.findViewById<View>(R.id.vwRename)

        // Hide the rename option
        tvRename!!.visibility = View.GONE
        vwRename!!.visibility = View.GONE
        tvDelete!!.setOnClickListener {
            bottomSheetDialog.dismiss()
            // Trigger the delete functionality here
            CustomDeleteVideoDialog(requireContext(), fileName, position, id, this)
        }

        tvShare!!.setOnClickListener {
            bottomSheetDialog.dismiss()
            // Share the file with an external app
            Utils.getDownloadFolder()?.let { folder ->
                val file = File(folder, fileName)
                UtilsVd.shareFile(file, requireContext())
            }
        }

        tvDownloadLocation!!.setOnClickListener {
            bottomSheetDialog.dismiss()
            // Show the current download file location in a dialog or copy to clipboard
            val downloadLocationDialog = Dialog(requireContext())
            downloadLocationDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            downloadLocationDialog.setContentView(R.layout.custom_download_location_dialog)
            val tvTitle = downloadLocationDialog.findViewById<TextView>(R.id.tvTitle)
            val tvCopy = downloadLocationDialog.findViewById<TextView>(R.id.tvDialogCopy)
            val cancel = downloadLocationDialog.findViewById<TextView>(R.id.tvDialogCancel)
            // The same path string is both shown as the title and copied to the clipboard.
            val link = UtilsVd.getFilePath(fileName)
            tvTitle.text = link

            tvCopy.setOnClickListener {
                downloadLocationDialog.dismiss()
                UtilsVd.copyText(link, requireContext())
            }

            cancel.setOnClickListener {
                downloadLocationDialog.dismiss()
            }

            downloadLocationDialog.window!!.setBackgroundDrawableResource(R.drawable.bg_round)
            downloadLocationDialog.show()
        }

        bottomSheetDialog.show()
    }

    override fun onDelete(title: String, position: Int, downloadId: Int) {
        // Does nothing while the adapter reports zero items. Otherwise it deletes the download in
        // Fetch and removes the row locally by position, without querying Fetch again.
        if (downloadFinished.downloadCount != 0) {
            fetch.delete(downloadId)
            downloadData.removeAt(position)
            downloadFinished.updateList(downloadData)
        }
    }

    override fun onRename(rename: String, fileName: String, position: Int, downloadId: Int) {
        // The sheet hides the rename entry, and this callback only logs the values it receives.
        Log.d("TAG", "onRename: data $downloadId  rr $rename")
    }

    /**
     * true means the loaded list is empty, which shows the message.
     */
    private fun checkIfAllDownloadedCompleted(isVisible: Boolean) {
        if (isVisible) {
            tvErrorMessage.visibility = View.VISIBLE
        } else {
            tvErrorMessage.visibility = View.GONE
        }
    }

    fun onCompletedRefresh(isRefresh: Boolean) {
        // isRefresh is ignored, so every call queries Fetch again and rebuilds the list.
        initGetDownloads(fetch)
    }

    override fun removeFromList(position: Int) {
    }
}
