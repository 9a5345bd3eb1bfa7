package com.zaltalia.videodownloader

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import com.zaltalia.videodownloader.downloader.VideDownloadActivity
import com.zaltalia.videodownloader.downloader.ui.browsing.BrowserWindow
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList

/** Runs what the main looper holds. */
fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Runs the main looper's clock on so views, dialogs and lists lay out. */
fun frames() = repeat(3) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)) }

/** Turns the phone between portrait and landscape, as the system tells the activity. */
fun ActivityController<VideDownloadActivity>.rotate() {
    val config = Configuration(get().resources.configuration)
    config.orientation = if (config.orientation == Configuration.ORIENTATION_LANDSCAPE)
        Configuration.ORIENTATION_PORTRAIT else Configuration.ORIENTATION_LANDSCAPE
    config.screenWidthDp = config.screenHeightDp.also { config.screenHeightDp = config.screenWidthDp }
    configurationChange(config)
    frames()
}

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

/** What the window's WebView client answers for a request the page makes, off the main thread as in a WebView. */
fun BrowserWindow.intercept(url: String): WebResourceResponse? =
    shadowOf(page).webViewClient.shouldInterceptRequest(page, object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = false
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    })

/**
 * Stands in for the system media provider that the gallery scan (MediaScannerConnection) goes
 * through: records each path it is asked to scan and adds no row. Register it with
 * Robolectric.setupContentProvider(MediaStoreStandIn::class.java, "media").
 */
class MediaStoreStandIn : ContentProvider() {
    override fun call(method: String, arg: String?, extras: Bundle?) = Bundle().also { scanned += "$arg" }
    override fun onCreate() = true
    override fun query(u: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) = null
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
    companion object { val scanned = CopyOnWriteArrayList<String>() }
}
