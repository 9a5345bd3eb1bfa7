package com.zaltalia.videodownloader

import android.content.Intent
import android.os.Looper
import com.zaltalia.videodownloader.downloader.VideDownloadActivity
import com.zaltalia.videodownloader.downloader.ui.browsing.BrowserWindow
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Runs what the main looper holds. */
fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Idles the main looper until [done] holds, while background threads (IO, downloads) work. */
fun waitFor(what: String, done: () -> Boolean) {
    repeat(400) {
        idle()
        if (done()) return
        Thread.sleep(25)
    }
    fail("timed out waiting for $what")
}

/** Starts the launcher activity as a launcher does, with the given intent's action and data. */
fun launchHome(intent: Intent = Intent(Intent.ACTION_MAIN)): ActivityController<VideDownloadActivity> {
    val controller = Robolectric.buildActivity(VideDownloadActivity::class.java, intent).setup()
    idle()
    return controller
}

val VideDownloadActivity.windows: List<BrowserWindow> get() = browserManager!!.listOfWindows()!!

fun VideDownloadActivity.topWindow(): BrowserWindow = windows.last()

/** Tells the window's WebView client that [url] finished loading, as the WebView does. */
fun BrowserWindow.finishPage(url: String) {
    shadowOf(page).webViewClient.onPageFinished(page, url)
    idle()
}
