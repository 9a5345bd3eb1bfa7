/*
 * Lists open browser windows, each with its page title and favicon, and passes taps back through
 * an OnClickItem. A row tap asks to switch to that window, and the close icon hands over the
 * window itself. The adapter indexes the caller's list directly and sends no change notices of its
 * own, so whoever edits that list must notify the adapter. Click listeners are wired once per
 * holder and look up the row's position only when tapped.
 */
package com.zaltalia.videodownloader.downloader.ui.adapter

import android.app.Activity
import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.zaltalia.videodownloader.R
import com.zaltalia.videodownloader.downloader.ui.browsing.BrowserWindow

class BrowserTabAdapter(
    private val browserTabs: List<BrowserWindow?>?,
    val onClickItem: OnClickItem
) : RecyclerView.Adapter<BrowserTabAdapter.ViewHolder>() {

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * Looked up once, when the holder is created, rather than on every bind.
         */
        var ivPageIcon: ImageView = itemView.findViewById<ImageView>(R.id.ivPageIcon)
        var tvWindowTitle: TextView = itemView.findViewById(R.id.tvWindowTitle)
        private val ivCloseWindow: ImageView = itemView.findViewById(R.id.ivCloseWindow)

        /**
         * A holder is reused for other rows, so binding never touches these listeners;
         * bindingAdapterPosition gives the row the holder shows at the moment of the tap.
         */
        init {
            ivCloseWindow.setOnClickListener {
                // A row that is being removed has no position any more: the tap is ignored.
                if (bindingAdapterPosition == RecyclerView.NO_POSITION) return@setOnClickListener
                onClickItem.onCloseWindow(
                    bindingAdapterPosition,
                    browserTabs!![bindingAdapterPosition]!!
                )
            }
            itemView.setOnClickListener {
                if (bindingAdapterPosition == RecyclerView.NO_POSITION) return@setOnClickListener
                onClickItem.switchWindow(bindingAdapterPosition)
            }
        }
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view =
            LayoutInflater.from(parent.context).inflate(R.layout.browser_tabs_item, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val model = browserTabs?.get(position)
        // A null tab, a null page or an empty title all show the loading text.
        if (model?.page?.title.isNullOrEmpty()) {
            holder.tvWindowTitle.text = holder.ivPageIcon.context.getString(R.string.loading)
        } else {
            holder.tvWindowTitle.text = model?.page?.title
        }
        Log.d("TAG", "onBindViewHolder: model model ")

        // When the check fails the image is left alone, so a recycled row keeps the icon it showed
        // before.
        if (isValidContextForGlide(holder.ivPageIcon.context)) {


            val requestOptions = RequestOptions()
            // The placeholder is shown while the favicon loads, and the image is cropped to fill
            // the icon view.
            requestOptions.centerCrop().placeholder(R.drawable.custom_progress_bar_icon)


            Glide.with(holder.ivPageIcon.context)
                .load(model?.page?.favicon)
                .apply(requestOptions)
                .into(holder.ivPageIcon)
        }
    }

    override fun getItemCount(): Int {
        return browserTabs!!.size
    }

    // Glide must not load into a destroyed or finishing activity
    private fun isValidContextForGlide(context: Context?): Boolean {
        if (context == null) {
            return false
        }
        // Contexts that are not activities, such as the application context, always pass.
        if (context is Activity) {
            if (context.isDestroyed || context.isFinishing) {
                return false
            }
        }
        return true
    }


    interface OnClickItem {

        fun onCloseWindow(position: Int, browserWindow: BrowserWindow)
        fun switchWindow(position: Int)
        fun onOpenNewWindow(position: Int)
    }


}
