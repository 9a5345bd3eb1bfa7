/*
 * Renames a downloaded video through a dialog that shows on construction, pre-filled with its
 * current file name. The callback gets the new text together with the original fileName, position
 * and downloadId, so the caller can find the item to change. An empty entry is refused with a
 * toast.
 */
package com.zaltalia.videodownloader.downloader.utils

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.view.Window
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import com.zaltalia.videodownloader.R

class CustomRenameVideoCompletedDialog(
    private val context: Context,
    fileName: String,
    position: Int,
    downloadId: Int,
    customRename:CustomRenameVideoComplete
    ) {

    private var customDialog: Dialog = Dialog(context)
    private lateinit var etRename: EditText

    interface CustomRenameVideoComplete{
        fun onRename( rename:String , fileName:String ,position: Int, downloadId: Int)
    }

    init {
        customDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        customDialog.setContentView(R.layout.custom_rename_dialog)
        etRename = customDialog.findViewById(R.id.etRename)
        val tvCancel = customDialog.findViewById<TextView>(R.id.tvDialogCancel)
        val tvRename = customDialog.findViewById<TextView>(R.id.tvDialogRename)

        etRename.setText(  fileName  )

        tvCancel.setOnClickListener {
            customDialog.dismiss()
        }

        tvRename.setOnClickListener {
            if (etRename.text.toString().isEmpty()) {
                Toast.makeText(context, "Please enter some rename...", Toast.LENGTH_SHORT).show()
            } else {
                Utils.hideSoftKeyboard(context as Activity, etRename.windowToken)
                // fileName is the constructor value, not the edited text, so the callback gets
                // both the old and the new name. The new name is passed untrimmed and may be the
                // same as the old one.
                customRename.onRename( etRename.text.toString(), fileName, position, downloadId)
                customDialog.dismiss()
            }
        }
        customDialog.window!!.setBackgroundDrawableResource(R.drawable.bg_round)

        customDialog.show()
    }
}
