/*
 * One browser tab, built as a fragment around a TouchableWebView. onCreateView wires the page
 * settings, the web clients and the download-list bottom sheet, then loads the "url" argument.
 * PageClient drives the rest: a page start empties the media list, and a page finish records
 * history, stores the final URL back in the arguments and saves the tabs through BrowserManager.
 * Every resource URL goes through findMedia, except requests that shouldInterceptRequest blocks as
 * ads. findMedia probes a matching URL on an IO coroutine, and addMedia adds videos and images to
 * the adapter; the row picked there (selectedPosition and selectedVideo) is what rename and
 * download act on. Long-press opens link, image or phone dialogs, whose callbacks this class
 * implements.
 */
package com.zaltalia.videodownloader.downloader.ui.browsing

import android.app.Dialog
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.webkit.MimeTypeMap
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.zaltalia.videodownloader.R
import com.zaltalia.videodownloader.downloader.VideDownloadActivity
import com.zaltalia.videodownloader.downloader.database.BookmarksSQLite
import com.zaltalia.videodownloader.downloader.database.HistorySQLite
import com.zaltalia.videodownloader.downloader.model.Bookmark
import com.zaltalia.videodownloader.downloader.model.VisitedPage
import com.zaltalia.videodownloader.downloader.ui.VideoDownloadFragment
import com.zaltalia.videodownloader.downloader.ui.adapter.DownloadVideoListAdapter
import com.zaltalia.videodownloader.downloader.utils.CustomOpenLinkDialog
import com.zaltalia.videodownloader.downloader.utils.CustomOpenPhoneDialog
import com.zaltalia.videodownloader.downloader.utils.CustomRenameDialog
import com.zaltalia.videodownloader.downloader.utils.FileChecker
import com.zaltalia.videodownloader.downloader.utils.FileType
import com.zaltalia.videodownloader.downloader.utils.SharedPreferencesDownloadHelper
import com.zaltalia.videodownloader.downloader.utils.UtilsVd
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * One browser tab. The "url" argument is kept equal to the page shown, so saved tabs reopen where
 * the user was. Media the page loads is probed and listed for download.
 */
class BrowserWindow : VideoDownloadFragment(), VideDownloadActivity.OnBackPressedListener,
    DownloadVideoListAdapter.DownloadVideoListClick, CustomOpenLinkDialog.CustomOpenLink,
    CustomOpenPhoneDialog.CustomOpenPhone {

    /**
     * Set in onCreateView; prePage, nextPage and onBackpressed throw if called before the view
     * exists.
     */
    lateinit var page: TouchableWebView
    private lateinit var loadingPageProgress: ProgressBar
    private lateinit var videosFoundText: TextView
    private lateinit var videoList: DownloadVideoListAdapter
    private lateinit var downloadListSheet: BottomSheetDialog
    /**
     * Substrings from resources; a URL containing any of them, ignoring case, is probed as media.
     */
    private lateinit var filters: Array<String>
    private lateinit var sharedPreferencesHelper: SharedPreferencesDownloadHelper
    private lateinit var adBlockKey: String
    private lateinit var historySQLite: HistorySQLite
    /**
     * Taken from the activity; every use goes through ?., so a null manager disables ads checks,
     * saving and tab actions.
     */
    private var browserManager: BrowserManager? = null
    /** URLs probed on the current page; written from the WebView's request threads. */
    private val probedUrls = ConcurrentHashMap.newKeySet<String>()
    /** The row chosen in the list (onItemClick), or -1 and null. */
    private var selectedPosition = -1
    private var selectedVideo: DownloadVideoListAdapter.Video? = null
    private val tags = "BrowserWindow"

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.browser, container, false)
        // videoDownloadActivity comes from VideoDownloadFragment.
        browserManager = videoDownloadActivity.browserManager
        sharedPreferencesHelper = SharedPreferencesDownloadHelper.getInstance(requireActivity())
        adBlockKey = getString(R.string.adBlockON)
        historySQLite = HistorySQLite(requireActivity())
        filters = resources.getStringArray(R.array.videourl_filters)
        loadingPageProgress = view.findViewById(R.id.loadingPageProgress)
        videosFoundText = view.findViewById(R.id.videosFoundText)
        view.findViewById<View>(R.id.videosFoundHUD).setOnClickListener { showFoundVideos() }
        // Must run before updateFoundCount and the first page load, since both use videoList.
        setupDownloadList(inflater)

        page = view.findViewById(R.id.page)
        page.settings.javaScriptEnabled = true
        page.settings.domStorageEnabled = true
        page.webViewClient = PageClient()
        page.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView, newProgress: Int) {
                loadingPageProgress.progress = newProgress
                // The bar hides once progress reaches 100 and shows again on the next load.
                loadingPageProgress.visibility = if (newProgress < 100) View.VISIBLE else View.GONE
            }

            override fun onShowFileChooser(
                webView: WebView?,
                filePathCallback: ValueCallback<Array<Uri>>?,
                fileChooserParams: FileChooserParams?
            ): Boolean {
                // Per the WebChromeClient contract, a true result means the chooser will answer
                // filePathCallback later.
                return videoDownloadActivity.fileChooserManager
                    .openFileChooser(requireActivity(), filePathCallback, fileChooserParams)
            }
        }
        page.setOnLongClickListener { onPageLongClick() }
        updateFoundCount()
        // The "url" argument is required; without it, !! throws here.
        page.loadUrl(requireArguments().getString("url")!!)
        return view
    }

    override fun onDestroyView() {
        // The WebView is released before the fragment view goes away.
        page.destroy()
        super.onDestroyView()
    }

    private inner class PageClient : WebViewClient() {
        override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
            super.onPageStarted(view, url, favicon)
            // A new page starts with an empty media list.
            probedUrls.clear()
            videoList.clearVideoList()
            selectedPosition = -1
            selectedVideo = null
            updateFoundCount()
        }

        override fun onPageFinished(view: WebView, url: String?) {
            super.onPageFinished(view, url)
            // The final URL after redirects replaces the argument, so a saved tab reopens at this
            // page.
            requireArguments().putString("url", url)
            val visitedPage = VisitedPage()
            visitedPage.title = view.title
            visitedPage.link = url
            // Every finished load is recorded, and a revisited link moves to the top of history.
            historySQLite.addPageToHistory(visitedPage)
            videoDownloadActivity.clearSearchTvAfterLoad()
            videoDownloadActivity.preNextEnable(true)
            if (browserManager?.isRecentSet == true) {
                videoDownloadActivity.recentTabProgressBar.visibility = View.GONE
            }
            browserManager?.saveAllTabsAfterUpdate()
        }

        override fun onLoadResource(view: WebView, url: String) {
            super.onLoadResource(view, url)
            // Reported on the main thread; probedUrls stops it from probing a URL that
            // shouldInterceptRequest has already probed.
            findMedia(url)
        }

        // Runs on a WebView worker thread.
        override fun shouldInterceptRequest(
            view: WebView,
            request: WebResourceRequest
        ): WebResourceResponse? {
            val url = request.url.toString()
            // If the preference was never set, the default true keeps ad blocking on.
            if (sharedPreferencesHelper.getBoolean(adBlockKey, true)
                && browserManager?.isUrlAd(url) == true
            ) {
                // An empty text body stands in for the ad, so the page receives nothing from it.
                return WebResourceResponse("text/plain", "utf-8", ByteArrayInputStream(ByteArray(0)))
            }
            // Only requests that were not blocked are probed for media.
            findMedia(url)
            return super.shouldInterceptRequest(view, request)
        }
    }

    /**
     * Probes a URL that matches a media filter, once per page, off the main thread; a video or
     * image is added to the list on the main thread.
     */
    private fun findMedia(url: String) {
        // add returns false for a URL already seen, so each URL is probed at most once per page.
        // The set is concurrent because this runs on both the main and request threads.
        if (filters.none { url.contains(it, true) } || !probedUrls.add(url)) return
        // lifecycleScope belongs to the fragment, so probes still in flight are cancelled when the
        // fragment is destroyed.
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                val connection = URL(url).openConnection() as HttpURLConnection
                // Reading the content type makes the connection send its request; only the headers
                // are used, and the body is never read.
                val type: String? = connection.contentType
                // The length is -1 when the server sends none.
                val length = connection.contentLengthLong
                connection.disconnect()
                // Switched to main because addMedia touches the adapter and views.
                withContext(Dispatchers.Main) { addMedia(url, type, length) }
            } catch (e: IOException) {
                Log.d(tags, "findMedia: $url $e")
            }
        }
    }

    private fun addMedia(url: String, type: String?, length: Long) {
        // The name is the last path segment, or "" when the URL has none.
        var fileName = Uri.parse(url).lastPathSegment ?: ""
        // A type containing "mpegurl", such as application/x-mpegURL for HLS playlists, is flagged
        // chunked and treated as video.
        val chunked = type?.contains("mpegurl", true) == true
        val fileType = when {
            // Without a content type, the file name's extension decides.
            type == null -> FileChecker.isImageOrVideo(fileName)
            type.startsWith("video", true) || chunked -> FileType.VIDEO
            type.startsWith("image", true) -> FileType.IMAGE
            else -> FileChecker.isImageOrVideo(fileName)
        }
        // Anything that is neither video nor image is not listed.
        if (fileType != FileType.VIDEO && fileType != FileType.IMAGE) return
        // A name without a media extension takes the one of its content type, unless it ends with it.
        if (FileChecker.isImageOrVideo(fileName) == FileType.UNKNOWN && type != null) {
            MimeTypeMap.getSingleton().getExtensionFromMimeType(type.substringBefore(';').trim())
                ?.takeUnless { fileName.endsWith(".$it", true) }?.let { fileName = "$fileName.$it" }
        }
        // The page's URL and title are read when the probe returns, which may be after the request
        // was made.
        val pageUrl = page.url
        // The size is passed as text, or null when unknown (0 or -1). The website is the host of
        // the page URL, falling back to the media URL.
        videoList.addItem(
            fileName, if (length > 0) length.toString() else null, type, url, page.title, pageUrl,
            chunked, Uri.parse(pageUrl ?: url).host, fileType == FileType.IMAGE
        )
        updateFoundCount()
    }

    private fun updateFoundCount() {
        videosFoundText.text = videoList.getSize().toString()
    }

    private fun setupDownloadList(inflater: LayoutInflater) {
        // Inflated without a parent because it becomes the sheet's root view.
        val sheetView = inflater.inflate(R.layout.download_list_bottom_sheet, null)
        videoList = DownloadVideoListAdapter(
            requireActivity(), sheetView.findViewById<RecyclerView>(R.id.rvDownloadList), this
        )
        downloadListSheet = BottomSheetDialog(requireActivity(), R.style.BottomSheetStyle)
        downloadListSheet.setContentView(sheetView)
        // Dismissing clears the selection, so a stale row is never renamed or downloaded later.
        downloadListSheet.setOnDismissListener {
            selectedPosition = -1
            selectedVideo = null
            videoList.onCloseDeselect()
        }
        sheetView.findViewById<View>(R.id.btnRename).setOnClickListener { renameSelected() }
        sheetView.findViewById<View>(R.id.btDownload).setOnClickListener { downloadSelected() }
    }

    private fun showFoundVideos() {
        // The sheet opens only when the list has items; otherwise a no-video dialog is shown.
        if (videoList.getSize() > 0) {
            downloadListSheet.show()
        } else {
            val dialog = Dialog(requireActivity())
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            dialog.setContentView(R.layout.custom_no_video_found_dialog)
            dialog.findViewById<View>(R.id.btClose).setOnClickListener { dialog.dismiss() }
            dialog.window!!.setBackgroundDrawableResource(R.drawable.bg_round)
            dialog.show()
        }
    }

    override fun onItemClick(video: DownloadVideoListAdapter.Video, position: Int) {
        // Remembered for renameSelected and downloadSelected.
        selectedPosition = position
        selectedVideo = video
    }

    /**
     * The name is edited without its extension; the extension is kept.
     */
    private fun renameSelected() {
        // With nothing selected, both actions just show a toast.
        if (selectedPosition < 0) {
            Toast.makeText(requireActivity(), R.string.select_the_video_for_download, Toast.LENGTH_SHORT).show()
            return
        }
        // Captured now, because the selection may change before the dialog calls back.
        val position = selectedPosition
        val fileName = selectedVideo!!.fileName ?: ""
        // If this gives "mp4" for "clip.mp4", the user edits "clip" and entering "trip" yields
        // "trip.mp4". An empty extension leaves the typed name as it is.
        val extension = UtilsVd.getFileExtension(fileName)
        CustomRenameDialog(
            requireActivity(), UtilsVd.getFileNameWithoutExtension(fileName),
            object : CustomRenameDialog.CustomRename {
                override fun onRename(renameMessage: String) {
                    videoList.renameVideoName(
                        position, if (extension.isEmpty()) renameMessage else "$renameMessage.$extension"
                    )
                }
            })
    }

    private fun downloadSelected() {
        if (selectedPosition < 0) {
            Toast.makeText(requireActivity(), R.string.select_the_video_for_download, Toast.LENGTH_SHORT).show()
            return
        }
        val position = selectedPosition
        // Captured before the callback, which may run after the selection has changed.
        val video = selectedVideo!!
        // The download is only queued inside the callback given to checkPermissions.
        videoDownloadActivity.checkPermissions({ _, _ ->
            videoDownloadActivity.askNotificationPermission()
            videoDownloadActivity.addNewDownloadLink(
                video.size, video.type, video.link!!, video.fileName ?: "", video.page,
                video.website, video.chunked, video.isImage, false
            )
            // The item is removed from the list; the count refreshes and the sheet closes. The
            // dismiss listener then clears the selection a second time.
            videoList.removeItemAfterDownload(position)
            selectedPosition = -1
            selectedVideo = null
            updateFoundCount()
            downloadListSheet.dismiss()
        }, video.isImage, true)
    }

    private fun onPageLongClick(): Boolean {
        val result = page.hitTestResult
        // Returning false when there is no extra lets the WebView handle the long-press normally.
        val extra = result.extra ?: return false
        when (result.type) {
            // A plain link opens the link dialog in non-image mode; image hits use image mode, and
            // phone numbers get the phone dialog.
            WebView.HitTestResult.SRC_ANCHOR_TYPE ->
                CustomOpenLinkDialog(requireActivity(), extra, false, this)
            WebView.HitTestResult.IMAGE_TYPE, WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE ->
                CustomOpenLinkDialog(requireActivity(), extra, true, this)
            WebView.HitTestResult.PHONE_TYPE ->
                CustomOpenPhoneDialog(requireActivity(), extra, this)
            else -> return false
        }
        return true
    }

    override fun openNewLink(url: String) {
        // Opens the link in a new tab via BrowserManager.
        browserManager?.newWindow(url, false)
    }

    override fun shareLink(url: String) {
        UtilsVd.shareLink(url, requireActivity())
    }

    override fun copyLink(url: String) {
        UtilsVd.copyText(url, requireActivity())
    }

    override fun downLoadImage(url: String) {
        // Queued as an image with type "image", an empty file name, no size and this page's URL.
        videoDownloadActivity.checkPermissions({ _, _ ->
            videoDownloadActivity.askNotificationPermission()
            videoDownloadActivity.addNewDownloadLink(
                null, "image", url, "", page.url, Uri.parse(url).host, false, true, false
            )
        }, true, true)
    }

    override fun openPhoneDialog(phone: String) {
        // ACTION_DIAL only fills in the dialer; it places no call.
        startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$phone")))
    }

    override fun copyPhone(phone: String) {
        UtilsVd.copyText(phone, requireActivity())
    }

    fun prePage() {
        // Does nothing at either end of the history.
        if (page.canGoBack()) page.goBack()
    }

    fun nextPage() {
        if (page.canGoForward()) page.goForward()
    }

    override fun onBackpressed() {
        // Back walks the page history first, and only at its start closes this tab through
        // BrowserManager.
        if (page.canGoBack()) {
            page.goBack()
        } else {
            browserManager?.closeWindow(this)
        }
    }

    fun addBookMark(bookmark: Bookmark?) {
        // The icon stays null when there is no bookmark or no bitmap. PNG is lossless, so the
        // quality value of 100 has no effect.
        var icon: ByteArray? = null
        bookmark?.icon?.let {
            val out = ByteArrayOutputStream()
            it.compress(Bitmap.CompressFormat.PNG, 100, out)
            icon = out.toByteArray()
        }
        // A new helper is created for each call; a null bookmark stores null title and URL.
        BookmarksSQLite(requireActivity()).add(icon, bookmark?.title, bookmark?.url)
        Toast.makeText(requireActivity(), R.string.added, Toast.LENGTH_SHORT).show()
    }
}
