/*
 * Shows an AlertDialog holding an EditText as soon as a subclass is constructed. The instance is
 * the listener for both buttons. Each press hides the soft keyboard, and only OK passes the typed
 * text to the subclass's onOK. The constructor's context must be an Activity, because onClick
 * casts it to one.
 */
package com.zaltalia.videodownloader.downloader.utils

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.view.ViewGroup
import android.widget.EditText

abstract class RenameDialog protected constructor(
    private val context: Context,
    hint: String?
) :
    DialogInterface.OnClickListener, DialogInterface.OnDismissListener {
    private val text: EditText = EditText(context)
    private val dialog: AlertDialog

    init {
        text.layoutParams =
            ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        text.hint = hint
        dialog = AlertDialog.Builder(context)
            .setView(text)
            .setMessage("Type new name:")
            .setPositiveButton("OK", this)
            .setNegativeButton("CANCEL", this)
            .create()
        dialog.show()
    }

    override fun onClick(dialog: DialogInterface, which: Int) {
        // The cast throws ClassCastException if the dialog was created with a non-Activity
        // context.
        Utils.hideSoftKeyboard(context as Activity, text.windowToken)
        when (which) {
            DialogInterface.BUTTON_POSITIVE -> onOK(text.text.toString())
        }
    }

    abstract fun onOK(newName: String?)

    /**
     * This turns false once either button or dismiss closes the dialog.
     */
    val isActive: Boolean
        get() = dialog.isShowing

    fun dismiss() {
        dialog.dismiss()
    }
}
