/*
 * Shows a list of SitesList entries as rows, each with the entry's drawable icon and title.
 * onCreateViewHolder inflates the video_site row layout, and onBindViewHolder hands the holder the
 * entry at that position, the listener and the current isOurApps value. A tap on a row then
 * reports that entry's url and flag to the listener.
 */
package com.zaltalia.videodownloader.downloader.ui.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.zaltalia.videodownloader.R
import com.zaltalia.videodownloader.downloader.model.SitesList

class VideoWebSitesAdapter(
    var isOurApps: Boolean,
    private val sites: List<SitesList>,
    val videoSitesListener: VideoSitesListener
) :
    RecyclerView.Adapter<VideoWebSitesAdapter.VideoStreamingSiteItem>() {

    interface VideoSitesListener {
        fun onItemClicked(url: String, isOurApps: Boolean)
    }

    class VideoStreamingSiteItem(itemView: View) : RecyclerView.ViewHolder(itemView) {

        lateinit var icon: ImageView
        lateinit var title: TextView

        /**
         * Views are looked up again on each bind, and the click listener replaces whatever a
         * recycled row held before.
         */
        fun bind(site: SitesList, videoSitesListener: VideoSitesListener, isOurApps: Boolean) {
            icon = itemView.findViewById(R.id.videoSiteIcon)
            title = itemView.findViewById(R.id.videoSiteTitle)


            icon.setImageDrawable(itemView.resources.getDrawable(site.drawable))
            title.text = site.title


            // The lambda keeps the site and flag from this bind until the row is bound again.
            itemView.setOnClickListener { videoSitesListener.onItemClicked(site.url, isOurApps) }
        }


    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VideoStreamingSiteItem {
        return VideoStreamingSiteItem(
            LayoutInflater.from(parent.context).inflate(
                R.layout.video_site,
                parent,
                false
            )
        )
    }

    override fun onBindViewHolder(holder: VideoStreamingSiteItem, position: Int) {
        holder.bind(sites[position], videoSitesListener, isOurApps)
    }

    override fun getItemCount(): Int {
        return sites.size
    }
}
