/*
 * Offers copy and dial actions for a phone number in a title-less dialog with a rounded
 * background. Each button forwards the number to its matching callback and then dismisses, so one
 * tap triggers at most one action.
 */
package com.zaltalia.videodownloader.downloader.utils

import android.app.Dialog
import android.content.Context
import android.view.Window
import android.widget.TextView
import com.zaltalia.videodownloader.R

/**
 * The phone number is shown as is and passed unchanged to both callbacks. The dialog
 * shows on construction.
 */
class CustomOpenPhoneDialog(context: Context, phone:String, customOpenPhone: CustomOpenPhone) {

    private var customDialog: Dialog = Dialog(context)

    interface CustomOpenPhone{
        fun openPhoneDialog(phone: String)
        fun copyPhone(phone: String)
    }

    init {
        customDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        customDialog.setContentView(R.layout.custom_phone_dialog)

        val tvPhoneNumber = customDialog.findViewById<TextView>(R.id.tvPhoneNumber)
        val btnCopy = customDialog.findViewById<TextView>(R.id.btnCopy)
        val btnDial = customDialog.findViewById<TextView>(R.id.btnDial)

        tvPhoneNumber.text = phone

        // The callback runs before dismiss, so any work it starts happens while the dialog is
        // still showing.
        btnCopy.setOnClickListener {
            customOpenPhone.copyPhone(phone)
            customDialog.dismiss()
        }

        // Dialing is left entirely to the caller's openPhoneDialog. This dialog does not dial or
        // check the number itself.
        btnDial.setOnClickListener {
            customOpenPhone.openPhoneDialog(phone)
            customDialog.dismiss()
        }

        customDialog.window!!.setBackgroundDrawableResource(R.drawable.bg_round)

        customDialog.show()
    }
}
