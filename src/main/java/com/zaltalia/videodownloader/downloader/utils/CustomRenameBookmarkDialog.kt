/*
 * Edits a bookmark's title and url in a dialog that shows on construction, pre-filled with the
 * current values. Rename checks both fields and hides the keyboard. It then reports the edited
 * text with the unchanged position and dismisses. Cancel discards the edits.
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

class CustomRenameBookmarkDialog(
    private val context: Context,
    title: String?,
    url: String,
    position: Int,
    customRename:CustomRenameBookmark
    ) {

    private var customDialog: Dialog = Dialog(context)
    private lateinit var etBookmarkDesc: EditText
    private lateinit var etBookmarkUrl: EditText

    /**
     * The parameters are nullable, but this dialog only ever passes non-empty strings.
     */
    interface CustomRenameBookmark{
        fun onRename(  title: String?, url: String?, position: Int)
    }

    init {
        customDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        customDialog.setContentView(R.layout.custom_rename_bookmark_dialog)
        etBookmarkDesc = customDialog.findViewById(R.id.etBookmarkDesc)
        etBookmarkUrl = customDialog.findViewById(R.id.etBookmarkUrl)
        val tvCancel = customDialog.findViewById<TextView>(R.id.tvDialogCancel)
        val tvRename = customDialog.findViewById<TextView>(R.id.tvDialogRename)

        // A null title leaves the field empty, which the rename check then rejects until a title is
        // typed.
        etBookmarkDesc.setText( title )
        etBookmarkUrl.setText( url )

        tvCancel.setOnClickListener {
            customDialog.dismiss()
        }

        // The title is checked first, so when both fields are empty only the title message
        // appears. Whitespace-only text passes, because only emptiness is checked.
        tvRename.setOnClickListener {
            if (etBookmarkDesc.text.toString().isEmpty()) {
                Toast.makeText(context, "Please enter bookmark title...", Toast.LENGTH_SHORT).show()
            } else if (etBookmarkUrl.text.toString().isEmpty()){
                Toast.makeText(context, "Please enter url...", Toast.LENGTH_SHORT).show()
            }else {
                // The cast needs the dialog to be built from an Activity context. Any other
                // Context throws ClassCastException here, before the callback runs.
                Utils.hideSoftKeyboard(context as Activity, etBookmarkUrl.windowToken)
                customRename.onRename( etBookmarkDesc.text.toString(), etBookmarkUrl.text.toString(), position)
                customDialog.dismiss()
            }
        }
        customDialog.window!!.setBackgroundDrawableResource(R.drawable.bg_round)

        customDialog.show()
    }
}
