/*
 * Runs the app's main screen: a tabbed browser shell around a BrowserManager fragment, a home grid
 * of site shortcuts, overlay fragments for bookmarks, history, settings and help, and a download
 * badge backed by a Fetch connection. Text typed in the search field goes to WebConnect, while a
 * tapped shortcut or an incoming data URI goes to BrowserManager to open a page. After window
 * changes, saveAllTabs rewrites the stored tab list, and onCreate reads that list off the main
 * thread to reopen each saved URL. Downloads start through VDDownloadService with a target path
 * built by filePath, and the badge count lives in Utils.DownloadCount, which updateDownloadList
 * resets from the group query and each new download raises. A storage-permission callback is
 * parked in permissionGrantedTemp until onRequestPermissionsResult or onResume can run it.
 */
package com.zaltalia.videodownloader.downloader

import android.Manifest
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.webkit.CookieManager
import android.webkit.WebStorage
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import android.widget.PopupMenu
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.zaltalia.videodownloader.R
import com.zaltalia.videodownloader.downloader.database.tabs.TabsManager
import com.zaltalia.videodownloader.downloader.database.tabs.TabsModel
import com.zaltalia.videodownloader.downloader.model.Bookmark
import com.zaltalia.videodownloader.downloader.model.DownloadData
import com.zaltalia.videodownloader.downloader.model.SitesList
import com.zaltalia.videodownloader.downloader.ui.adapter.BrowserTabAdapter
import com.zaltalia.videodownloader.downloader.ui.adapter.VideoWebSitesAdapter
import com.zaltalia.videodownloader.downloader.ui.bookmarks.BookmarksFragment
import com.zaltalia.videodownloader.downloader.ui.browsing.BrowserManager
import com.zaltalia.videodownloader.downloader.ui.browsing.BrowserWindow
import com.zaltalia.videodownloader.downloader.ui.download.DownloadListFragment
import com.zaltalia.videodownloader.downloader.ui.help.DownloadHelpFragment
import com.zaltalia.videodownloader.downloader.ui.history.HistoryFragment
import com.zaltalia.videodownloader.downloader.ui.settings.SettingsFragment
import com.zaltalia.videodownloader.downloader.utils.DownloadSingleton
import com.zaltalia.videodownloader.downloader.utils.FileChooserManager
import com.zaltalia.videodownloader.downloader.utils.RemoteConfigManager
import com.zaltalia.videodownloader.downloader.utils.SharedPreferencesDownloadHelper
import com.zaltalia.videodownloader.downloader.utils.Utils
import com.zaltalia.videodownloader.downloader.utils.UtilsVd
import com.zaltalia.videodownloader.downloader.utils.VDDownloadService
import com.zaltalia.videodownloader.downloader.utils.VDResumeDownloadService
import com.tonyodev.fetch2.Download
import com.tonyodev.fetch2.Fetch
import com.tonyodev.fetch2.NetworkType

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * The activity itself implements the editor, click, tab-adapter, site-adapter, settings and
 * download-list callbacks, so each of those components calls straight back into the methods below.
 */
class VideDownloadActivity : AppCompatActivity(),
    TextView.OnEditorActionListener, View.OnClickListener, BrowserTabAdapter.OnClickItem,
    VideoWebSitesAdapter.VideoSitesListener,
    Utils.ShowSetting, DownloadListFragment.OnFragmentDismiss {
    /**
     * Assigned first in onCreate, before anything reads the search-engine prefix or the wifi-only
     * flag from it.
     */
    private lateinit var sharedPreferencesHelper: SharedPreferencesDownloadHelper
    /**
     * Anchor view for the full-screen tabs popup in showPopupWindowTabs.
     */
    lateinit var layout: RelativeLayout
    private lateinit var searchEditText: EditText
    private lateinit var prev: ImageView
    private lateinit var next: ImageView
    private lateinit var tvDownloadCount: TextView
    private lateinit var tvTabsCount: TextView
    /**
     * Nullable and reached through safe calls almost everywhere; it is the fragment kept under the
     * tag "BM".
     */
    var browserManager: BrowserManager? = null
    private lateinit var bottomNavigationBar: LinearLayout
    private lateinit var rlBack: RelativeLayout
    private lateinit var rlNext: RelativeLayout
    private lateinit var rlHome: RelativeLayout
    private lateinit var rlDownload: RelativeLayout
    private lateinit var rlTabs: RelativeLayout
    private lateinit var videoSites: RecyclerView
    private lateinit var rvOurApps: RecyclerView
    private lateinit var rvHeader: RelativeLayout
    /**
     * A new popup is built on every tabs tap; switchWindow and onCloseWindow dismiss whichever one
     * is current.
     */
    private var popupWindowTabs: PopupWindow? = null
    private val tabsManager = TabsManager()
    /**
     * Written on Dispatchers.IO in openRecentTabs and read back in the nested Main coroutine.
     */
    private var tabsModels: List<TabsModel>? = null
    /**
     * Null until createNavigationBar runs getInProgressDownloads; each non-chunked
     * addNewDownloadLink replaces it with a fresh connection.
     */
    private var fetch: Fetch? = null
    /**
     * After updateDownloadList runs, holds every download in GROUP_ID, newest created first.
     */
    var list: ArrayList<Download> = ArrayList()
    /**
     * Holds the entries of list that are not COMPLETED; its size becomes the badge count.
     */
    private var downloadDataTemp: ArrayList<DownloadData> = ArrayList()
    /**
     * Every download started here is tagged with this group, and only this group is queried for
     * the badge, so the two uses must stay equal.
     */
    private val GROUP_ID = -1246295935
    /**
     * downloadLink and downloadName are set by addNewDownloadLink and read by startNewDownload and
     * filePath; a blank name makes filePath take the name from the URL.
     */
    private var downloadLink: String = ""
    private var downloadName: String = ""
    /**
     * Written by filePath as the target directory path, always ending in "/".
     */
    private var downloadFolder: String? = null
    /**
     * onRequestPermissionsResult handles only results that carry this request code.
     */
    private val PERMISSION_REQUEST_CODE = 100
    /**
     * Made visible when stored tabs are found and reopened at start.
     */
    lateinit var recentTabProgressBar: ProgressBar
    /**
     * checkIsImage and checkIsSingleDownload are the flags saved by checkPermissions, replayed to
     * the callback once access is granted.
     */
    private var checkIsImage: Boolean = false
    private var vwShowMenu: View? = null
    private lateinit var ibMenu: ImageButton
    val fileChooserManager = FileChooserManager()
    private val TAG = "VideoDownloadActivity"
    /**
     * Registered while the activity is being constructed, as registerForActivityResult requires
     * before the activity is started; a denial leads to the dialog that points to the notification
     * settings.
     */
    private val requestPermissionLauncher: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { isGranted: Boolean ->
            if (isGranted) {
                Toast.makeText(this, "Notifications permission granted", Toast.LENGTH_SHORT).show()
            } else {
                showNotificationDialog()
            }
        }
    /**
     * Makes askNotificationPermission act at most once per activity instance.
     */
    private var notificationCalledOnce: Boolean = false
    /**
     * The callback waiting for storage access; onGrantedInsidePermission runs it once access is
     * granted.
     */
    private var permissionGrantedTemp: OnPermissionGranted? = null
    /**
     * Data URI from the start intent, kept until the first onStart opens it and clears it.
     */
    private var appLinkData: Uri? = null
    /**
     * Set for each non-chunked download and read by filePath to decide on image naming.
     */
    private var isImage: Boolean = false
    private var checkIsSingleDownload: Boolean = false
    /**
     * Set by openSetting; the next onResume rechecks storage access and then clears it.
     */
    private var checkIfStoragePermission: Boolean = false

    /**
     * The order matters: the content view must exist before initViews and createNavigationBar look
     * up views, and createNavigationBar opens the Fetch connection that downloadsClicked needs
     * when handleIntent runs.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.home)
        this.sharedPreferencesHelper = SharedPreferencesDownloadHelper.getInstance(this)
        searchEditText = findViewById(R.id.web)
        searchEditText.setOnEditorActionListener(this)

        // A BrowserManager that the system kept or restored under the tag "BM" is taken again;
        // only a fresh start adds a new one.
        browserManager = supportFragmentManager.findFragmentByTag("BM") as BrowserManager?
        var keptManager: Fragment? = null
        if (browserManager != null) {
            browserManager!!.requireActivity()?.supportFragmentManager?.findFragmentByTag("BM")?.let {
                keptManager = it
            }

        }
        if (keptManager == null) {
            browserManager = BrowserManager()
            // commit() schedules the add rather than performing it, so the fragment is not
            // attached yet when the rest of onCreate runs.
            supportFragmentManager.beginTransaction().add(browserManager!!, "BM").commit()
        }
        // Only stored here; onStart opens it after setup has finished.
        appLinkData = intent.data
        initViews()
        createNavigationBar()
        // Loads the saved tabs in the background; the badge and the reopened windows appear later
        // on the main thread.
        openRecentTabs()

        // Has to follow createNavigationBar, because downloadsClicked dereferences fetch with !!.
        handleIntent(intent)

        RemoteConfigManager.fetchRemoteConfigIfNeeded(this)
    }

    /**
     * Binds the home views and fills the two four-column grids. Both adapters report taps to
     * onItemClicked; the first constructor argument is false for the site grid and true for the
     * app grid.
     */
    private fun initViews() {
        layout = findViewById(R.id.drawer)
        ibMenu = findViewById(R.id.ibMenu)
        vwShowMenu = findViewById(R.id.vwShowMenu)
        rvHeader = findViewById(R.id.rvHeader)
        videoSites = findViewById(R.id.homeSites)
        rvOurApps = findViewById(R.id.rvOurApps)
        val sitesAdapter = VideoWebSitesAdapter(false, recommendedLinks(), this)
        videoSites.setAdapter(sitesAdapter)
        videoSites.setLayoutManager(GridLayoutManager(this, 4))
        val ourAppsAdapter = VideoWebSitesAdapter(true, ourAppLinks(), this)
        rvOurApps.adapter = ourAppsAdapter
        rvOurApps.layoutManager = GridLayoutManager(this, 4)
        // The menu is anchored on vwShowMenu, which popMenu requires to be non-null.
        ibMenu.setOnClickListener {
            popMenu(vwShowMenu)
        }

        recentTabProgressBar = findViewById(R.id.recentTabProgressBar)
        findViewById<TextView>(R.id.tvHowDownload).setOnClickListener { helpClicked() }
    }

    /**
     * Builds the fixed shortcut entries for the home grid, each holding an icon resource, a label
     * and a URL, in display order.
     */
    private fun recommendedLinks(): MutableList<SitesList> {
        val sitesList: MutableList<SitesList> = ArrayList()

        sitesList.add(
            SitesList(
                R.drawable.ic_google,
                "Google",
                "https://www.google.com"
            )
        )
        sitesList.add(
            SitesList(
                R.drawable.ic_facebook_play,
                "FB Watch",
                "https://m.facebook.com/watch/"
            )
        )


        return sitesList
    }

    /**
     * These entries are opened with ACTION_VIEW in onItemClicked instead of in a browser window.
     */
    private fun ourAppLinks(): MutableList<SitesList> {
        val sitesList: MutableList<SitesList> = ArrayList()

        sitesList.add(
            SitesList(
                R.drawable.ic_flash_light,
                "Flashlight",
                "https://play.google.com/store/apps/details?id=com.example.flashlight"
            )
        )
        sitesList.add(
            SitesList(
                R.drawable.ic_direct_message,
                "Direct Message",
                "https://play.google.com/store/apps/details?id=com.example.directmessage"
            )
        )


        return sitesList
    }


    /**
     * Only sets the back and forward arrows to full or half opacity; their click listeners on
     * rlBack and rlNext stay active either way. prev and next must already be bound by
     * createNavigationBar.
     */
    fun preNextEnable(isEnable: Boolean) {
        if (isEnable) {
            prev.alpha = 1f
            next.alpha = 1f
        } else {
            prev.alpha = 0.5f
            next.alpha = 0.5f
        }
    }

    /**
     * Any editor action, not only Enter or search, loads the field's text. WebConnect gets false
     * here (restored tabs pass true), the text, and the stored search-engine prefix, with the
     * default prefix used when none is saved. Returning false does not consume the action, so the
     * system's default handling still runs.
     */
    override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
        preNextEnable(true)
        val searchEngine = getString(R.string.searchEngine)
        val searchEngineLink = sharedPreferencesHelper.getString(searchEngine, "https://google.com/search?q=")
        val searchUrl = searchEditText.getText().toString()
        val webConnect = WebConnect(false, searchUrl, searchEngineLink!!, this)
        webConnect.connect()
        // Saves the tab list right after the load has been started.
        saveAllTabs()
        searchEditText.clearFocus()
        UtilsVd.hideKeyboard(this.applicationContext, searchEditText)
        return false
    }

    fun clearSearchTvAfterLoad() {
        searchEditText.setText("")
    }

    /**
     * Updates the tab badge, then replaces the stored tabs, one save at a time, with one row per
     * open window. Every window must carry a "url" argument, or requireArguments()/!! throws
     * inside the coroutine. When no windows are open, the stored tabs are still deleted, so
     * closing the last tab clears the restore list.
     */
    private fun saveAllTabs() {
        // listOfWindows() is asked again at each step instead of being kept in one local; a null
        // list skips both the badge update and the save.
        if (browserManager?.listOfWindows() != null) {
            val windowCount: Int? = browserManager?.listOfWindows()?.size
            checkTabCount(windowCount.toString())
            if (!browserManager?.listOfWindows()!!.isEmpty()) {
                // The windows are copied here, on the main thread that opens and closes them.
                val windows = ArrayList(browserManager?.listOfWindows()!!)
                // The delete and every insert run in one coroutine on TabsManager.saveDispatcher,
                // so they happen in order. The store ends up with exactly one row per copied
                // window, in window order.
                lifecycleScope.launch(TabsManager.saveDispatcher) {
                    tabsManager.deleteAll(applicationContext)
                    for (browserWindow in windows) {
                        tabsManager.insertTab(
                            applicationContext,
                            browserWindow?.requireArguments()?.getString("url")!!
                        )
                    }
                }
                Log.d("TAG", "saveAllTabs: tee " + browserManager!!.listOfWindows()?.size)
            } else {
                Log.d("TAG", "saveAllTabs: jjj ")
                lifecycleScope.launch(TabsManager.saveDispatcher) {
                    tabsManager.deleteAll(applicationContext)
                }
            }
        }
    }


    /**
     * Reads the stored tabs on Dispatchers.IO, then, in a nested launch on Main, where views may
     * be touched, sets the badge and reopens each URL. With three stored rows the badge shows 3
     * and openRecentTabs(link) runs three times in row order; with none the badge shows 0 and the
     * progress bar stays hidden.
     */
    private fun openRecentTabs() {
        lifecycleScope.launch(Dispatchers.IO) {
            Log.d("TAG", "saveOpenTabUrl: ")
            tabsModels = tabsManager.loadTabs(applicationContext)
            Log.d("TAG", "openRecentTabs: " + tabsModels!!.size)
            lifecycleScope.launch(Dispatchers.Main) {
                Log.d("TAG", "openRecentTabs: cooline out me ")
                checkTabCount(tabsModels!!.size.toString())
                if (tabsModels!!.isNotEmpty()) {
                    recentTabProgressBar.visibility = View.VISIBLE
                    tabsModels!!.forEach {
                        // component1() is TabsModel's first destructuring component, passed on as
                        // the link to open.
                        val newData = it.component1()
                        Log.d("TAG", "openRecentTabs: cooline ")
                        openRecentTabs(newData)
                    }
                }
            }
        }
    }


    /**
     * Opens one saved link with true as WebConnect's first argument, unlike user searches. A null
     * link throws at the !!.
     */
    internal fun openRecentTabs(link: String?) {
        val searchEngine = getString(R.string.searchEngine)
        val searchEngineLink = sharedPreferencesHelper.getString(searchEngine, "https://google.com/search?q=")
        val webConnect = WebConnect(true, link!!, searchEngineLink!!, this)
        webConnect.connect()

    }


    /**
     * Three cases are checked in priority order. An open "updateSourcePage" fragment is removed.
     * Otherwise the app-wide listener handles the press and the tabs are saved. Only when neither
     * applies does the default behavior run.
     */
    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        val tag = "updateSourcePage"

        // Check for specific fragment before handling other conditions
        val fragment = supportFragmentManager.findFragmentByTag(tag)
        if (fragment != null) {
            // Fragment with the specified tag found, remove it from fragment manager
            Log.d("TAG", "onBackPressed: called 1")
               supportFragmentManager.beginTransaction().remove(fragment).commit()

        } else if (VideoDownloadApp.getInstance()!!.onBackPressedListener != null) {
            // Fallback to custom back pressed listener if no specific fragment condition is met
            Log.d("TAG", "onBackPressed: called 2")
            VideoDownloadApp.getInstance()!!.onBackPressedListener!!.onBackpressed()
            // Saved after the listener has run, so the stored tabs match whatever window state it
            // leaves.
            saveAllTabs()
        } else {
            // Default back pressed behavior
            Log.d("TAG", "onBackPressed: called 3")
            super.onBackPressed()
        }
    }


    /**
     * Runs the search only while some view holds focus; with none, the click does nothing. Unlike
     * onEditorAction, it neither saves the tabs nor clears focus.
     */
    override fun onClick(v: View) {
        if (currentFocus != null) {
            Utils.hideSoftKeyboard(this, this.currentFocus!!.windowToken)
            preNextEnable(true)
            val searchEngine = getString(R.string.searchEngine)
            val searchEngineLink = sharedPreferencesHelper.getString(searchEngine, "https://google.com/search?q=")
            val searchUrl = searchEditText.getText().toString()
            val webConnect = WebConnect(false, searchUrl, searchEngineLink!!, this)
            webConnect.connect()
        }
    }

    /**
     * Removing a tag that is not present does nothing, so callers close every other overlay
     * without checking first.
     */
    private fun closeFragment(strFragment: String) {
        val fragment = supportFragmentManager.findFragmentByTag(strFragment)
        if (fragment != null) {
            supportFragmentManager.beginTransaction().remove(fragment).commit()
        }
    }

    /**
     * Goes back to the browser: shows the current window, restores the header, nav bar and site
     * grid, and removes all four overlay fragments.
     */
    fun browserClicked() {
        browserManager?.unHideCurrentWindow()
        bottomNav(false)
        closeFragment("Bookmarks")
        closeFragment("History")
        closeFragment("Settings")
        closeFragment("HelpFragment")
    }

    /**
     * fetch must already be set by getInProgressDownloads, or the !! throws. The list opens as a
     * dialog tagged "Download", the other overlays are removed, and "show_only_once" is stored as
     * true on every call.
     */
    private fun downloadsClicked() {
        sharedPreferencesHelper.saveBoolean("show_only_once", true)
        DownloadListFragment(fetch!!, this)
            .show(supportFragmentManager, "Download")
        closeFragment("Bookmarks")
        closeFragment("History")
        closeFragment("Settings")
        closeFragment("HelpFragment")
    }

    /**
     * Hides the current browser window; onDismiss shows it again.
     */
    override fun hideMainLayout() {
        browserManager?.hideCurrentWindow()
    }

    /**
     * Passes the file, URL, group and request id unchanged to startOnResumeDownload.
     */
    override fun onResumeDownload(file: String, url: String, group: Int, requestId: Int) {
        startOnResumeDownload(file, url, group, requestId)
    }


    override fun onDismiss() {
        browserManager?.unHideCurrentWindow()
    }

    /**
     * The fragment is added only when none is tagged "Bookmarks", so repeated taps don't stack
     * copies. The window is hidden only in that case, but bottomNav(true) runs on every call.
     */
    fun bookmarksClicked() {
        closeFragment("History")
        closeFragment("Settings")
        closeFragment("HelpFragment")
        if (supportFragmentManager.findFragmentByTag("Bookmarks") == null) {
            browserManager?.hideCurrentWindow()
            supportFragmentManager.beginTransaction()
                .add(R.id.main, BookmarksFragment(), "Bookmarks").commit()
        }
        bottomNav(true)
    }

    /**
     * Follows the same pattern as bookmarksClicked, using the "History" tag and a HistoryFragment.
     */
    fun historyClicked() {
        closeFragment("Bookmarks")
        closeFragment("Settings")
        closeFragment("HelpFragment")
        if (supportFragmentManager.findFragmentByTag("History") == null) {
            browserManager?.hideCurrentWindow()
            supportFragmentManager.beginTransaction()
                .add(R.id.main, HistoryFragment(), "History").commit()
        }
        bottomNav(true)
    }

    /**
     * Follows the same pattern, using the "Settings" tag and a SettingsFragment.
     */
    fun optionsClicked() {
        closeFragment("Bookmarks")
        closeFragment("History")
        closeFragment("HelpFragment")
        if (supportFragmentManager.findFragmentByTag("Settings") == null) {
            browserManager?.hideCurrentWindow()
            supportFragmentManager.beginTransaction()
                .add(R.id.main, SettingsFragment(), "Settings").commit()
        }
        bottomNav(true)
    }

    /**
     * Follows the same pattern, using the "HelpFragment" tag; it is reached from the menu and from
     * the tvHowDownload text.
     */
    fun helpClicked() {
        closeFragment("Bookmarks")
        closeFragment("History")
        closeFragment("Settings")
        if (supportFragmentManager.findFragmentByTag("HelpFragment") == null) {
            browserManager?.hideCurrentWindow()
            supportFragmentManager.beginTransaction()
                .add(R.id.main, DownloadHelpFragment(false), "HelpFragment").commit()
        }
        bottomNav(true)
    }

    /**
     * The popup is dismissed first, so the chosen window shows without the overlay on top.
     */
    override fun switchWindow(position: Int) {
        popupWindowTabs?.dismiss()
        browserManager?.switchWindow(position)
    }

    /**
     * The window object identifies the tab to close; saving afterwards drops it from the restore
     * list.
     */
    override fun onCloseWindow(position: Int, browserWindow: BrowserWindow) {
        popupWindowTabs?.dismiss()
        browserManager?.closeWindow(browserWindow)
        saveAllTabs()
    }

    /**
     * App links go to whatever activity handles ACTION_VIEW for the URL; if none does,
     * startActivity throws and the exception is only printed. A site shortcut opens in a new
     * window, and the badge is set to the size that listOfWindows() reports right after newWindow.
     */
    override fun onItemClicked(url: String, isOurApps: Boolean) {
        if (isOurApps) {

            try {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
            } catch (e: java.lang.Exception) {
                e.printStackTrace()
            }

        } else {
            UtilsVd.hideKeyboard(this.applicationContext, searchEditText)
            this.preNextEnable(true)
            this.browserManager?.newWindow(url, false)
            if (browserManager?.listOfWindows() != null) {
                val windows = browserManager?.listOfWindows()
                checkTabCount(windows!!.size.toString())
            }
        }
    }

    override fun onOpenNewWindow(position: Int) {

    }
    /**
     * Stored on the VideoDownloadApp instance rather than on this activity, so it outlives the
     * activity; onBackPressed consults it.
     */
    interface OnBackPressedListener {
        fun onBackpressed()
    }

    /**
     * Passing null removes the listener, so back presses fall through to the other cases in
     * onBackPressed.
     */
    fun setOnBackPressedListener(onBackPressedListener: OnBackPressedListener?) {
        VideoDownloadApp.getInstance()!!.onBackPressedListener = onBackPressedListener
    }

    fun getOnBackPressedListener(): OnBackPressedListener? {
        return VideoDownloadApp.getInstance()!!.onBackPressedListener
    }

    /**
     * Opens the data URI the activity was started with in a new window, once: later starts, after
     * the user left the app and came back, open nothing.
     */
    override fun onStart() {
        super.onStart()
        if (appLinkData != null) {
            browserManager?.newWindow(appLinkData.toString(), false)
            appLinkData = null
        }
    }

    /**
     * Every result is forwarded to fileChooserManager, whatever its request code.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

            fileChooserManager.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Binds the navigation bar and starts with the arrows dimmed. Home hides the current window,
     * and Tabs shows the popup and then hides the window. The last step opens the Fetch connection
     * and fills the download badge.
     */
    private fun createNavigationBar() {
        prev = findViewById(R.id.prevButton)
        next = findViewById(R.id.nextButton)
        tvTabsCount = findViewById(R.id.tvTabsCount)
        bottomNavigationBar = findViewById(R.id.navigationBar)
        rlBack = findViewById(R.id.rlBack)
        rlNext = findViewById(R.id.rlNext)
        rlHome = findViewById(R.id.rlHome)
        rlDownload = findViewById(R.id.rlDownload)
        rlTabs = findViewById(R.id.rlTabs)
        tvDownloadCount = findViewById(R.id.tvDownloadCount)
        preNextEnable(false)
        rlBack.setOnClickListener { browserManager?.prePage() }
        rlNext.setOnClickListener { browserManager?.nextPage() }
        rlHome.setOnClickListener {
            browserManager?.hideCurrentWindow()
        }
        rlDownload.setOnClickListener { downloadsClicked() }
        // The popup receives the live window list, not a copy.
        rlTabs.setOnClickListener {
            showPopupWindowTabs(browserManager?.listOfWindows())
            browserManager?.hideCurrentWindow()
        }
        getInProgressDownloads()
    }

    /**
     * Takes a string so callers pass a count already converted with toString().
     */
    fun checkTabCount(tabCount: String) {
        tvTabsCount.text = tabCount
    }

    /**
     * Builds a new full-screen, focusable popup over layout on each call and lists the windows
     * through BrowserTabAdapter. An empty list shows tvErrorMessage, while a null list hides it.
     * ColorDrawable(0) gives the popup a transparent background.
     */
    private fun showPopupWindowTabs(browserWindowsList: List<BrowserWindow?>?) {
        val inflater = applicationContext
            .getSystemService(LAYOUT_INFLATER_SERVICE) as LayoutInflater

        val popupView: View = inflater.inflate(R.layout.browser_pop_window, null)
        popupWindowTabs = PopupWindow(this)
        popupWindowTabs!!.width = ViewGroup.LayoutParams.MATCH_PARENT
        popupWindowTabs!!.height = ViewGroup.LayoutParams.MATCH_PARENT
        popupWindowTabs!!.isOutsideTouchable = true
        popupWindowTabs!!.isTouchable = true
        popupWindowTabs!!.contentView = popupView
        popupWindowTabs!!.isFocusable = true
        popupWindowTabs!!.update()
        popupWindowTabs!!.setBackgroundDrawable(ColorDrawable(0))
        val tvErrorMessage = popupView.findViewById<TextView>(R.id.tvErrorMessage)

        if (browserWindowsList?.isEmpty() == true) {
            tvErrorMessage.visibility = View.VISIBLE
        } else tvErrorMessage.visibility = View.GONE
        val tabsPopupWindow = popupView.findViewById<RecyclerView>(R.id.rvPopWindow)
        tabsPopupWindow.setLayoutManager(LinearLayoutManager(this))
        val adapter: BrowserTabAdapter = BrowserTabAdapter(browserWindowsList, this)
        tabsPopupWindow.setAdapter(adapter)


        val tvCloseAllTabs = popupView.findViewById<TextView>(R.id.tvCloseAllTabs)
        val ivAddWindow = popupView.findViewById<ImageView>(R.id.ivAddWindow)
        val tvDone = popupView.findViewById<TextView>(R.id.tvDone)
        tvCloseAllTabs.setOnClickListener {
            popupWindowTabs!!.dismiss()
            browserManager?.closeAllTabs()
        }
        // Hides the current window, the same step the home button and the New Tab menu item take,
        // and then closes the popup.
        ivAddWindow.setOnClickListener {
            browserManager?.hideCurrentWindow()
         popupWindowTabs!!.dismiss()
        }
        tvDone.setOnClickListener {
            popupWindowTabs!!.dismiss()
            browserManager?.unHideCurrentWindow()
        }
        // Shown at 0,0 with no gravity; since width and height match the parent, it covers the
        // whole layout.
        popupWindowTabs!!.showAtLocation(layout, Gravity.NO_GRAVITY, 0, 0)
    }

    /**
     * true hides the header, nav bar, site grid and keyboard while an overlay fragment is open;
     * false shows the three views again. rvOurApps is never changed here.
     */
    fun bottomNav(hide: Boolean) {
        if (hide) {
            rvHeader.visibility = View.GONE
            bottomNavigationBar.visibility = View.GONE
            videoSites.visibility = View.GONE
            UtilsVd.hideKeyboard(this.applicationContext, searchEditText)
        } else {
            bottomNavigationBar.visibility = View.VISIBLE
            rvHeader.visibility = View.VISIBLE
            videoSites.visibility = View.VISIBLE
        }
    }

    /**
     * Inflates the settings menu on every call. Every item click returns true, marking it handled,
     * including ids that have no branch.
     */
    fun popMenu(vwShowMenu: View?) {
        val popup = PopupMenu(this, vwShowMenu!!)
        popup.setForceShowIcon(true)
        val inflater: MenuInflater = popup.menuInflater
        inflater.inflate(R.menu.setting_menu, popup.menu)
        popup.menu.findItem(R.id.navAddBookMark).setVisible(false)

        popup.setOnMenuItemClickListener { item ->
            when (item.itemId) {
                R.id.navAddBookMark -> {
                    val bookmark = Bookmark()
                    bookmark.icon = browserManager?.page!!.favicon
                    bookmark.title = browserManager?.page!!.title
                    bookmark.url = browserManager?.page!!.url
                    browserManager?.addBookmark(bookmark)
                }

                R.id.navHowToDownload ->{
                    helpClicked()
                }

                R.id.navBookMark -> {
                    bookmarksClicked()
                }
                // New Tab only hides the current window, as the home button does.
                R.id.navNewTab -> browserManager?.hideCurrentWindow()
                R.id.navHistory ->   historyClicked()

                R.id.navSettings -> {
                    optionsClicked()
                }

                R.id.navRate -> UtilsVd.rateApp(this)
                R.id.navShare ->{
                    UtilsVd.shareApp(this)
                }
                else -> {}
            }
            true
        }
        popup.show()
    }


    /**
     * Opens the shared Fetch connection with the wifi-only preference (default false) and then
     * refreshes the badge from the downloads already stored.
     */
    private fun getInProgressDownloads() {
        val wifiOnlyKey: String = getString(R.string.wifiOnlyOn)
        val wifiOnly = sharedPreferencesHelper.getBoolean(wifiOnlyKey, false)
        fetch = DownloadSingleton.getConnection(this, wifiOnly)
        updateDownloadList()
    }

    /**
     * Shows Utils.DownloadCount when it is positive; at zero or below, the badge is hidden and
     * emptied.
     */
    fun updateDownloadCount() {
        Log.d("TAG", "updateDownloadCount: " + Utils.DownloadCount)
        if (Utils.DownloadCount > 0) {
            Log.d("TAG", "updateDownloadCount: this " + Utils.DownloadCount)
            tvDownloadCount.visibility = View.VISIBLE
            tvDownloadCount.text = Utils.DownloadCount.toString()
        } else {
            tvDownloadCount.visibility = View.GONE
            tvDownloadCount.text = ""
            Log.d("TAG", "updateDownloadCount: out " + Utils.DownloadCount)
        }
    }

    /**
     * Chunked links are only logged, and no download starts. Otherwise the image flag is recorded,
     * Fetch is reopened with the current wifi-only setting, the link and name are stored, and the
     * service is started.
     */
    fun addNewDownloadLink(
        size: String?, type: String?, link: String, name: String,
        page: String?, website: String?, chunked: Boolean, isImageGet: Boolean, isDirectDownload: Boolean
    ) {
        if (chunked) {
            Log.d("TAG", "addNewDownloadLink: $chunked")
        } else {
            isImage = isImageGet
            val wifiOnlyKey: String = getString(R.string.wifiOnlyOn)
            val wifiOnly = sharedPreferencesHelper.getBoolean(wifiOnlyKey, false)
            Log.d(
                "TAG",
                "onHandleIntent: networkType ${if (wifiOnly) NetworkType.WIFI_ONLY else NetworkType.ALL}" + "  vale " + wifiOnly
            )
            // Reopened on each download so that a change to the wifi-only setting applies to new
            // downloads.
            fetch = DownloadSingleton.getConnection(this, wifiOnly)
            downloadLink = link
            downloadName = name
            Log.d("", "onHandleIntent: downloadLink $downloadLink")
            Log.d("", "onHandleIntent: downloadName $downloadName")
            startNewDownload(isDirectDownload)
        }
    }

    /**
     * Hands the URL, the target path from filePath and GROUP_ID to VDDownloadService, and raises
     * the badge at once, before the service reports anything. The next updateDownloadList resets
     * the count from the stored state.
     */
    private fun startNewDownload(isDirectDownload: Boolean) {
        val intent = Intent(this, VDDownloadService::class.java)
        intent.putExtra("url", downloadLink)
        intent.putExtra("file", filePath(downloadLink, applicationContext,isDirectDownload))
        intent.putExtra("group", GROUP_ID)
        startService(intent)
        Utils.DownloadCount++
        tvDownloadCount.text = Utils.DownloadCount.toString()
        tvDownloadCount.visibility = View.VISIBLE
    }


    /**
     * Declared as a fun interface, so checkPermissions can take a lambda.
     */
    fun interface OnPermissionGranted {
        fun permissionGranted(isImage: Boolean, isSingleDownload: Boolean)
    }

    /**
     * With storage access, the callback runs at once. Otherwise the callback and flags are saved
     * and run later from onRequestPermissionsResult or onResume. A second call before that happens
     * replaces the saved callback.
     */
    fun checkPermissions(
        permissionGranted: OnPermissionGranted,
        isImage: Boolean,
        isSingleDownload: Boolean
    ) {
        checkIsImage = isImage
        checkIsSingleDownload = isSingleDownload
        if (Utils.hasReadWritePermission(this)) {
            permissionGranted.permissionGranted(isImage, isSingleDownload)
        } else {
            permissionGrantedTemp = permissionGranted
            Utils.requestPermission(
                Manifest.permission.READ_EXTERNAL_STORAGE,
                "Read Permission",
                this
            )
        }
    }

    /**
     * Only PERMISSION_REQUEST_CODE is handled, and only the first result is read. A denial with no
     * rationale to show, as after "don't ask again", opens the settings dialog; a denial that
     * still allows a rationale shows a toast. Empty results, as when the request is cancelled, do
     * nothing.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == PERMISSION_REQUEST_CODE) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                onGrantedInsidePermission(checkIsImage, checkIsSingleDownload)
            } else if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_DENIED) {
                if (!ActivityCompat.shouldShowRequestPermissionRationale(
                        this,
                        permissions[0]
                    )
                ) {
                    Utils.showSettingsDialog(this, this)
                } else {
                    Toast.makeText(
                        this,
                        getString(R.string.permission_denied),
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
        }
    }


    /**
     * Needs permissionGrantedTemp to be set by checkPermissions, or the !! throws.
     */
    fun onGrantedInsidePermission(isImage: Boolean, isSingleDownload: Boolean) {
        this.permissionGrantedTemp!!.permissionGranted(isImage, isSingleDownload)
    }

    /**
     * Only raises the flag; the first onResume that sees it clears it, whether or not access was
     * granted.
     */
    override fun openSetting() {
        this.checkIfStoragePermission = true
    }


    /**
     * After a return from the settings screen, a saved callback runs if access is now granted;
     * without access a toast is shown instead. In both cases the flag is cleared.
     */
    override fun onResume() {
        super.onResume()
        if (checkIfStoragePermission) {
            if (Utils.hasReadWritePermission(this)) {
                if (permissionGrantedTemp != null) onGrantedInsidePermission(
                    checkIsImage,
                    checkIsSingleDownload
                )
                checkIfStoragePermission = false
            } else {
                checkIfStoragePermission = false
                Toast.makeText(
                    this,
                    getString(R.string.permission_denied),
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
    }

    /**
     * The open page's cache and history are cleared when a page is open; cookies, web storage and
     * the WebView databases always are. The toast is shown only once every step has run.
     */
    fun clearCacheAndCookies() {
        try {
            browserManager?.page?.clearCache(true)
            browserManager?.page?.clearHistory()
            val cookieManager = CookieManager.getInstance()
            cookieManager.removeAllCookies(null)
            cookieManager.flush()
            val webStorage = WebStorage.getInstance()
            webStorage.deleteAllData()
            // deleteDatabase returns false for a missing file instead of throwing, so absent
            // databases don't stop the toast from showing.
            deleteDatabase("webview.db")
            deleteDatabase("webviewCache.db")
            Utils.showToast(getString(R.string.cache_cleared_successfully), this)
            Log.d("TAG", "clearCacheAndCookies: ")
        } catch (e: java.lang.Exception) {
            Log.d("TAG", "clearCacheAndCookies: $e")
        }

    }

    /**
     * Queries every download in GROUP_ID and keeps those whose status is not COMPLETED, so queued,
     * paused or failed ones count too. For example, 5 downloads with 2 completed give a badge of
     * 3, and no pending downloads hide the badge.
     */
    private fun updateDownloadList() {
        fetch!!.getDownloadsInGroup(GROUP_ID) { downloads ->
            list = ArrayList<Download>(downloads)

            // Comparing t1 to download, instead of the reverse, sorts by creation time in
            // descending order, newest first.
            list.sortWith { download, t1 -> t1.created.compareTo(download.created) }

            this.downloadDataTemp = ArrayList()
            for (download in list) {
                val status = download.status.toString()
                Log.d("TAG", "getInProgressDownloads: $status")

                // The status is compared by its enum name as text, ignoring case.
                if (!status.equals("COMPLETED", ignoreCase = true)) {
                    this.downloadDataTemp.add(
                        DownloadData(
                            download.id,
                            download,
                            0L,
                            0L
                        )
                    )
                }
            }

            Utils.DownloadCount = downloadDataTemp.size
            if ((downloadDataTemp.size == 0)){
                tvDownloadCount.text = ""
                tvDownloadCount.visibility = View.GONE
            } else tvDownloadCount.text = Utils.DownloadCount.toString()
            Log.d("TAG", "getInProgressDownloads: size " + downloadDataTemp.size)
        }
    }

    /**
     * The name is chosen in this order: a non-blank downloadName is used. Otherwise the last path
     * segment of the URL is used. When the URL has no path segment, toString() turns the null into
     * the text "null".
     */
    private fun filePath(url: String, context: Context, isDirectDownload: Boolean): String {
        // The same directory gives both downloadFolder and the directory part of the returned
        // path.
        val directory = Utils.prepareTargetDirectory()
        // Target directory.
        downloadFolder = if (!directory.absolutePath.endsWith("/")) {
            directory.absolutePath + "/"
        } else {
            directory.absolutePath
        }

        // trim() is used only to test for blankness; a non-blank name is kept untrimmed.
        val fileName: String = if (downloadName.trim().isNotEmpty()) {
            downloadName
        } else {
            val uri = Uri.parse(url)
            Log.d("TAG", "filePath: uri $uri")
            var strFileName = uri.lastPathSegment
                .toString()

            // For images, a yyyyMMdd_HHmmss stamp is added. If the name has no dot, or its only
            // dot is first or last, the name becomes "<name>-<stamp>.jpg", so "img" becomes
            // "img-<stamp>.jpg". Otherwise the stamp is put in front, so "photo.png" becomes
            // "<stamp>-photo.png".
            if (isImage){
                val dateFormat = SimpleDateFormat("yyyyMMdd_HHmmss")
                val dateTime = dateFormat.format(Date())
                Log.d("TAG", "filePath: image  $strFileName")
                val dotIndex = strFileName.lastIndexOf('.')

                if (dotIndex == -1 || dotIndex == 0 || dotIndex == strFileName.length - 1) {
                    println("No extension found")
                    strFileName = "${strFileName}-${dateTime}.jpg"
                    Log.d("TAG", "onCompleted:strFileName  $strFileName")

                } else {
                    strFileName = "$dateTime-$strFileName"
                    val extension = strFileName.substring(dotIndex + 1)
                    println("Extension found: $extension")
                }

            }

            strFileName
        }

        Log.d("TAG", "filePath: filename $fileName")
        // Only the last name of it is kept, so a link or name with separators or dot segments
        // (decoded from %2F and the like) still lands in the download folder.
        return directory.toString() + "/" + File(fileName).name
    }

    /**
     * Only intents with the OPEN_ACTIVITY_AND_CALL_METHOD action open the download list. setIntent
     * is not called, so getIntent() still returns the start intent.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        Log.d("TAG", "onNewIntent: " + intent.action)
        if ("OPEN_ACTIVITY_AND_CALL_METHOD" == intent.action) {
            handleIntent(intent)
        }
    }

    /**
     * Shared by onCreate and onNewIntent, so the download list opens both on a fresh start and
     * when the running activity receives the action.
     */
    private fun handleIntent(intent: Intent) {

        if ("OPEN_ACTIVITY_AND_CALL_METHOD" == intent.action) {
            downloadsClicked()
        }
    }

    /**
     * Starts VDResumeDownloadService with the saved file path, URL, group and request id as
     * extras.
     */
    private fun startOnResumeDownload(file: String, url: String, group: Int, requestId: Int) {
        val intent = Intent(this, VDResumeDownloadService::class.java)
        intent.putExtra("url", url)
        intent.putExtra("file", file)
        intent.putExtra("group", group)
        intent.putExtra("requestId", requestId)
        startService(intent)
    }


    /**
     * Below Android 13 nothing is requested, because POST_NOTIFICATIONS is a runtime permission
     * only from TIRAMISU. The once flag is set in every case, so later calls in this activity
     * instance do nothing, even after a denial.
     */
    fun askNotificationPermission() {
        if (!notificationCalledOnce) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                if (ContextCompat.checkSelfPermission(
                        this,
                        Manifest.permission.POST_NOTIFICATIONS
                    ) == PackageManager.PERMISSION_GRANTED
                ) {
                    Log.d(TAG, "PERMISSION_GRANTED")
                } else {
                    Log.d(TAG, "NO_PERMISSION")
                    // Directly ask for the permission
                    requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
                }
            }
            notificationCalledOnce = true
        }
    }

    /**
     * Reuses the delete-dialog layout and relabels its title, message and action button. The
     * button opens this app's notification settings page, with FLAG_ACTIVITY_NEW_TASK added to the
     * intent.
     */
    private fun showNotificationDialog() {
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.custom_delete_dialog)
        var tvHeadingTitle = dialog.findViewById<TextView>(R.id.tvHeadingTitle)
        var tvDeleteTitle = dialog.findViewById<TextView>(R.id.tvDeleteTitle)
        val tvCancelBtn =
            dialog.findViewById<TextView>(R.id.tvDialogCancel)
        val tvDeleteBtn =
            dialog.findViewById<TextView>(R.id.tvDialogDelete)
        tvHeadingTitle.text = "Notification Permission"
        tvDeleteTitle.text =
            "Grant notification permissions for real-time download updates and seamless tracking"
        tvDeleteBtn.text = "Open Setting"
        tvCancelBtn.setOnClickListener { dialog.dismiss() }
        tvDeleteBtn.setOnClickListener {
            dialog.dismiss()
            val settingsIntent: Intent =
                Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, packageName)
            startActivity(settingsIntent)
        }
        val window = dialog.window
        // Rounds the dialog through its window background; dialog.window is expected to be
        // non-null at this point.
        window!!.setBackgroundDrawableResource(R.drawable.bg_round)
        dialog.show()
    }
}
