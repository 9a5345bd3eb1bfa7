/*
 * Shows a link action dialog on construction. It offers open, share and copy, plus image download
 * only when isImage is true. Each button passes the full, untruncated url to its own callback and
 * then closes the dialog, so at most one action fires per showing.
 */
package com.zaltalia.videodownloader.downloader.utils

import android.app.Dialog
import android.content.Context
import android.view.View
import android.view.Window
import android.widget.TextView
import com.zaltalia.videodownloader.R

class CustomOpenLinkDialog(context: Context, url: String, isImage:Boolean, customOpenLink: CustomOpenLink) {

    private var customDialog: Dialog = Dialog(context)

    interface CustomOpenLink{
        fun openNewLink(url: String)
        fun shareLink(url: String)
        fun copyLink(url: String)
        fun downLoadImage(url: String)
    }

    init {
        customDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        customDialog.setContentView(R.layout.open_new_window)
        val tvUrl = customDialog.findViewById<TextView>(R.id.tvUrl)
        val tvOpenNewTab = customDialog.findViewById<TextView>(R.id.tvOpenNewTab)
        val tvShareLink = customDialog.findViewById<TextView>(R.id.tvShareLink)
        val tvCopyLink = customDialog.findViewById<TextView>(R.id.tvCopyLink)
        val tvDownloadImage = customDialog.findViewById<TextView>(R.id.tvDownloadImage)

        // GONE hides the row and removes its space for non-image links, so downLoadImage can only
        // be reached when isImage is true.
        if (isImage){
            tvDownloadImage.visibility = View.VISIBLE
        }else{
            tvDownloadImage.visibility = View.GONE
        }

        // An empty url leaves tvUrl with its layout text. Longer urls are shortened for display
        // only. A 75-character url shows its first 60 characters plus "...", while one of exactly
        // 60 characters shows in full.
        if (url.isNotEmpty()){
            val newUrl = if (url.length > 60) "${url.substring(0,60)}..." else url
            tvUrl.text = newUrl
        }

        tvOpenNewTab.setOnClickListener {
            customOpenLink.openNewLink(url)
            customDialog.dismiss()
        }

        tvShareLink.setOnClickListener {
            customOpenLink.shareLink(url)
            customDialog.dismiss()
        }

        tvCopyLink.setOnClickListener {
            customOpenLink.copyLink(url)
            customDialog.dismiss()
        }

        tvDownloadImage.setOnClickListener {
            customOpenLink.downLoadImage(url)
            customDialog.dismiss()
        }

        customDialog.window!!.setBackgroundDrawableResource(R.drawable.bg_round)
        customDialog.show()
    }
}
