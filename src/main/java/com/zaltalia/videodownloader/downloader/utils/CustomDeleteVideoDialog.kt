/*
 * Shows a confirmation dialog as soon as it is constructed. Only a tap on delete hands the title,
 * position and download id back to the caller's callback, unchanged. Cancel just dismisses, so
 * nothing is reported.
 */
package com.zaltalia.videodownloader.downloader.utils

import android.app.Dialog
import android.content.Context
import android.view.Window
import android.widget.TextView
import com.zaltalia.videodownloader.R

class CustomDeleteVideoDialog(context: Context, title:String, position: Int, downloadId:Int, customDelete: CustomDeleteVideo) {

    private var customDialog: Dialog = Dialog(context)
    private lateinit var tvDeleteTitle : TextView

    interface CustomDeleteVideo{
        fun onDelete(title:String , position: Int, downloadId: Int)
    }

    init {
        customDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        customDialog.setContentView(R.layout.custom_delete_dialog)
        tvDeleteTitle = customDialog.findViewById(R.id.tvDeleteTitle)
        val tvCancel = customDialog.findViewById<TextView>(R.id.tvDialogCancel)
        val tvDelete = customDialog.findViewById<TextView>(R.id.tvDialogDelete)

        tvDeleteTitle.text = "Are you sure you want to delete $title"

        tvCancel.setOnClickListener {
            customDialog.dismiss()
        }

        // The dialog is dismissed before the callback runs, so any work the callback does happens
        // after the dialog starts closing.
        tvDelete.setOnClickListener {
            customDialog.dismiss()
            customDelete.onDelete(title , position, downloadId)
        }

        customDialog.window!!.setBackgroundDrawableResource(R.drawable.bg_round)

        customDialog.show()
    }

}
