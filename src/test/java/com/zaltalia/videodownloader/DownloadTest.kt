/*
 * Robolectric tests that drive downloads end to end against a local MockWebServer. Pages open in a
 * browser window, media URLs are fed to that window's WebViewClient, and downloads start through
 * the activity; the service the activity starts is then run by hand. The server serves bodies that
 * serve() registers per path, slows paths containing "slow", and records Range headers in ranges,
 * which lets pause and resume be checked. Finished files are seen through
 * MediaStoreStandIn.scanned and through the downloads screen's RecyclerViews. setUp must run
 * before any serve() call, because each URL carries the server's port.
 */
package com.zaltalia.videodownloader

import android.Manifest
import android.app.Activity
import android.app.Application
import android.app.Dialog
import android.app.Service
import android.content.ClipboardManager
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Environment
import android.provider.Settings
import android.text.format.Formatter
import android.view.View
import android.view.inputmethod.EditorInfo
import android.webkit.ValueCallback
import android.webkit.WebView
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.zaltalia.videodownloader.downloader.VideDownloadActivity
import com.zaltalia.videodownloader.downloader.database.adblock.AdBlockManager
import com.zaltalia.videodownloader.downloader.ui.ImagePreviewActivity
import com.zaltalia.videodownloader.downloader.ui.PlayerActivity
import com.zaltalia.videodownloader.downloader.ui.browsing.BrowserWindow
import com.zaltalia.videodownloader.downloader.ui.download.DownloadListFragment
import com.zaltalia.videodownloader.downloader.ui.download.ProgressDownloads
import com.zaltalia.videodownloader.downloader.utils.FileChecker
import com.zaltalia.videodownloader.downloader.utils.FileType
import com.zaltalia.videodownloader.downloader.utils.SharedPreferencesDownloadHelper
import com.zaltalia.videodownloader.downloader.utils.Utils
import com.zaltalia.videodownloader.downloader.utils.UtilsVd
import com.zaltalia.videodownloader.downloader.utils.DownloadSingleton
import com.zaltalia.videodownloader.downloader.utils.VDDownloadService
import com.zaltalia.videodownloader.downloader.utils.VDResumeDownloadService
import com.tonyodev.fetch2.AbstractFetchListener
import com.tonyodev.fetch2.Download
import com.tonyodev.fetch2.Request
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWebView

/** Finding and downloading media, long-press dialogs, the downloads screen, permissions and page uploads, and their rules. */
@RunWith(RobolectricTestRunner::class)
class DownloadTest {
    /**
     * JUnit builds a new test instance for each test, so each test gets its own server. setUp
     * starts it and tearDown shuts it down.
     */
    private val server = MockWebServer()
    /** path -> content type and body; "slow" paths are sent at 160 KB/s; a Range request gets the rest (206). */
    private val served = HashMap<String, Pair<String, ByteArray>>()
    /**
     * Each entry is "path header", for example "/j7/slow-movie.mp4 bytes=12345-". The dispatcher
     * appends from the server's threads while the test thread reads, hence a copy-on-write list.
     */
    private val ranges = CopyOnWriteArrayList<String>()
    /**
     * A getter, so the application is looked up on each use rather than captured when the instance
     * is built.
     */
    private val app: Application get() = RuntimeEnvironment.getApplication()
    private val prefs get() = SharedPreferencesDownloadHelper.getInstance(app)

    @Before
    fun setUp() {
        // The dispatcher answers every request from served, so the only URLs that work are the
        // ones serve() registered in this test.
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                // request.path includes any query string, so a URL with a query needs its own
                // entry. Any path that is not registered gets 404.
                val (type, body) = served[request.path] ?: return MockResponse().setResponseCode(404)
                // Only the open-ended form is parsed. "bytes=1000-" becomes "1000-", then "1000",
                // then 1000. A missing header gives 0.
                val from = request.getHeader("Range")?.also { ranges += "${request.path} $it" }
                    ?.removePrefix("bytes=")?.removeSuffix("-")?.toInt() ?: 0
                // from > 0 gives 206 with the tail of the body. For a 3000-byte body and
                // "bytes=1000-", the reply is bytes 1000..2999, 2000 bytes in all. "bytes=0-"
                // gives a full 200.
                return MockResponse().setResponseCode(if (from > 0) 206 else 200).setHeader("Content-Type", type)
                    .setBody(Buffer().write(body, from, body.size - from))
                    .apply { if ("slow" in request.path!!) throttleBody(16 * 1024, 100, TimeUnit.MILLISECONDS) }
            }
        }
        // start() binds the port that serve() and the ad-block URL read, so it must come before
        // both.
        server.start()
        // The ad-block list is fetched from this server. No test here registers "/easylist.txt",
        // so that request gets 404.
        System.setProperty(AdBlockManager.LIST_URL_PROPERTY, "http://127.0.0.1:${server.port}/easylist.txt")
        // MediaStore's authority is "media", so the app's MediaStore calls reach
        // MediaStoreStandIn. The tests' "scanned" checks read from it.
        Robolectric.setupContentProvider(MediaStoreStandIn::class.java, "media")
        // As on a phone, the public Downloads folder lies in external storage (the FileProvider's root).
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(null).toPath())
        // The preferences helper is a process-wide singleton: start from the defaults.
        prefs.saveBoolean(app.getString(R.string.wifiOnlyOn), false)
        // With gallery sync on, each finished download ends in a scan, and most waits below rely
        // on that.
        prefs.saveBoolean(app.getString(R.string.syncGallery), true)
    }

    /**
     * Stops the server after each test, even a failed one, so its threads and port do not leak
     * into the next test.
     */
    @After
    fun tearDown() = server.shutdown()

    /**
     * Registers a body of size bytes whose byte i is i mod 251, and returns the absolute URL.
     * Registering the same path again replaces the earlier body.
     */
    private fun serve(path: String, type: String, size: Int): String {
        served[path] = type to ByteArray(size) { (it % 251).toByte() }
        return "http://127.0.0.1:${server.port}$path"
    }

    /**
     * Types url into the address field and sends the keyboard's search action. It then asserts
     * that the top window's WebView loaded exactly url, so url must already be complete, with its
     * scheme.
     */
    private fun openPage(activity: VideDownloadActivity, url: String): BrowserWindow {
        val web = activity.findViewById<EditText>(R.id.web)!!
        web.setText(url)
        // A null KeyEvent is passed, so the activity must act on the action id alone.
        activity.onEditorAction(web, EditorInfo.IME_ACTION_SEARCH, null)
        idle()
        // The window that loaded the page is returned, and later steps feed resources to its
        // WebView clients.
        return activity.topWindow().also { assertEquals(url, shadowOf(it.page).lastLoadedUrl) }
    }

    /** Runs the service the activity started, as Android would. */
    private fun runStartedService(): Intent {
        // nextStartedService removes the intent from the queue, so each call runs the next service
        // in start order. It fails on !! if nothing was started.
        val intent = shadowOf(app).nextStartedService!!
        @Suppress("UNCHECKED_CAST")
        Robolectric.buildService(Class.forName(intent.component!!.className) as Class<Service>, intent).create().startCommand(0, 1)
        idle()
        return intent
    }

    /**
     * addNewDownloadLink is called with only the link, the name and the image flag set, and
     * chunked is false. Then the service it started is run at once.
     */
    private fun download(activity: VideDownloadActivity, link: String, name: String = "", image: Boolean = false) {
        activity.addNewDownloadLink(null, null, link, name, null, null, false, image, false)
        runStartedService()
    }

    /**
     * Where a download with that name is expected, because the app builds its target paths from
     * the same directory.
     */
    private fun folderFile(name: String) = File(Utils.prepareTargetDirectory(), name)

    /**
     * frames() runs first so the list is laid out. Only rows that are attached as children are
     * returned, not every adapter item.
     */
    private fun rows(rv: RecyclerView): List<View> = frames().let { (0 until rv.childCount).map { rv.getChildAt(it) } }

    private fun View.text(id: Int) = findViewById<TextView>(id)!!.text.toString()

    /**
     * performClick returns true only when a click listener handled the click, so the assert also
     * checks that the view was wired up.
     */
    private fun click(view: View?) {
        assertTrue(view!!.performClick())
        idle()
    }

    /**
     * The newest dialog Robolectric knows of; asserting isShowing catches a dialog that was
     * already dismissed.
     */
    private fun latestDialog(): Dialog = ShadowDialog.getLatestDialog().also { assertTrue(it.isShowing) }

    /**
     * The text of the first item of the primary clip. It fails on !! when nothing was copied.
     */
    private fun clipboardText() = app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text.toString()

    /**
     * Taps the Downloads button and returns the fragment the activity adds under the tag
     * "Download".
     */
    private fun openDownloads(activity: VideDownloadActivity): DownloadListFragment {
        click(activity.findViewById(R.id.rlDownload))
        frames()
        return activity.supportFragmentManager.findFragmentByTag("Download") as DownloadListFragment
    }

    /**
     * Searches every child fragment's view for the list. single() fails if none, or more than one,
     * holds that id.
     */
    private fun DownloadListFragment.list(id: Int): RecyclerView =
        childFragmentManager.fragments.mapNotNull { it.view?.findViewById<RecyclerView>(id) }.single()

    /** Switches to the Finished tab and returns its rows. */
    private fun finishedRows(screen: DownloadListFragment): List<View> {
        // Page 1 of the ViewPager2 is the Finished tab. Page 0 holds the in-progress list.
        screen.requireView().findViewById<ViewPager2>(R.id.viewPager)!!.currentItem = 1
        frames()
        return rows(screen.list(R.id.downloadsCompletedList))
    }

    /**
     * Finds a finished row by its displayed name, or returns null when there is none.
     */
    private fun finishedRow(screen: DownloadListFragment, name: String) =
        finishedRows(screen).firstOrNull { it.text(R.id.tvVideoCompletedName) == name }

    /**
     * Looks in the in-progress list; null means the download is no longer shown as running.
     */
    private fun progressRow(screen: DownloadListFragment, name: String): View? =
        rows(screen.list(R.id.downloadsList)).firstOrNull { it.text(R.id.tvName) == name }

    @Test
    fun mediaOnAPageIsFoundDownloadedAndListedAsFinished() {
        val activity = launchHome().get()
        val window = openPage(activity, serve("/j5/page.html", "text/html", 10))
        val client = shadowOf(window.page).webViewClient
        // intercept is a second way in, beside onLoadResource, for handing the window a media URL.
        window.intercept(serve("/j5/clip.mp4", "video/mp4", 3000))
        client.onLoadResource(window.page, serve("/j5/pic.png", "image/png", 1500))
        // A URL that only looks like media is probed and dropped for its content type.
        client.onLoadResource(window.page, serve("/j5/notes.png.txt", "text/plain", 10))
        // A name that lacks its type's extension gets it, once.
        client.onLoadResource(window.page, serve("/j5/teaser.webm", "video/webm", 2500))
        // The name has no media extension but the response is video/mp4, so it is listed as
        // "videoplayback.php.mp4".
        client.onLoadResource(window.page, serve("/j5/videoplayback.php", "video/mp4", 10))
        // Four found: clip, pic, teaser and videoplayback. notes.png.txt is not counted.
        waitFor("four media found") { window.requireView().text(R.id.videosFoundText) == "4" }

        click(window.requireView().findViewById(R.id.videosFoundHUD))
        val sheet = latestDialog()
        val found = rows(sheet.findViewById(R.id.rvDownloadList)!!)
        // Sizes are formatted with Formatter.formatShortFileSize, as the rows are, so the expected
        // text follows the same locale rules.
        assertEquals(setOf("clip.mp4" to 3000L, "pic.png" to 1500L, "teaser.webm" to 2500L, "videoplayback.php.mp4" to 10L)
            .map { (name, size) -> name to Formatter.formatShortFileSize(app, size) }.toSet(),
            found.map { it.text(R.id.tvFileName) to it.text(R.id.tvVideoSize) }.toSet())
        // Selects only the teaser row, so a single download starts.
        click(found.first { it.text(R.id.tvFileName) == "teaser.webm" }.findViewById(R.id.llItem))
        click(sheet.findViewById(R.id.btDownload))
        // The count drops from 4 to 3, so a media item leaves the found list once it is
        // downloaded.
        assertEquals("3", window.requireView().text(R.id.videosFoundText))
        // The download service is told to write into the download folder under the listed name.
        assertEquals(folderFile("teaser.webm").path, runStartedService().getStringExtra("file"))

        // Gallery sync is on by default: the finished file is scanned.
        waitFor("file written and scanned") { folderFile("teaser.webm").path in MediaStoreStandIn.scanned }
        // The length is read through getDownloadFolder() rather than folderFile, so both helpers
        // must name the same folder; 2500 is the full served size.
        assertEquals(2500L, File(Utils.getDownloadFolder(), "teaser.webm").length())
        assertNotNull(finishedRow(openDownloads(activity), "teaser.webm"))
    }

    @Test
    fun downloadsScreenShowsProgressPausesResumesAndOpensFinishedFiles() {
        val controller = launchHome()
        val activity = controller.get()
        prefs.saveBoolean("not_show_again", true)
        // This action makes the activity open the downloads screen, which is then looked up by its
        // tag.
        controller.newIntent(Intent("OPEN_ACTIVITY_AND_CALL_METHOD"))
        idle()
        frames()
        var screen = activity.supportFragmentManager.findFragmentByTag("Download") as DownloadListFragment
        // The battery-optimisation prompt leads to the system settings.
        click(latestDialog().findViewById(R.id.tvDialogDelete))
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, shadowOf(app).nextStartedActivity.action)

        // Each download() runs its service at once. Only the movie is throttled, so it stays in
        // progress while the other two finish.
        download(activity, serve("/j7/photo.png", "image/png", 2000), image = true)
        download(activity, serve("/j7/song.webm", "video/webm", 900))
        download(activity, serve("/j7/slow-movie.mp4", "video/mp4", 512 * 1024))
        val movie = folderFile("slow-movie.mp4")
        // A value strictly between 0 and 100 shows that live progress reaches the row; at 160 KB/s
        // the 512 KB movie leaves about 3 s for this.
        waitFor("live progress") { progressRow(screen, movie.name)?.findViewById<ProgressBar>(R.id.pbVideo)?.progress in 1..99 }
        click(progressRow(screen, movie.name)!!.findViewById(R.id.ivPause))
        waitFor("paused") { progressRow(screen, movie.name)?.text(R.id.tvPaused) == app.getString(R.string.paused) }
        // The file must not grow while paused. At 160 KB/s, 300 ms of running would add about 48
        // KB.
        val partial = movie.length()
        Thread.sleep(300)
        assertEquals(partial, movie.length())

        // Rebuilt from its saved state, as after a process restore: the screen comes back with its
        // tabs, and the old Progress tab hears no more.
        val oldTab = screen.childFragmentManager.fragments.filterIsInstance<ProgressDownloads>().single()
        val oldRows = oldTab.fileAdapter.itemCount
        controller.recreate()
        frames()
        screen = controller.get().supportFragmentManager.findFragmentByTag("Download") as DownloadListFragment
        // On the rebuilt screen the same button now resumes. That starts VDResumeDownloadService
        // for the same file path, checked next.
        click(progressRow(screen, movie.name)!!.findViewById(R.id.ivPause))
        val resume = runStartedService()
        assertEquals(VDResumeDownloadService::class.java.name to movie.path, resume.component!!.className to resume.getStringExtra("file"))
        // Finished means the row has left the progress list and the file has been scanned.
        waitFor("finished") { progressRow(screen, movie.name) == null && movie.path in MediaStoreStandIn.scanned }
        // The old tab's adapter holds the same row count, so it heard no completion after
        // recreation.
        assertEquals(oldRows, oldTab.fileAdapter.itemCount)
        assertEquals(512 * 1024L, movie.length())
        // The resume asked for a byte range, so the file was completed from where it stopped
        // rather than fetched again.
        assertTrue(ranges.any { it.startsWith("/j7/slow-movie.mp4 bytes=") })

        // Taps a finished row and returns the activity intent that the tap started.
        fun open(name: String): Intent {
            click(finishedRow(screen, name))
            return shadowOf(app).nextStartedActivity
        }
        val player = open(movie.name)
        assertEquals(PlayerActivity::class.java.name to movie.path, player.component!!.className to player.getStringExtra("videoPath"))
        // The image's name gets a prefix of eight digits, an underscore and six digits; the regex
        // picks that one row out.
        val image = finishedRows(screen).map { it.text(R.id.tvVideoCompletedName) }.single { it.matches(Regex("\\d{8}_\\d{6}-photo\\.png")) }
        val preview = open(image)
        assertEquals(ImagePreviewActivity::class.java.name to folderFile(image).path, preview.component!!.className to preview.getStringExtra("imagePath"))
        // A type the app does not open itself goes to another app, which may read the file.
        val other = open("song.webm")
        // A file the app does not open itself leaves as a FileProvider content URI under the
        // "downloads" root, with the folder's space encoded as %20.
        assertEquals(Intent.ACTION_VIEW to "content://com.zaltalia.videodownloader.fileprovider/downloads/Video%20Downloader/song.webm",
            other.action to other.dataString)
        // Masks the flags so that only the read-grant bit is compared.
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, other.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // Both screens are built with the intents the rows produced, so a wrong extra would fail
        // at setup here.
        Robolectric.buildActivity(PlayerActivity::class.java, player).setup()
        Robolectric.buildActivity(ImagePreviewActivity::class.java, preview).setup()
    }

    @Test
    fun downloadServicesStopWhenTheirDownloadsAreDoneAndKeepNoListener() {
        // A sticky restart after the process was killed brings no intent: nothing to do, so it stops.
        for (type in listOf(VDDownloadService::class.java, VDResumeDownloadService::class.java)) {
            // Each service is created fresh and gets a null intent, as after a sticky restart, and
            // must stop itself.
            val restarted = Robolectric.buildService(type).create().get()
            restarted.onStartCommand(null, 0, 1)
            assertTrue(shadowOf(restarted).isStoppedBySelf)
        }
        val controller = Robolectric.buildService(VDDownloadService::class.java).create()
        val service = controller.get()
        // Starts one download in this service; the startId differs per call and every call uses
        // group 7.
        fun start(path: String, size: Int, id: Int) = service.onStartCommand(Intent().putExtra("url", serve(path, "video/mp4", size))
            .putExtra("file", folderFile(path.substringAfterLast('/')).path).putExtra("group", 7), 0, id)
        // 96 KB at 16 KB per 100 ms takes about 0.6 s, while the 100-byte file finishes almost at
        // once.
        start("/svc/slow-long.mp4", 96 * 1024, 1)
        start("/svc/short.mp4", 100, 2)
        waitFor("short.mp4 scanned") { folderFile("short.mp4").path in MediaStoreStandIn.scanned }
        idle()
        // The service is still running after short.mp4 completes because slow-long.mp4 is
        // unfinished.
        assertFalse(shadowOf(service).isStoppedBySelf) // the long one still runs, and is scanned too
        waitFor("all scanned, then stopped") { folderFile("slow-long.mp4").path in MediaStoreStandIn.scanned && shadowOf(service).isStoppedBySelf }
        // Destroying the service must remove the listener it added to the shared Fetch connection.
        controller.destroy()

        // Its listener went with it: a later download is scanned once less (other tests' services stay).
        fun scans(name: String) = MediaStoreStandIn.scanned.count { it == folderFile(name).path }
        val done = CopyOnWriteArrayList<String>()
        val watcher = object : AbstractFetchListener() { override fun onCompleted(download: Download) { done += download.file } }
        // The Fetch connection returned by DownloadSingleton; addListener returns the Fetch
        // itself, so calls can chain.
        val fetch = DownloadSingleton.getConnection(app, false).addListener(watcher)
        fetch.enqueue(listOf(Request(serve("/svc/after.mp4", "video/mp4", 100), folderFile("after.mp4").path)))
        waitFor("after.mp4 finished") { folderFile("after.mp4").path in done }
        // Gives the other listeners time to react to the completion before the counts are
        // compared.
        repeat(10) { idle(); Thread.sleep(20) }
        fetch.removeListener(watcher)
        // short.mp4 was scanned by this service plus any listeners left by other tests, say k+1
        // times. after.mp4 must be scanned k times, one fewer, now that this service is gone.
        assertEquals(scans("short.mp4") - 1, scans("after.mp4"))
    }

    @Test
    fun downloadMenusCopyTheLocationAndDelete() {
        val activity = launchHome().get()
        download(activity, serve("/menu/done.mp4", "video/mp4", 1000))
        // done.mp4 must finish first so it later shows in the Finished tab.
        waitFor("done.mp4 finished") { folderFile("done.mp4").path in MediaStoreStandIn.scanned }
        download(activity, serve("/menu/slow-big.mp4", "video/mp4", 512 * 1024))
        val screen = openDownloads(activity)
        val big = folderFile("slow-big.mp4")
        waitFor("in progress") { progressRow(screen, big.name) != null }
        // Pausing keeps the big file in the progress list while its menus are used.
        click(progressRow(screen, big.name)!!.findViewById(R.id.ivPause))

        click(progressRow(screen, big.name)!!.findViewById(R.id.ivVideoMenu))
        // The location dialog's title holds the full target path, and its copy button puts that
        // path on the clipboard.
        click(latestDialog().findViewById(R.id.tvDownloadLocation))
        val location = latestDialog()
        assertEquals(big.path, location.findViewById<TextView>(R.id.tvTitle)!!.text.toString())
        click(location.findViewById(R.id.tvDialogCopy))
        assertEquals(big.path, clipboardText())

        click(progressRow(screen, big.name)!!.findViewById(R.id.ivVideoMenu))
        click(latestDialog().findViewById(R.id.tvDeleteMedia))
        click(latestDialog().findViewById(R.id.tvDialogDelete))
        // After the delete is confirmed, the row is gone with no wait.
        assertEquals(null, progressRow(screen, big.name))

        // Deleting a finished download deletes its file too.
        click(finishedRow(screen, "done.mp4")!!.findViewById(R.id.ivVideoCompletedMenu))
        click(latestDialog().findViewById(R.id.tvDeleteMedia))
        click(latestDialog().findViewById(R.id.tvDialogDelete))
        // The file's removal is waited for, so it can happen after the dialog closes.
        waitFor("done.mp4 deleted") { !folderFile("done.mp4").exists() }
        assertEquals(null, finishedRow(screen, "done.mp4"))
    }

    @Test
    fun longPressOnLinkImageAndPhoneOffersTheirActions() {
        val activity = launchHome().get()
        val window = openPage(activity, serve("/j6/page.html", "text/html", 10))
        // Sets the WebView's hit-test result and calls its long-click listener directly, then
        // returns the dialog that appears.
        fun longPress(type: Int, extra: String): Dialog {
            shadowOf(window.page).setHitTestResult(ShadowWebView.createHitTestResult(type, extra))
            // The platform WebView hands a long press to the view's long-click listener.
            val info = View::class.java.getDeclaredMethod("getListenerInfo").apply { isAccessible = true }.invoke(window.page)
            val listener = info.javaClass.getDeclaredField("mOnLongClickListener").apply { isAccessible = true }.get(info)
            // true means the long press was consumed.
            assertTrue((listener as View.OnLongClickListener).onLongClick(window.page))
            idle()
            return latestDialog()
        }
        val link = "http://example.test/next/page"
        val dialog = longPress(WebView.HitTestResult.SRC_ANCHOR_TYPE, link)
        // A link gets no image-download entry.
        assertEquals(View.GONE, dialog.findViewById<View>(R.id.tvDownloadImage)!!.visibility)
        click(dialog.findViewById(R.id.tvOpenNewTab))
        // Opening a link in a new tab adds a second window, which becomes the top window and loads
        // the link.
        assertEquals(2, activity.windows.size)
        assertEquals(link, shadowOf(activity.topWindow().page).lastLoadedUrl)
        click(longPress(WebView.HitTestResult.SRC_ANCHOR_TYPE, link).findViewById(R.id.tvShareLink))
        val share = shadowOf(app).nextStartedActivity
        // The started activity wraps the share, and the link is the EXTRA_TEXT of the inner
        // intent.
        assertEquals(link, share.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.getStringExtra(Intent.EXTRA_TEXT))
        click(longPress(WebView.HitTestResult.SRC_ANCHOR_TYPE, link).findViewById(R.id.tvCopyLink))
        assertEquals(link, clipboardText())

        // The image download is read from the queue but its service is not run, so nothing is
        // fetched from example.test.
        click(longPress(WebView.HitTestResult.IMAGE_TYPE, "http://example.test/img/cat.png").findViewById(R.id.tvDownloadImage))
        val started = shadowOf(app).nextStartedService
        assertEquals("http://example.test/img/cat.png", started.getStringExtra("url"))
        // The target name is the image's name with a digit prefix, as for photo.png in the
        // downloads test.
        assertTrue(started.getStringExtra("file")!!.matches(Regex(".*/\\d{8}_\\d{6}-cat\\.png")))

        val phone = longPress(WebView.HitTestResult.PHONE_TYPE, "5550100")
        assertEquals("5550100", phone.findViewById<TextView>(R.id.tvPhoneNumber)!!.text.toString())
        click(phone.findViewById(R.id.btnDial))
        val dial = shadowOf(app).nextStartedActivity
        // Dialing opens the dialer with a tel: URI and does not place a call.
        assertEquals(Intent.ACTION_DIAL to Uri.parse("tel:5550100"), dial.action to dial.data)
        click(longPress(WebView.HitTestResult.PHONE_TYPE, "5550100").findViewById(R.id.btnCopy))
        assertEquals("5550100", clipboardText())
    }

    @Test
    fun permissionDenialsLeadToTheSettings() {
        val controller = launchHome()
        val activity = controller.get()
        // Storage: SDK 35 needs no storage permission, so the caller goes on at once.
        var granted = false
        // The callback gets back the two flags passed in, true and false, so granted proves it ran
        // before the call returned.
        activity.checkPermissions({ image, single -> granted = image && !single }, true, false)
        assertTrue(granted)
        // A denial with the rationale off offers the settings dialog, whose button opens the app's settings.
        val read = arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE)
        // Request code 100 is what the activity handles as a storage request.
        activity.onRequestPermissionsResult(100, read, intArrayOf(PackageManager.PERMISSION_DENIED))
        click(latestDialog().findViewById(R.id.btnSetting))
        val settings = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS to Uri.parse("package:${app.packageName}"), settings.action to settings.data)
        // Back from the settings the permission is checked again: granted, so no denial message.
        controller.pause().resume()
        idle()
        assertEquals(null, ShadowToast.getTextOfLatestToast())
        // With the rationale on, a denial only tells the user.
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(read[0], true)
        activity.onRequestPermissionsResult(100, read, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals(app.getString(R.string.permission_denied), ShadowToast.getTextOfLatestToast())

        // Notifications: asked once per activity; a denial offers the app's notification settings.
        activity.askNotificationPermission()
        val asked = shadowOf(activity).lastRequestedPermission
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, asked.requestedPermissions.single())
        activity.askNotificationPermission()
        // The same request object means the second call asked nothing new.
        assertTrue(asked === shadowOf(activity).lastRequestedPermission)
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        idle()
        // The notification dialog's confirm button also uses tvDialogDelete.
        click(latestDialog().findViewById(R.id.tvDialogDelete))
        val notifications = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS to app.packageName,
            notifications.action to notifications.getStringExtra(Settings.EXTRA_APP_PACKAGE))
    }

    @Test
    fun aPagesFileChooserResultReachesThePage() {
        val activity = launchHome().get()
        val window = openPage(activity, serve("/j16/form.html", "text/html", 10))
        val received = ArrayList<List<Uri>?>()
        val callback = ValueCallback<Array<Uri>> { received += it?.toList() }
        val chrome = shadowOf(window.page).webChromeClient
        // true tells the WebView that the app will answer through the callback.
        assertTrue(chrome.onShowFileChooser(window.page, callback, null))
        val chooser = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_GET_CONTENT, chooser.action)
        val picked = Uri.parse("content://media/external/images/1")
        // receiveResult hands the result to the activity, which must pass the chosen URI to the
        // callback.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, Intent().setData(picked))
        // A cancelled chooser tells the page that nothing was chosen.
        chrome.onShowFileChooser(window.page, callback, null)
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        // One list holding the picked URI for the first request, then null for the cancelled one.
        assertEquals(listOf(listOf(picked), null), received)
    }

    @Test
    fun fileNameRulesOfTheActivity() {
        val activity = launchHome().get()
        // Reads the "file" extra of the service just started, or null when none was started.
        // nextStartedService removes it, so each call sees only its own.
        fun fileFor(link: String, name: String, image: Boolean, chunked: Boolean = false): String? {
            activity.addNewDownloadLink(null, null, link, name, null, null, chunked, image, false)
            return shadowOf(app).nextStartedService?.getStringExtra("file")
        }
        val dir = Utils.prepareTargetDirectory().path
        assertEquals("$dir/given.mp4", fileFor("http://h.test/a/clip.mp4", "given.mp4", false))
        // A blank name falls back to the last segment of the link.
        assertEquals("$dir/clip.mp4", fileFor("http://h.test/a/clip.mp4", "  ", false))
        assertTrue(fileFor("http://h.test/a/pic.webp", "", true)!!.matches(Regex("$dir/\\d{8}_\\d{6}-pic\\.webp")))
        // An image link with no extension gets a name, digits and ".jpg", so the digits come after
        // the name here.
        assertTrue(fileFor("http://h.test/a/cat", "", true)!!.matches(Regex("$dir/cat-\\d{8}_\\d{6}\\.jpg")))
        // Separators and dot segments in a link or a name stay out of the path.
        assertEquals("$dir/evil.mp4", fileFor("http://h.test/a/..%2F..%2Fevil.mp4", "", false))
        assertEquals("$dir/up.mp4", fileFor("http://h.test/a/clip.mp4", "../../up.mp4", false))
        // A chunked (playlist) link starts no download.
        assertEquals(null, fileFor("http://h.test/a/list.m3u8", "", false, chunked = true))
    }

    @Test
    fun fileNameHelpers() {
        // Matching ignores case. A trailing dot, a dot only in a folder name, or a query after the
        // extension all give UNKNOWN.
        assertEquals(listOf(FileType.VIDEO, FileType.IMAGE, FileType.AUDIO, FileType.UNKNOWN, FileType.UNKNOWN, FileType.UNKNOWN),
            listOf("/d/clip.MP4", "pic.webp", "song.mp3", "file.", "/a.b/noext", "x.mp4?t=1").map { FileChecker.isImageOrVideo(it) })
        // The extension keeps its case, and is empty when the last segment has no dot or ends with
        // one.
        assertEquals(listOf("MP4", "", ""), listOf("/a/movie.MP4", "/a/b.c/d", "clip.").map { UtilsVd.getFileExtension(it) })
        // Only the last extension is removed, so "video.final.mp4" keeps "video.final".
        assertEquals(listOf("video.final", "noext"), listOf("/a/b/video.final.mp4", "noext").map { UtilsVd.getFileNameWithoutExtension(it) })
        // Units are powers of 1000 with at most two decimals: 1234567 / 1000000 = 1.234567, shown
        // as "1.23 Mb". Below 1000 the unit is "byte".
        assertEquals(listOf("999 byte", "1.5 Kb", "1.23 Mb", "2 Gb"),
            listOf(999L, 1500L, 1234567L, 2_000_000_000L).map { UtilsVd.bytesToHuman(it) })
        assertEquals(Utils.prepareTargetDirectory().path + "/x.mp4", UtilsVd.getFilePath("x.mp4"))
    }

    @Test
    fun harmlessMistakesOnThePage_noMediaAndEmptyNames() {
        val activity = launchHome().get()
        val window = openPage(activity, serve("/rn/page.html", "text/html", 10))
        click(window.requireView().findViewById(R.id.videosFoundHUD))
        val none = latestDialog()
        // With nothing found, the dialog has no list.
        assertEquals(null, none.findViewById<View>(R.id.rvDownloadList))
        click(none.findViewById(R.id.btClose))
        assertFalse(none.isShowing)

        shadowOf(window.page).webViewClient.onLoadResource(window.page, serve("/rn/trip.mp4", "video/mp4", 100))
        waitFor("video found") { window.requireView().text(R.id.videosFoundText) == "1" }
        click(window.requireView().findViewById(R.id.videosFoundHUD))
        val sheet = latestDialog()
        click(rows(sheet.findViewById(R.id.rvDownloadList)!!)[0].findViewById(R.id.llItem))
        click(sheet.findViewById(R.id.btnRename))
        val rename = latestDialog()
        val field = rename.findViewById<EditText>(R.id.etRename)!!
        // The rename field starts with the name minus its extension.
        assertEquals("trip", field.text.toString())
        field.setText("")
        click(rename.findViewById(R.id.tvDialogRename))
        // An empty name is refused with a toast and the dialog stays open.
        assertEquals(app.getString(R.string.please_enter_rename), ShadowToast.getTextOfLatestToast())
        assertTrue(rename.isShowing)
        field.setText("holiday")
        click(rename.findViewById(R.id.tvDialogRename))
        // The extension is added back to the new name.
        assertEquals("holiday.mp4", rows(sheet.findViewById(R.id.rvDownloadList)!!)[0].text(R.id.tvFileName))

    }
}
