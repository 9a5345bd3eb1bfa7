/*
 * Keeps a stack of browser window fragments and shows only the top one, and ties that stack to ad
 * filtering and saved tabs. Windows are added to the parent fragment manager in container
 * R.id.main and appended to the windows list, so the last element is the window the user sees and
 * the one that receives back presses. Closing, switching and hiding change visibility and pause or
 * resume WebViews according to that order. Ad filters are refreshed through AdBlockManager once
 * the activity exists, and isUrlAd checks URLs against them; the open windows' URLs can be written
 * to the tab store, and closing all windows empties it.
 */
package com.zaltalia.videodownloader.downloader.ui.browsing

import android.os.Bundle
import android.util.Log
import android.view.View
import android.webkit.WebView
import androidx.lifecycle.lifecycleScope
import com.zaltalia.videodownloader.R
import com.zaltalia.videodownloader.downloader.VideoDownloadApp
import com.zaltalia.videodownloader.downloader.database.adblock.AdBlockManager
import com.zaltalia.videodownloader.downloader.database.tabs.TabsManager
import com.zaltalia.videodownloader.downloader.model.Bookmark
import com.zaltalia.videodownloader.downloader.ui.VideoDownloadFragment
import com.zaltalia.videodownloader.downloader.utils.SharedPreferencesDownloadHelper
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import kotlinx.coroutines.launch

class BrowserManager : VideoDownloadFragment() {
    /**
     * Set by each newWindow call to its isRecent argument.
     */
    var isRecentSet = false
    /**
     * Window stack where index 0 is the oldest and the last element is the top, visible window.
     * Most methods use it with !!, so onCreate must have run first.
     */
    private var windows: ArrayList<BrowserWindow>? = null
    private val adblock = AdBlockManager()
    private val tabsManager = TabsManager()

    private var adBlocker: AdBlocker? = null
    val tags = "BrowserManager"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // retainInstance keeps this fragment object, and so the windows list, across activity
        // recreation.
        retainInstance = true
        windows = ArrayList()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Starts the ad-filter refresh each time the fragment's activity is created.
        setupAdBlock()
    }

    private fun setupAdBlock() {
        val sp = SharedPreferencesDownloadHelper.getInstance(requireActivity())
        // The stored last-update date falls back to "" when none is saved, and AdBlockManager then
        // reports back through the callbacks below.
        val updatedOn = sp.getString(getString(R.string.adFiltersLastUpdated), "")
        adblock.update(updatedOn, object : AdBlockManager.UpdateListener {
            override fun onAdBlockUpdateBegins() {
                Log.i(tags, "Updating ad filters")
            }

            override fun onAdBlockUpdateEnds() {
                Log.i(tags, "Total ad filters: ${adblock.filtersCount()}")
            }

            override fun onUpdateFiltersLastUpdated(today: String) {
                Log.i(tags, "Filters updated today: $today")
                // The callback can arrive after the fragment is detached, and requireActivity
                // throws then, so the date is saved only while the fragment is added.
                if (isAdded) {
                    val sp = SharedPreferencesDownloadHelper.getInstance(requireActivity())
                    sp.saveString(getString(R.string.adFiltersLastUpdated), today)
                }

            }

            override fun onSaveFilters() {
                if (isAdded) {
                    adblock.saveFilters(requireActivity())
                }
            }

            override fun onLoadFilters() {
                Log.i(tags, "Ad filters are up to date. Loading filters.")
                adblock.loadFilters(activity)
            }

        })
    }

    /**
     * Fills adBlocker from the serialized file in filesDir, or creates a fresh AdBlocker and
     * writes it there. An IOException or ClassNotFoundException only prints a trace and leaves
     * adBlocker unchanged, and updateAdFilters reads a still-null field as failure.
     */
    private fun setupAdBlocker() {
        try {
            val filename = "ad_filters.dat"
            val filePath = File(requireActivity().filesDir, filename)

            // Load the serialized blocker if present, otherwise create and persist a new one
            // The streams are closed also when reading or writing throws.
            if (filePath.exists()) {
                FileInputStream(filePath).use { fis ->
                    adBlocker = ObjectInputStream(fis).use { ois -> ois.readObject() as AdBlocker }
                }
            } else {
                adBlocker = AdBlocker()
                FileOutputStream(filePath).use { fos ->
                    ObjectOutputStream(fos).use { oos -> oos.writeObject(adBlocker) }
                }
            }

        } catch (e: IOException) {
            e.printStackTrace()
        } catch (e: ClassNotFoundException) {
            e.printStackTrace()
        }
    }

    /**
     * Pushes a new BrowserWindow for url onto the stack. The url is stored in the fragment's
     * arguments, where switchWindow and saveAllTabsAfterUpdate read it back. For example, with two
     * windows open, the new one becomes index 2 and index 1 is hidden.
     */
    fun newWindow(url: String?, isRecent: Boolean) {

        isRecentSet = isRecent
        if (windows == null) {
            windows = ArrayList()
        }
        val bundle = Bundle()
        bundle.putString("url", url)
        val f = BrowserWindow()
        if (windows != null) {
            f.arguments = bundle
            parentFragmentManager.beginTransaction()
                .add(R.id.main, f, null).commit()
            windows!!.add(f)
            // The new window becomes the back-press target right away.
            VideoDownloadApp.getInstance()
                .setOnBackPressedListener(f)
            // Hide the window that was previously on top
            if (windows!!.size > 1) {
                val p: BrowserWindow = windows!![windows!!.size - 2]
                // A window whose view has not been created yet is left as it is.
                if (p.view != null) {
                    p.requireView().visibility = View.GONE
                }
            }
        } else {
            Log.d("TAG", "newWindow:sss out")
        }
    }

    /**
     * Removes the window from the stack and the fragment manager, then shows the new top and makes
     * it the back-press target. With no windows left, back-press handling is cleared. window must
     * not be null.
     */
    fun closeWindow(window: BrowserWindow?) {
        windows!!.remove(window)

        parentFragmentManager.beginTransaction().remove(window!!).commit()


        if (windows!!.size > 0) {
            val f: BrowserWindow = windows!![windows!!.size - 1]
            if (f.view != null) {
                f.requireView().visibility = View.VISIBLE
                // Resumes the WebView that hiding and switching pause.
                f.page.onResume()
            }

            getVideoDownloadActivity().setOnBackPressedListener(f)
        } else {
            getVideoDownloadActivity().setOnBackPressedListener(null)
        }

    }

    /**
     * Brings the window at index to the top: every window with a view is hidden and paused, then
     * the chosen one is moved to the end of the list and shown, resumed and reloaded. For example,
     * the stack [A, B, C] with index 0 becomes [B, C, A] with A visible. index must be within 0
     * until size.
     */
    fun switchWindow(index: Int) {
        Log.d("TAG", "switchWindow: index " + index)
        if (windows!!.size > 0) {
            for (i in 0 until windows!!.size) {
                val p: BrowserWindow = windows!![i]
                if (p.view != null) {
                    Log.d("TAG", "hideCurrentWindow: 3 ")
                    p.requireView().visibility = View.GONE
                    p.page.onPause()
                }
            }
        }
        // Move the selected window to the top of the stack
        val f: BrowserWindow = windows!![index]
        Log.d("TAG", "switchWindow: " + f.requireArguments().getString("url"))
        windows!!.removeAt(index)
        windows!!.add(f)

        // Without a view, the chosen window still moves to the top but stays hidden, and the
        // back-press target is unchanged.
        if (f.view != null) {
            f.requireView().visibility = View.VISIBLE
            getVideoDownloadActivity().setOnBackPressedListener(f)
            f.page.onResume()
            f.page.reload()
        }
    }


    /**
     * Hides and pauses every window that has a view, not just the top one; unHideCurrentWindow
     * shows only the top one again.
     */
    fun hideCurrentWindow() {
        Log.d("TAG", "hideCurrentWindow: 1 " + windows!!.size)
        if (windows!!.size > 0) {
            for (i in 0 until windows!!.size) {
                val p: BrowserWindow = windows!![i]
                if (p.view != null) {
                    Log.d("TAG", "hideCurrentWindow: 3")
                    p.requireView().visibility = View.GONE
                    p.page.onPause()
                }
            }
        }

    }

    fun unHideCurrentWindow() {
        if (getVideoDownloadActivity() != null) {

            // The download count is refreshed before the top window is shown.
            getVideoDownloadActivity().updateDownloadCount()
            if (windows!!.size > 0) {
                val p: BrowserWindow = windows!![windows!!.size - 1]
                if (p.view != null) {
                    p.requireView().visibility = View.VISIBLE
                    getVideoDownloadActivity().setOnBackPressedListener(p)
                    p.page.onResume()
                }
            } else {
                getVideoDownloadActivity().setOnBackPressedListener(null)
            }
        }

    }

    /**
     * Removes each window fragment in its own transaction, then empties the stack and the stored
     * tabs. Any exception is only logged, and the steps after it are skipped.
     */
    fun closeAllTabs() {
        Log.d("TAG", "closeAllTabs: " + windows!!.size)
        try {
            if (windows!!.size > 0) {
                for (i in 0 until windows!!.size) {
                    Log.d("TAG", "closeAllTabs: " + i)
                    parentFragmentManager.beginTransaction().remove(windows!![i]).commit()
                }
                // The list is cleared after the loop, because removing entries while iterating by
                // index would shift their positions.
                windows!!.clear()

                Log.d("TAG", "closeAllTabs: " + windows!!.size)

            }

            // Runs even when no windows were open, so the stored tabs and the tab count are reset
            // either way.
            clearTabs()
        } catch (e: Exception) {
            Log.d("TAG", "closeAllTabs: error " + e)
        }
    }

    /**
     * Works on the serialized AdBlocker. An existing blocker is updated directly; otherwise
     * setupAdBlocker loads or creates one. If the field is still null after that, the stored file
     * is deleted and setup runs once more. If that attempt also fails, nothing is updated.
     */
    @Deprecated("")
    fun updateAdFilters() {

        if (adBlocker != null) {
            adBlocker!!.update(requireActivity())
            return
        } else {
            setupAdBlocker()
            if (adBlocker != null) {
                adBlocker!!.update(requireActivity())
                return
            } else {
                // Stored filters could not be loaded; delete the file and retry once
                val filename = "ad_filters.dat"
                val filePath = File(requireActivity().filesDir, filename)

                if (filePath.exists()) {
                    if (filePath.delete()) {
                        setupAdBlocker()
                        if (adBlocker != null) {
                            adBlocker!!.update(requireActivity())
                            return
                        }
                    }

                }
            }
        }
    }

    @Deprecated("")
    fun checkUrlIfAds(url: String?): Boolean {
        // Requires a blocker already produced by setupAdBlocker and a non-null url; otherwise !!
        // throws.
        return adBlocker!!.checkThroughFilters(url!!)
    }

    /**
     * Checks against the AdBlockManager filters prepared in setupAdBlock, not against the
     * serialized AdBlocker.
     */
    fun isUrlAd(url: String): Boolean {
        Log.i(tags, "Finding ad in url: $url")
        val isAd = adblock.checkThroughFilters(url)
        if (isAd) Log.i(tags, "Detected ad: $url")
        return isAd
    }

    /**
     * Returns the list itself, not a copy, so callers see later pushes and removals.
     */
    fun listOfWindows(): List<BrowserWindow>? {
        return windows
    }

    /**
     * The navigation, page and bookmark members below act only on the top window. They do nothing,
     * or page returns null, when the stack is empty or the top window's view is not created.
     */
    fun prePage() {
        if (windows!!.size > 0) {
            val p: BrowserWindow = windows!![windows!!.size - 1]
            if (p.view != null) {
                p.prePage()
            }
        }
    }

    fun nextPage() {
        if (windows!!.size > 0) {
            val p: BrowserWindow = windows!![windows!!.size - 1]
            if (p.view != null) {
                p.nextPage()
            }
        }
    }

    val page: WebView? get() {
        if (windows!!.size > 0) {
            val p: BrowserWindow = windows!![windows!!.size - 1]
            if (p.view != null) {
                return p.page
            }
        }
        return null
    }

    fun addBookmark(bookmark: Bookmark?) {
        if (windows!!.size > 0) {
            val p: BrowserWindow = windows!![windows!!.size - 1]
            if (p.view != null) {
                p.addBookMark(bookmark)
            }
        }
    }

    /**
     * Reports the window count to the activity, then rewrites the stored tabs in the background.
     * An empty stack writes nothing, so tabs stored earlier remain.
     */
    fun saveAllTabsAfterUpdate() {

        if (listOfWindows() != null && listOfWindows()!!.isNotEmpty()) {


            getVideoDownloadActivity().checkTabCount(listOfWindows()!!.size.toString())

            // Replace the stored tabs with the URLs of the currently open windows
            // The list is copied here, on the main thread that opens and closes windows.
            val windows = ArrayList(listOfWindows()!!)
            lifecycleScope.launch(TabsManager.saveDispatcher) {
                // Deletes all stored tabs, then inserts one row per window "url" in stack order,
                // bottom first. This runs on the tab saves' dispatcher, one save at a time, iterating
                // over the copy.
                tabsManager.deleteAll(requireActivity())
                for (window in windows) {
                    // Each window's arguments must hold a non-null url; otherwise !! throws inside
                    // the coroutine.
                    tabsManager.insertTab(requireActivity(), window.requireArguments().getString("url")!!)
                }

            }
        }
    }

    /**
     * Deletes the stored tabs on the same dispatcher that saveAllTabsAfterUpdate uses. The tab
     * count is set to "0" at once, without waiting for the deletion to finish.
     */
    private fun clearTabs() {
        if (listOfWindows() != null) {

            lifecycleScope.launch(TabsManager.saveDispatcher) {
                tabsManager.deleteAll(requireActivity())
            }
            getVideoDownloadActivity().checkTabCount("0")
        }
    }

}
