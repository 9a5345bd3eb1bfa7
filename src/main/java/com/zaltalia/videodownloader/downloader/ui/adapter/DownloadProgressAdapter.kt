/*
 * Shows a RecyclerView list of downloads in progress, one row per DownloadData, drawing each Fetch
 * download's file name, progress bar, speed or status text, sizes, time left and a thumbnail. The
 * caller first hands over the whole list with addDownload, then pushes progress through update,
 * which finds the row by download id and either drops it (completed, removed, deleted) or stores
 * the new download, eta and speed and redraws it. ViewHolder.bindItems reads those stored fields
 * back on each redraw. It sends clicks to the DownloadProgressListener as resume, pause, retry or
 * menu calls, chosen by the current status.
 */
package com.zaltalia.videodownloader.downloader.ui.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.drawable.Drawable
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import com.zaltalia.videodownloader.R
import com.zaltalia.videodownloader.downloader.model.DownloadData
import com.zaltalia.videodownloader.downloader.ui.download.DownloadProgressListener
import com.zaltalia.videodownloader.downloader.utils.Utils
import com.zaltalia.videodownloader.downloader.utils.UtilsVd
import com.tonyodev.fetch2.Download
import com.tonyodev.fetch2.Status

import java.io.File

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * The adapter and its caller share one mutable list, and every change to it is followed by the
 * matching notify call so the rows stay in step with the data.
 */
class DownloadProgressAdapter(private val downloadProgressListener: DownloadProgressListener) : RecyclerView.Adapter<DownloadProgressAdapter.ViewHolder>() {
    /**
     * Starts empty, so getItemCount is 0 until addDownload is called.
     */
    private var downloadVideo = ArrayList<DownloadData>()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val inflate: LayoutInflater = LayoutInflater.from(parent.context)
        // attachToRoot is false because RecyclerView attaches the row view itself; passing parent
        // still applies its layout params.
        val cell: View = inflate.inflate(R.layout.download_progress_item_list, parent, false)
        return ViewHolder(cell)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Each bind reads the current entry, so changes made in place by update show up when the
        // row is redrawn.
        val downloadData: DownloadData = downloadVideo[position]
        holder.bindItems(downloadData, downloadProgressListener)
    }

    override fun getItemCount(): Int {
        return downloadVideo.size
    }

    fun addDownload(downloadVideos: List<DownloadData>) {
        // The cast keeps the caller's own list object, and later removals here change that same
        // list. Passing a List that is not an ArrayList throws ClassCastException.
        // notifyDataSetChanged redraws every row.
        downloadVideo = downloadVideos as ArrayList<DownloadData>
        notifyDataSetChanged()
    }

    /**
     * The position must be in range, or removeAt throws IndexOutOfBoundsException.
     * notifyItemRemoved lets later rows slide up one place.
     */
    fun deleteDownload(position: Int) {
        downloadVideo.removeAt(position)
        notifyItemRemoved(position)
    }

    /**
     * Scans the rows in order for the first one whose id matches. For example, with ids [5, 8, 9],
     * an update for id 8 with status DOWNLOADING changes index 1 and redraws it, while COMPLETED
     * leaves [5, 9]. An id that is not in the list is ignored.
     */
    fun update(download: Download, eta: Long, downloadedBytesPerSecond: Long) {
        if (downloadVideo.size > 0) {
            for (k in downloadVideo.indices) {
                val item: DownloadData = downloadVideo[k]
                if (item.id == download.id) {
                    Log.d("TAG", "update: id is match download.status ${download.status} new ")
                    when (download.status) {
                        Status.COMPLETED -> {
                            downloadVideo.removeAt(k)
                            notifyItemRemoved(k)
                        }
                        Status.REMOVED -> {
                            downloadVideo.removeAt(k)
                            notifyItemRemoved(k)
                        }
                        Status.DELETED -> {
                            downloadVideo.removeAt(k)
                            notifyItemRemoved(k)
                        }
                        else -> {
                            Log.d("TAG", "update: status now ")
                            // Changes the shared DownloadData in place rather than replacing it,
                            // so bindItems sees the new download, eta and speed.
                            item.download = download
                            item.eta = eta
                            item.downloadedBytesPerSecond = downloadedBytesPerSecond
                            notifyItemChanged(k)
                        }
                    }
                    // Stops after the first match. This matters after removeAt, because the
                    // indices range was fixed before the removal, and going on would read shifted
                    // or out-of-range positions.
                    break
                }
            }
        }
    }

    /**
     * Gives the same number as getItemCount, for callers outside RecyclerView.
     */
    val downloadCount: Int get() {
        return downloadVideo.size
    }

    /**
     * Keeps references to the row's views. bindItems fills all of them again on every bind.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private lateinit var tvName: TextView
        private lateinit var tvPaused: TextView
        private lateinit var tvVideoMb: TextView
        private lateinit var pbVideo: ProgressBar
        private lateinit var tvTimeRemain: TextView
        private lateinit var ivPause: ImageView
        /**
         * Public, unlike the other views, and is the target the thumbnail is loaded into.
         */
        lateinit var ivVideoProgressImage: ImageView
        private lateinit var ivVideoMenu: ImageView

        /**
         * Views are looked up on every bind, and all click state is reset first. A recycled holder
         * would otherwise keep the previous row's listener, for example for a status that falls
         * into the else branch, which sets no listener.
         */
        @SuppressLint("SetTextI18n")
        fun bindItems(downloadData: DownloadData, downloadProgressListener: DownloadProgressListener) {
            tvName = itemView.findViewById(R.id.tvName)
            tvPaused = itemView.findViewById(R.id.tvPaused)
            tvVideoMb = itemView.findViewById(R.id.tvVideoMb)
            ivPause = itemView.findViewById(R.id.ivPause)
            ivVideoProgressImage = itemView.findViewById(R.id.ivVideoProgressImage)
            ivVideoMenu = itemView.findViewById(R.id.ivVideoMenu)
            pbVideo = itemView.findViewById(R.id.pbVideo)
            tvTimeRemain = itemView.findViewById(R.id.tvTimeRemain)

            ivPause.setOnClickListener(null)
            // Each click handler below disables the button to block repeated taps. Re-enabling it
            // here means it works again after the next rebind, for example the one that update
            // triggers.
            ivPause.isEnabled = true

            // Each row must carry a non-null download; the !! throws NullPointerException
            // otherwise.
            val status: Status = downloadData.download!!.status
            val context: Context = itemView.context
            // Built from the download's file path only to get its name, which is shown in the row
            // and passed to onMenuClick.
            val download: File = File(downloadData.download!!.file)
            tvName.text = download.name
            var progress: Int = downloadData.download!!.progress

            Log.d("TAG", "bindItems: getStatusString(status) ${getStatusString(status)}")

            // A progress of -1 is shown as an empty bar (0) rather than passed to the ProgressBar.
            if (progress == -1) {
                progress = 0
            }

            pbVideo.progress = progress

            when (status) {
                Status.PAUSED -> {
                    tvPaused.setText(R.string.paused)
                    tvTimeRemain.visibility = View.GONE
                    ivPause.setImageResource(R.drawable.ic_download_now)
                    ivPause.setOnClickListener {
                        ivPause.isEnabled = false
                        downloadProgressListener.onResumeDownload(downloadData.download!!.id)
                    }
                }
                // A queued download shows the pause icon and a pause handler, the same as an
                // active one.
                Status.DOWNLOADING, Status.QUEUED -> {
                    ivPause.setImageResource(R.drawable.ic_pause)
                    tvTimeRemain.visibility = View.VISIBLE
                    // With no measured speed the row shows the status word, such as "Waiting in
                    // Queue". Otherwise it shows the speed string followed by the formatted
                    // percent in parentheses.
                    if (downloadData.downloadedBytesPerSecond == 0L) {
                        tvPaused.text = getStatusString(status)
                    } else {
                        tvPaused.text = Utils.getDownloadSpeedString(
                            context, downloadData
                                .downloadedBytesPerSecond
                        ) +
                                " (" +
                                context.getString(R.string.percent_progress, progress) +
                                ")"
                    }
                    ivPause.setOnClickListener {
                        ivPause.isEnabled = false
                        downloadProgressListener.onPauseDownload(downloadData.download!!.id)
                    }
                }
                Status.FAILED -> {
                    tvPaused.setText(R.string.retry)
                    ivPause.setImageResource(R.drawable.ic_download_now)
                    tvTimeRemain.visibility = View.GONE

                    ivPause.setOnClickListener {
                        ivPause.isEnabled = false
                        downloadProgressListener.onRetryDownload(downloadData.download!!.id)
                    }
                }
                // The pause icon is shown, but the click resumes the download, because an added
                // download has not started yet.
                Status.ADDED -> {
                    ivPause.setImageResource(R.drawable.ic_pause)
                    tvTimeRemain.visibility = View.VISIBLE
                    tvPaused.setText(R.string.download)
                    ivPause.setOnClickListener {
                        ivPause.isEnabled = false
                        downloadProgressListener.onResumeDownload(downloadData.download!!.id)
                    }
                }
                else -> {
                    // Any other status shows its own word, not a recycled row's state.
                    tvPaused.text = getStatusString(status)
                    ivPause.setImageResource(R.drawable.ic_download_now)
                    tvTimeRemain.visibility = View.GONE
                }
            }

            // downloaded size and total size
            if (downloadData.download!!.total == -1L) {
                // A total of -1 clears the size text instead of showing a meaningless ratio.
                tvVideoMb.text = ""
            } else {
                // Shows downloaded bytes over total bytes, each turned into readable units by
                // bytesToHuman.
                tvVideoMb.text = UtilsVd.bytesToHuman(downloadData.download!!.downloaded) + "/" + UtilsVd
                    .bytesToHuman(
                        downloadData
                            .download!!.total
                    )
            }

            if (downloadData.eta == -1L) {
                // An eta of -1 clears the time-remaining text.
                tvTimeRemain.text = ""
            } else {
                tvTimeRemain.text = Utils.getETAString(
                    context, downloadData
                        .eta
                )
            }
            if (context != null) {
                // load the thumbnail on the main thread
                CoroutineScope(Dispatchers.Main).launch {
                    try {
                        // Caches both the original and the resized image on disk, and crops to
                        // fill the view.
                        val requestOptions = RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL)
                            .centerCrop().override(0, 120)
                        // The thumbnail is requested from the download's URL; the placeholder
                        // stays until it loads or fails.
                        Glide.with(context)
                            .load(downloadData.download?.url)
                            .apply(requestOptions)
                            .transition(DrawableTransitionOptions.withCrossFade())
                            .placeholder(R.drawable.ic_download)
                            .listener(object : RequestListener<Drawable?> {
                                override fun onLoadFailed(
                                    e: GlideException?,
                                    model: Any?,
                                    target: Target<Drawable?>?,
                                    isFirstResource: Boolean
                                ): Boolean {
                                    Log.e("error", "error")
                                    // Returning false lets Glide carry on with its normal failure
                                    // handling for the target.
                                    return false
                                }

                                override fun onResourceReady(
                                    resource: Drawable?,
                                    model: Any?,
                                    target: Target<Drawable?>?,
                                    dataSource: DataSource?,
                                    isFirstResource: Boolean
                                ): Boolean {
                                    // Returning false lets Glide set the loaded image on
                                    // ivVideoProgressImage itself.
                                    return false
                                }
                            }).into(ivVideoProgressImage)
                    } catch (error: Exception) {
                        // Only catches exceptions thrown while the request is being built; load
                        // failures reach onLoadFailed instead.
                        println("Error loading image: ${error.message}")
                    }
                }
            }
            // bindingAdapterPosition is read at click time, so it gives the row's current position
            // after earlier removals rather than the position at bind.
            ivVideoMenu.setOnClickListener {
                downloadProgressListener.onMenuClick(
                    downloadData.download!!.id, bindingAdapterPosition, download
                        .name
                )
            }
        }

        /**
         * Fixed English words for the five statuses listed; any other status gives "Unknown",
         * which the else branch in bindItems then shows.
         */
        private fun getStatusString(status: Status): String {
            return when (status) {
                Status.DOWNLOADING -> "Downloading"
                Status.PAUSED -> "Paused"
                Status.COMPLETED -> "Done"
                Status.QUEUED -> "Waiting in Queue"
                Status.FAILED -> "Failed"
                else -> "Unknown"
            }
        }
    }
}
