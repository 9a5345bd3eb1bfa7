/*
 * Asks for a single new name in a dialog that shows on construction, pre-filled with the hint
 * text. Rename rejects empty input with a toast. Otherwise it hides the keyboard, passes the typed
 * text to the callback and dismisses.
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

class CustomRenameDialog(private val context: Context, hint:String?, customRename:CustomRename) {

    private var customDialog: Dialog = Dialog(context)
    private lateinit var etRename: EditText

    interface CustomRename{
        fun onRename( renameMessage: String)
    }

    init {
        customDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        customDialog.setContentView(R.layout.custom_rename_dialog)
        etRename = customDialog.findViewById(R.id.etRename)
        val tvCancel = customDialog.findViewById<TextView>(R.id.tvDialogCancel)
        val tvRename = customDialog.findViewById<TextView>(R.id.tvDialogRename)

        // hint is set as editable text, not as a placeholder, so the user starts from it. A null
        // hint leaves the field empty.
        etRename.setText(hint)

        tvCancel.setOnClickListener {
            customDialog.dismiss()
        }

        tvRename.setOnClickListener {
            if (etRename.text.toString().isEmpty()) {
                Toast.makeText(
                    context,
                    R.string.please_enter_rename,
                    Toast.LENGTH_SHORT
                ).show()
            } else {
                // This needs an Activity context, or the cast throws before onRename is called.
                Utils.hideSoftKeyboard(context as Activity, etRename.windowToken)
                customRename.onRename( etRename.text.toString())
                customDialog.dismiss()
            }
        }

        customDialog.window!!.setBackgroundDrawableResource(R.drawable.bg_round)

        customDialog.show()
    }
}
