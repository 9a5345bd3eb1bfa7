package com.zaltalia.videodownloader.downloader.ui.browsing

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.webkit.WebView

/**
 * Records where each touch starts, so callers can read the last press position in view
 * coordinates.
 */
class TouchableWebView : WebView, View.OnTouchListener {
    /**
     * Gets the X coordinate where the touch event last occurred relative to
     * the WebView view.
     */
    var clickX = 0f
        private set

    /**
     * Gets the Y coordinate where the touch event last occurred relative to
     * the WebView view.
     */
    var clickY = 0f
        private set

    /**
     * The context must not be null: the !! throws before the WebView is built.
     */
    constructor(context: Context?, attrs: AttributeSet?) : super(context!!, attrs) {
        setOnTouchListener(this)
    }

    override fun onTouch(v: View, event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_DOWN) {
            clickX = event.x
            clickY = event.y
        }
        // Returning false leaves the event unconsumed, so the WebView still scrolls and handles
        // taps normally.
        return false
    }

}
