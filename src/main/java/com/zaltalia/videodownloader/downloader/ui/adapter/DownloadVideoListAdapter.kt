/*
 * Keeps a list of found media entries and shows them in a RecyclerView where one row can be
 * selected at a time. The outer class owns videoList and mSelectedItem, and the inner
 * VideoListAdapter reads both when it binds rows. Tapping a row sends that entry to the
 * DownloadVideoListClick, records its position as selected and redraws every row. addItem builds a
 * Video and appends it on the main thread, but only when its link is not already listed. The other
 * mutators change the list and then notify whichever RecyclerView is currently held, which
 * recreateVideoList can swap out while keeping the same entries.
 */
package com.zaltalia.videodownloader.downloader.ui.adapter

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.text.format.Formatter
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.zaltalia.videodownloader.R

class DownloadVideoListAdapter(
    private val activity: Activity,
    private var view: RecyclerView,
    var downloadVideoListClick: DownloadVideoListClick
) {
    /**
     * Mutable record for one entry; addItem sets every field except details and checked, which
     * keep their defaults.
     */
    class Video {
        @JvmField var fileName: String? = null
        @JvmField var size: String? = null
        @JvmField var type: String? = null
        @JvmField var link: String? = null
        @JvmField var name: String? = null
        @JvmField var page: String? = null
        @JvmField var chunked = false
        @JvmField var website: String? = null
        @JvmField var isImage = false
        var details: String? = null
        var checked = false
    }

    /**
     * Shared by each VideoListAdapter instance created here, so attaching a new RecyclerView keeps
     * the entries.
     */
    private val videoList: MutableList<Video> = ArrayList()
    /**
     * Position of the selected row, or -1 for none; bind checks the radio only on the row whose
     * position equals it.
     */
    var mSelectedItem = -1

    /**
     * Inner class so it reads the enclosing videoList, mSelectedItem and activity directly.
     */
    inner class VideoListAdapter : RecyclerView.Adapter<VideoListAdapter.VideoItem>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VideoItem {
            val view: View = LayoutInflater.from(activity).inflate(R.layout.download_list_item, parent, false)
            return VideoItem(view)
        }

        override fun onBindViewHolder(holder: VideoItem, position: Int) {
            holder.bind(videoList[position])
        }

        override fun getItemCount(): Int {
            return videoList.size
        }

        inner class VideoItem(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {
            var rbVideoName: RadioButton = itemView.findViewById(R.id.rbVideoName)
            var tvVideoSize: TextView = itemView.findViewById(R.id.tvVideoSize)
            var tvFileName: TextView = itemView.findViewById(R.id.tvFileName)
            var tvRename: TextView = itemView.findViewById(R.id.tvRename)
            var ivContent: ImageView = itemView.findViewById(R.id.ivContent)
            var llItem: LinearLayout = itemView.findViewById(R.id.llItem)

            /**
             * The row and its children share this one listener; onClick decides what to do from
             * which view was tapped.
             */
            init {
                tvRename.setOnClickListener(this)
                rbVideoName.setOnClickListener(this)
                ivContent.setOnClickListener(this)
                tvVideoSize.setOnClickListener(this)
                tvFileName.setOnClickListener(this)
                llItem.setOnClickListener(this)
            }

            fun bind(video: Video) {
                // size holds a byte count as text; null shows empty text, and text that is not a
                // whole number makes toLong throw.
                video.size?.let {
                    tvVideoSize.text = Formatter.formatShortFileSize(activity, it.toLong())
                } ?: run {
                    tvVideoSize.text = ""
                }
                tvFileName.text = video.fileName
                // Comparing against the current position means a full redraw checks the new
                // selection and clears the previous one.
                rbVideoName.isChecked = bindingAdapterPosition == mSelectedItem

                // The link is loaded as a thumbnail, with the download icon shown until the load
                // finishes.
                Glide.with(ivContent.context)
                    .load(video.link)
                    .fitCenter()
                    .placeholder(R.drawable.ic_download)
                    .into(ivContent)
            }

            override fun onClick(v: View) {
                if (v == rbVideoName || v == ivContent || v == tvVideoSize || v == tvFileName || v == llItem) {
                    // NO_POSITION occurs while the layout is pending; the guard keeps videoList
                    // from being indexed with -1.
                    if (adapterPosition != RecyclerView.NO_POSITION) {
                        Log.d("TAG", "onClick: download selected")
                        downloadVideoListClick.onItemClick(
                            videoList[bindingAdapterPosition],
                            bindingAdapterPosition
                        )
                        // Set after the callback, so the listener still sees the previous
                        // selection; the full redraw unchecks the old row.
                        mSelectedItem = bindingAdapterPosition
                        notifyDataSetChanged()
                    }
                }
            }
        }
    }

    init {
        view.adapter = VideoListAdapter()
        view.layoutManager = LinearLayoutManager(activity)
        view.setHasFixedSize(true)
    }

    /**
     * Replacing the held view sends later notify calls to the new RecyclerView; the list and
     * selection are left as they are.
     */
    fun recreateVideoList(view: RecyclerView) {
        this.view = view
        view.adapter = VideoListAdapter()
        view.layoutManager = LinearLayoutManager(activity)
        view.setHasFixedSize(true)
    }

    fun addItem(
        fileName: String?,
        size: String?,
        type: String?,
        link: String?,
        name: String?,
        page: String?,
        chunked: Boolean,
        website: String?,
        isImage: Boolean
    ) {
        val video = Video()
        video.fileName = fileName
        video.size = size
        video.type = type
        video.link = link
        video.name = name
        video.page = page
        video.chunked = chunked
        video.website = website
        video.isImage = isImage
        // The list is changed and redrawn on the main thread, at once for a caller on it; a caller
        // off the UI thread has it posted there.
        val add = Runnable {
            // Skip videos whose link is already listed
            if (!videoList.stream().anyMatch { item: Video -> item.link == video.link }) {
                videoList.add(video)
                view.adapter!!.notifyDataSetChanged()
            }
        }
        if (Looper.myLooper() == Looper.getMainLooper()) add.run() else Handler(Looper.getMainLooper()).post(add)
    }

    fun getSize(): Int {
        return videoList.size
    }

    /**
     * position must be a valid index; the selection is cleared because the positions after it
     * shift down.
     */
    fun removeItemAfterDownload(position: Int) {
        videoList.removeAt(position)
        mSelectedItem = -1
        view.adapter!!.notifyDataSetChanged()
    }

    fun clearVideoList() {
        videoList.clear()
        view.adapter!!.notifyDataSetChanged()
    }

    /**
     * Redraws only this row; the safe call does nothing when no adapter is attached.
     */
    fun renameVideoName(position: Int, name: String) {
        videoList[position].fileName = name
        view.adapter?.notifyItemChanged(position)
    }

    /**
     * Clearing the selection and redrawing leaves every radio unchecked.
     */
    fun onCloseDeselect() {
        mSelectedItem = -1
        view.adapter!!.notifyDataSetChanged()
    }

    fun closeVideoDetailsFetcher() {}

    interface DownloadVideoListClick {
        fun onItemClick(video: Video, position: Int)
    }
}
