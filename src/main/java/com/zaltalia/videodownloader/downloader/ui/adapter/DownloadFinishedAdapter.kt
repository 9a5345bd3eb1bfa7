/*
 * Shows finished downloads as a RecyclerView list, one row per DownloadData, read from the file on
 * disk at download.file. onBindViewHolder passes each item to ViewHolder.bindItems, which fills in
 * the file name and readable size, loads a thumbnail with Glide and sets up the clicks. Menu taps
 * go back to the owning screen through the DownloadVideoCompletedClick callback. Row taps open the
 * file in a screen chosen by its FileChecker type. The whole list is swapped by updateList or
 * updateData, and each swap redraws every row.
 */
package com.zaltalia.videodownloader.downloader.ui.adapter

import android.content.Intent
import android.graphics.drawable.Drawable
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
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
import com.zaltalia.videodownloader.downloader.ui.ImagePreviewActivity
import com.zaltalia.videodownloader.downloader.ui.PlayerActivity
import com.zaltalia.videodownloader.downloader.utils.FileChecker
import com.zaltalia.videodownloader.downloader.utils.FileType
import com.zaltalia.videodownloader.downloader.utils.UtilsVd

import java.io.File

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class DownloadFinishedAdapter(private val downloadVideoCompletedClick: DownloadVideoCompletedClick) :
    RecyclerView.Adapter<DownloadFinishedAdapter.ViewHolder>() {

    /**
     * Callback to the screen that owns the list; onMenuClick gets the row's adapter position, the
     * item id and the file name.
     */
    interface DownloadVideoCompletedClick {
        fun onMenuClick(position: Int, id: Int, fileName: String)
        fun removeFromList(position: Int)
    }

    /**
     * Kept by reference: the update methods store the caller's list here without copying it, and
     * getItemCount reads its size.
     */
    var videos: ArrayList<DownloadData> = ArrayList()
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val inflatedView: View = LayoutInflater.from(parent.context)
            .inflate(R.layout.downloads_completed_item_list, parent, false)
        // return our ViewHolder
        return ViewHolder(inflatedView)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // position comes from RecyclerView and stays below videos.size, since getItemCount reports
        // that size.
        val video = videos[position]
        // and bind items with new view holder with its views
        holder.bindItems(video, downloadVideoCompletedClick)
    }


    override fun getItemCount(): Int {
        return videos.size
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        internal lateinit var ivVideoCompletedImage: ImageView
        private lateinit var tvVideoCompletedName: TextView
        private lateinit var tvVideoCompletedSize: TextView
        private lateinit var ivVideoCompletedMenu: ImageView
        private lateinit var ivImageVideo: ImageView

        /**
         * The lateinit view fields are looked up again on every bind, so no field may be read
         * before the first bind.
         */
        fun bindItems(video: DownloadData, downloadClick: DownloadVideoCompletedClick) {
            tvVideoCompletedName = itemView.findViewById(R.id.tvVideoCompletedName)
            tvVideoCompletedSize = itemView.findViewById(R.id.tvVideoCompletedSize)
            ivVideoCompletedMenu = itemView.findViewById(R.id.ivVideoCompletedMenu)
            ivVideoCompletedImage = itemView.findViewById(R.id.ivVideoCompletedImage)
            ivImageVideo = itemView.findViewById(R.id.ivImageVideo)
            // Throws if download is null. Name and size come from the file on disk, and
            // File.length() gives 0 when the file is missing.
            val filePath = video.download!!.file
            val file = File(filePath)
            tvVideoCompletedName.text = file.name
            tvVideoCompletedSize.text = UtilsVd.bytesToHuman(file.length())
            ivVideoCompletedMenu.setOnClickListener {
                // bindingAdapterPosition is read when the tap happens, not at bind time, so it
                // follows the row if the list has moved. It is RecyclerView.NO_POSITION (-1) while
                // the row is being removed.
                downloadClick.onMenuClick(bindingAdapterPosition, video.id, file.name)
            }

            val context = itemView.context
            if (context != null) {
                // Starts on the main thread, where Glide must set its target, in a scope not tied
                // to any lifecycle.
                CoroutineScope(Dispatchers.Main).launch {
                    try {
                        val requestListener: RequestListener<Drawable> = object :
                            RequestListener<Drawable> {
                            override fun onLoadFailed(
                                e: GlideException?,
                                model: Any?,
                                target: Target<Drawable>?,
                                isFirstResource: Boolean
                            ): Boolean {
                                Log.e("error", "error")

                                // Returning false lets Glide go on with its default failure
                                // handling on the target.
                                return false
                            }

                            override fun onResourceReady(
                                resource: Drawable?,
                                model: Any?,
                                target: Target<Drawable>?,
                                dataSource: DataSource?,
                                isFirstResource: Boolean
                            ): Boolean {
                                // Returning false lets Glide set the loaded drawable on the image
                                // view itself.
                                return false
                            }
                        }
                        // DiskCacheStrategy.ALL caches both the source data and the transformed
                        // result, so later binds of the same path can reuse them.
                        val requestOptions =
                            RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL)
                                .centerCrop()
                                .override(0, 120)
                        // Loads straight from the path string and shows ic_download until the
                        // image is ready.
                        Glide.with(context)
                            .load(video.download?.file)
                            .apply(requestOptions)
                            .transition(DrawableTransitionOptions.withCrossFade())
                            .placeholder(R.drawable.ic_download)
                            .listener(requestListener)
                            .into(ivVideoCompletedImage)
                    } catch (e: Exception) {
                        // Catches only errors thrown while the request is built. Failures during
                        // the asynchronous load go to onLoadFailed.
                        println("Error loading image: ${e.message}")
                    }
                }
            }

            itemView.setOnClickListener {
                Log.d(" call ed now ", "bindItems: ")
                val filePath = file.absolutePath
                val fileType = FileChecker.isImageOrVideo(filePath)
                Log.d("TAG", "bindItems: fileType $fileType")

                // Audio and video both open PlayerActivity under the "videoPath" extra, images
                // open ImagePreviewActivity under "imagePath", and unknown types go to
                // UtilsVd.openIntentInAnother.
                when (fileType) {
                    FileType.IMAGE -> {
                        val intent =
                            Intent(itemView.context, ImagePreviewActivity::class.java)
                        intent.putExtra("imagePath", file.toString())
                        itemView.context.startActivity(intent)
                    }

                    FileType.VIDEO -> {
                        val intent = Intent(itemView.context, PlayerActivity::class.java)
                        intent.putExtra("videoPath", file.toString())
                        itemView.context.startActivity(intent)
                    }

                    FileType.AUDIO -> {
                        val intent = Intent(itemView.context, PlayerActivity::class.java)
                        intent.putExtra("videoPath", file.toString())
                        itemView.context.startActivity(intent)
                    }


                    FileType.UNKNOWN -> {
                        UtilsVd.openIntentInAnother(file, itemView.context)

                    }
                }


            }
        }
    }

    /**
     * The cast needs the argument to be an ArrayList at runtime, and the stored list is that same
     * object.
     */
    fun updateList(videosUpdated: List<DownloadData?>) {
        videos = videosUpdated as ArrayList<DownloadData>
        notifyDataSetChanged()
    }

    /**
     * Stores the caller's list itself, so later changes the caller makes appear after the next
     * notify.
     */
    fun updateData(newDownloadData: ArrayList<DownloadData>) {
        videos = newDownloadData
        notifyDataSetChanged()
    }

    /**
     * Same count as getItemCount, read from the list currently stored.
     */
    val downloadCount: Int get() = videos.size
}
