/*
 * Robolectric tests of the browser home activity. They cover the start screen, how typed text
 * becomes a URL or a search, WebView windows and their back history, the tabs popup and the
 * saved-tab store, the overflow menu, and VIEW intents from other apps. Windows are checked
 * through the activity's windows list, each window's "url" argument and the shadow WebView's last
 * loaded URL. Saved tabs and history live in a database that later tests read again. The
 * resource-id test reads public.xml from a path relative to the working directory.
 */
package com.zaltalia.videodownloader

import android.content.Intent
import android.net.Uri
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.PopupMenu
import android.widget.PopupWindow
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.zaltalia.videodownloader.downloader.VideDownloadActivity
import com.zaltalia.videodownloader.downloader.WebConnect
import com.zaltalia.videodownloader.downloader.database.HistorySQLite
import com.zaltalia.videodownloader.downloader.database.tabs.TabsManager
import com.zaltalia.videodownloader.downloader.ui.browsing.BrowserManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPopupMenu
import java.io.File
import kotlin.concurrent.thread

/** Start, search, pages, tabs, the menu and links from other apps; the resource-id pins, WebConnect's rules and TabsManager's cap. */
@RunWith(RobolectricTestRunner::class)
class HomeTest {
    /**
     * A getter, so the application of the current test is used each time.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * The search prefix the app uses; a query is appended with spaces encoded as %20.
     */
    private val engine = "https://google.com/search?q="

    @Test fun startShowsHomeScreen() {
        val home = launchHome()
        val a = home.get()
        // With no tabs saved, the tab count shown after the restore is "0".
        waitFor("restored tab count") { a.text(R.id.tvTabsCount) == "0" }
        assertTrue(a.findViewById<EditText>(R.id.web).isShown)
        assertEquals(listOf("Google", "FB Watch"), a.rv(R.id.homeSites).titles())
        assertEquals(listOf("Flashlight", "Direct Message"), a.rv(R.id.rvOurApps).titles())
        assertTrue(a.findViewById<View>(R.id.navigationBar).isShown)
        for (id in listOf(R.id.rlBack, R.id.rlNext, R.id.rlHome, R.id.rlDownload, R.id.rlTabs))
            assertTrue(a.findViewById<View>(id).isShown)
        assertEquals(0.5f, a.findViewById<View>(R.id.prevButton).alpha) // dimmed until a page loads
        a.findViewById<View>(R.id.tvHowDownload).performClick()
        idle()
        val help = a.supportFragmentManager.findFragmentByTag("HelpFragment")!!
        // The help screen hides the bottom navigation bar.
        assertEquals(View.GONE, a.findViewById<View>(R.id.navigationBar).visibility)
        home.rotate() // the activity handles the rotation itself: no rebuild, help stays
        assertTrue(home.get() === a && a.supportFragmentManager.findFragmentByTag("HelpFragment") === help)
        // The help screen is as tall as the activity's layout.
        assertEquals(a.layout.height, help.requireView().height) // fills the screen
        // Back closes help before the recreation.
        @Suppress("DEPRECATION") a.onBackPressed(); idle()
        home.recreate() // rebuilt from its saved state, as after a process restore: the kept BrowserManager serves
        idle()
        val b = home.get()
        // After recreation exactly one BrowserManager is present, and it is the one the activity
        // holds.
        assertEquals(listOf(b.browserManager), b.supportFragmentManager.fragments.filter { it is BrowserManager })
    }

    @Test fun searchUrlSiteTileAndSearchButton() {
        val a = launchHome().get()
        val field = a.findViewById<EditText>(R.id.web)
        field.setText("funny cats")
        // The GO action on the field submits it like a search.
        field.onEditorAction(EditorInfo.IME_ACTION_GO)
        idle()
        assertEquals(listOf(engine + "funny%20cats"), a.urls())
        assertEquals(engine + "funny%20cats", shadowOf(a.topWindow().page).lastLoadedUrl)
        assertEquals("1", a.text(R.id.tvTabsCount))

        field.setText("example.org/page")
        val button = a.findViewById<View>(R.id.rvHeader).firstButton()!! // android:onClick="onClick"
        button.performClick() // nothing focused: no search
        idle()
        assertEquals(1, a.windows.size)
        // Once the field has focus, the same button submits the field's text.
        shadowOf(a).setCurrentFocus(field)
        button.performClick()
        idle()
        assertEquals("http://example.org/page", a.urls().last())

        a.rv(R.id.homeSites).row(0).performClick()
        idle()
        // Tapping a site tile opens its site in a new window, so the count goes to 3.
        assertEquals(listOf(engine + "funny%20cats", "http://example.org/page", "https://www.google.com"), a.urls())
        assertEquals("3", a.text(R.id.tvTabsCount))

        a.rv(R.id.rvOurApps).row(1).performClick() // our apps open outside, no window
        val started = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals("https://play.google.com/store/apps/details?id=com.example.directmessage", started.dataString)
        // Opening the store link adds no window.
        assertEquals(3, a.windows.size)
    }

    @Test fun webConnectTellsUrlsFromSearches() {
        val a = launchHome().get()
        val cases = linkedMapOf(
            "example.com" to "http://example.com",
            "www.example.com/a?b=c" to "http://www.example.com/a?b=c",
            "127.0.0.1:8080/x" to "http://127.0.0.1:8080/x",
            "https://example.com/v" to "https://example.com/v",
            "http://example.com" to "http://example.com",
            "httpbin.org" to "http://httpbin.org", // starts with "http" but has no scheme
            "hello" to "https://duck.test/?q=hello",
            "two words.com" to "https://duck.test/?q=two%20words.com",
            "" to "https://duck.test/?q="
        )
        // Each case goes through its own WebConnect with the given prefix. The linked map keeps
        // insertion order, so the expected values line up with the windows in creation order.
        for ((typed, _) in cases) WebConnect(false, typed, "https://duck.test/?q=", a).connect()
        idle()
        assertEquals(cases.values.toList(), a.urls())
    }

    @Test fun pageHistoryBackNextAndClose() {
        val a = launchHome().get()
        val one = "https://example.com/one"
        val two = "https://example.com/two"
        a.browserManager!!.newWindow(one, false)
        idle()
        val w = a.topWindow()
        shadowOf(w.page).pushEntryToHistory(one) // the page's own history, as the WebView keeps it
        val progress = w.requireView().findViewById<ProgressBar>(R.id.loadingPageProgress)
        // Below 100 the bar shows the value; at 100 it hides.
        shadowOf(w.page).webChromeClient.onProgressChanged(w.page, 40)
        assertEquals(View.VISIBLE, progress.visibility)
        assertEquals(40, progress.progress)
        shadowOf(w.page).webChromeClient.onProgressChanged(w.page, 100)
        assertEquals(View.GONE, progress.visibility)

        // finishPage records the page in history and saves it as the window's tab.
        w.finishPage(one)
        assertEquals(one, HistorySQLite(a).allVisitedPages.first().link)
        assertEquals(1f, a.findViewById<View>(R.id.prevButton).alpha)
        val tabs = TabsManager()
        // TabsManager is read off the main thread, and the save is waited for.
        waitFor("tab saved") { offMain { tabs.loadTabs(app).map { it.link } } == listOf(one) }

        shadowOf(w.page).pushEntryToHistory(two) // a link followed in the page
        w.finishPage(two)
        // History lists the newest page first.
        assertEquals(listOf(two, one), HistorySQLite(a).allVisitedPages.map { it.link })
        // The same tab entry is updated in place, so one link remains.
        waitFor("tab updated") { offMain { tabs.loadTabs(app).map { it.link } } == listOf(two) }

        // Back and Next move through the WebView's own history.
        a.findViewById<View>(R.id.rlBack).performClick()
        assertEquals(one, w.page.url)
        a.findViewById<View>(R.id.rlNext).performClick()
        assertEquals(two, w.page.url)

        // The back key goes back in the page first and leaves the window open.
        a.pressBack()
        assertEquals(one, w.page.url)
        assertEquals(listOf(w), a.windows)
        a.pressBack() // nothing left to go back to: the window closes
        assertTrue(a.windows.isEmpty())
        assertFalse(w.isAdded)
        // Closing the last window also removes its saved tab.
        waitFor("saved tabs cleared") { offMain { tabs.loadTabs(app) }.isEmpty() }
    }

    @Test fun restartReopensSavedTabs() {
        val first = launchHome()
        val a = first.get()
        val tabs = TabsManager()
        val links = listOf("https://example.com/a", "https://example.com/b")
        for (link in links) {
            a.browserManager!!.newWindow(link, false)
            idle()
            a.topWindow().finishPage(link)
            waitFor("tab saved") { offMain { tabs.loadTabs(app).map { it.link } }.lastOrNull() == link }
        }
        // The first activity is destroyed fully, so the second one must restore its tabs from
        // storage.
        first.pause().stop().destroy()

        val b = launchHome().get()
        waitFor("tabs reopened") { b.windows.size == 2 }
        assertEquals(links, b.urls())
        // Each restored window loads its saved link, in the saved order.
        assertEquals(links, b.windows.map { shadowOf(it.page).lastLoadedUrl })
        assertEquals("2", b.text(R.id.tvTabsCount))
        // The restore bar stays visible until the top restored page finishes.
        val bar = b.findViewById<View>(R.id.recentTabProgressBar)
        assertEquals(View.VISIBLE, bar.visibility)
        b.topWindow().finishPage(links[1])
        assertEquals(View.GONE, bar.visibility)
    }

    @Test fun tabsPopupSwitchCloseAddDoneCloseAll() {
        val a = launchHome().get()
        for (i in 0..2) a.browserManager!!.newWindow("https://example.com/t$i", false)
        idle()
        // The windows in creation order, t0 to t2.
        val (w0, w1, w2) = a.windows

        var pop = a.openTabs()
        val list = pop.contentView.findViewById<RecyclerView>(R.id.rvPopWindow)
        assertEquals(3, list.adapter!!.itemCount)
        assertEquals(View.GONE, pop.contentView.findViewById<View>(R.id.tvErrorMessage).visibility)
        assertEquals(w0.page.title, list.row(0).findViewById<TextView>(R.id.tvWindowTitle).text)
        // Switching moves the chosen window to the end of the list, which is the top: [w1, w2,
        // w0].
        list.row(0).performClick() // switch
        idle()
        assertFalse(pop.isShowing)
        assertEquals(listOf(w1, w2, w0), a.windows)
        // Only the top window is visible.
        assertEquals(View.VISIBLE, w0.requireView().visibility)
        assertEquals(View.GONE, w2.requireView().visibility)

        pop = a.openTabs()
        // Row 0 is w1 at this point, and its close button removes it.
        pop.contentView.findViewById<RecyclerView>(R.id.rvPopWindow).row(0)
            .findViewById<View>(R.id.ivCloseWindow).performClick() // close one
        idle()
        assertFalse(pop.isShowing)
        assertEquals(listOf(w2, w0), a.windows)
        assertFalse(w1.isAdded)
        assertEquals("2", a.text(R.id.tvTabsCount))

        pop = a.openTabs()
        // Adding hides every window and shows the home sites.
        pop.contentView.findViewById<View>(R.id.ivAddWindow).performClick() // add: back to home
        assertFalse(pop.isShowing)
        assertTrue(a.windows.all { it.requireView().visibility == View.GONE })
        assertTrue(a.findViewById<View>(R.id.homeSites).isShown)

        pop = a.openTabs()
        // Done shows the top window again.
        pop.contentView.findViewById<View>(R.id.tvDone).performClick()
        assertFalse(pop.isShowing)
        assertEquals(View.VISIBLE, w0.requireView().visibility)

        pop = a.openTabs()
        pop.contentView.findViewById<View>(R.id.tvCloseAllTabs).performClick()
        idle()
        assertFalse(pop.isShowing)
        assertTrue(a.windows.isEmpty())
        assertFalse(w0.isAdded || w2.isAdded)
        assertEquals("0", a.text(R.id.tvTabsCount))
        val tabs = TabsManager()
        waitFor("saved tabs cleared") { offMain { tabs.loadTabs(app) }.isEmpty() }

        pop = a.openTabs()
        // With no windows, the popup shows its error message.
        assertEquals(View.VISIBLE, pop.contentView.findViewById<View>(R.id.tvErrorMessage).visibility)
    }

    @Test fun menuEntries() {
        val home = launchHome()
        val a = home.get()
        // Opens the second home site in a new window.
        a.rv(R.id.homeSites).row(1).performClick()
        idle()
        val w = a.topWindow()
        assertEquals(View.VISIBLE, w.requireView().visibility)
        home.rotate() // with a page shown: the same activity, one BrowserManager, the same window
        assertTrue(home.get() === a)
        assertEquals(listOf(a.browserManager), a.supportFragmentManager.fragments.filter { it is BrowserManager })
        assertEquals(listOf(w), a.windows)
        val header = a.findViewById<View>(R.id.rvHeader) // the search field and menu stay above the page
        // The page's top sits at or below the header's bottom.
        assertTrue(header.isShown && w.requireView().windowTop() >= header.windowTop() + header.height)
        a.findViewById<View>(R.id.ibMenu).performClick()
        val menu: PopupMenu = ShadowPopupMenu.getLatestPopupMenu()
        assertFalse(menu.menu.findItem(R.id.navAddBookMark).isVisible)
        // Calls the popup's item listener directly, as a tap on the item would.
        fun pick(id: Int) {
            shadowOf(menu).onMenuItemClickListener.onMenuItemClick(menu.menu.findItem(id))
            idle()
        }
        val fm = a.supportFragmentManager
        pick(R.id.navNewTab)
        assertEquals(View.GONE, w.requireView().visibility)
        assertTrue(a.findViewById<View>(R.id.homeSites).isShown)
        val screens = listOf(
            R.id.navHowToDownload to "HelpFragment", R.id.navBookMark to "Bookmarks",
            R.id.navHistory to "History", R.id.navSettings to "Settings"
        )
        for ((id, tag) in screens) {
            pick(id)
            // After each pick only that screen's fragment exists, so opening one removes the one
            // before.
            assertEquals(listOf(tag), screens.map { it.second }.filter { fm.findFragmentByTag(it) != null })
            assertEquals(View.GONE, a.findViewById<View>(R.id.navigationBar).visibility)
            // The height check follows a frames() call so that it reads a laid-out view.
            frames()
            assertEquals(a.layout.height, fm.findFragmentByTag(tag)!!.requireView().height)
        }
        pick(R.id.navRate)
        val rate = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, rate.action)
        assertEquals("https://play.google.com/store/apps/details?id=com.zaltalia.videodownloader", rate.dataString)
        pick(R.id.navShare)
        val share = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, share.action)
        @Suppress("DEPRECATION")
        val send = share.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith("id=com.zaltalia.videodownloader"))
    }

    @Test fun viewIntentOpensItsLink() {
        val link = "http://127.0.0.1:8089/x"
        // The link arrives as a VIEW intent at launch and opens as the only window.
        val home = launchHome(Intent(Intent.ACTION_VIEW, Uri.parse(link)))
        val a = home.get()
        assertEquals(listOf(link), a.urls())
        assertEquals(link, shadowOf(a.topWindow().page).lastLoadedUrl)
        assertEquals(View.VISIBLE, a.topWindow().requireView().visibility)
        // Coming back to the app must not handle the launch intent again.
        home.pause().stop().restart().resume() // the user leaves the app and comes back: no second tab
        idle()
        assertEquals(listOf(link), a.urls())
    }

    @Test fun tabsManagerKeepsTheLastTwelveInOrder() {
        val tabs = TabsManager()
        val links = (0..12).map { "https://example.com/tab$it" }
        val saved = offMain {
            // Thirteen links into a store that keeps twelve.
            links.forEach { tabs.insertTab(app, it) }
            tabs.loadTabs(app).map { it.link }
        }
        // tab1 to tab12 remain; tab0, the first inserted, is gone.
        assertEquals(links.drop(1), saved) // the oldest goes, the rest stay oldest first
        val cleared = offMain {
            tabs.deleteAll(app)
            tabs.insertTab(app, links[0])
            // A new TabsManager reads the same stored tabs, so the data persists beyond one
            // instance.
            TabsManager().loadTabs(app).map { it.link }
        }
        assertEquals(listOf(links[0]), cleared)
    }

    /** public.xml must give each resource the id the first commit's R.java names for it. */
    @Test fun resourceIdsMatchR() {
        val res = app.resources
        // These four ids must resolve to entries with the given names.
        assertEquals("searchEngine", res.getResourceEntryName(R.string.searchEngine))
        assertEquals("ic_google", res.getResourceEntryName(R.drawable.ic_google))
        assertEquals("videourl_filters", res.getResourceEntryName(R.array.videourl_filters))
        assertEquals("Theme.VideoDownloader", res.getResourceEntryName(R.style.Theme_VideoDownloader))
        assertTrue(res.getStringArray(R.array.videourl_filters).isNotEmpty())
        val popup = android.view.ContextThemeWrapper(app, R.style.Theme_VideoDownloader).let {
            android.view.LayoutInflater.from(it).inflate(R.layout.browser_pop_window, null)
        }
        assertNotNull(popup.findViewById<View>(R.id.rvPopWindow))
        // The popup layout inflates its own views, so it has no id from the main screen.
        assertNull(popup.findViewById<View>(R.id.web))
        // Captures type, name and hex id from each public entry. The attributes must appear in
        // this order to match.
        val pins = Regex("""<public type="(\w+)" name="([\w.]+)" id="0x(\w+)"""")
            .findAll(File("src/main/res/values/public.xml").readText()).toList()
        // Guards against the regex matching nothing, which would let the loop pass with no checks.
        assertTrue(pins.size > 200)
        for (pin in pins) {
            val (type, name, hex) = pin.destructured
            // Reads the field from R's nested class for the type. Dots in a name become
            // underscores in R, so "Theme.VideoDownloader" becomes Theme_VideoDownloader.
            val id = Class.forName("${R::class.java.name}\$$type").getField(name.replace('.', '_')).getInt(null)
            // The hex is parsed as a Long and narrowed, so an id above Int.MAX_VALUE becomes the
            // same 32 bits as a negative Int instead of failing to parse.
            assertEquals("$type/$name", hex.toLong(16).toInt(), id)
            // The id must also map back to the same type and name at run time.
            assertEquals("$type/$name", "$type/$name", res.getResourceTypeName(id) + "/" + res.getResourceEntryName(id))
        }
    }

    // --- helpers ---

    private fun VideDownloadActivity.urls() = windows.map { it.requireArguments().getString("url") }

    /**
     * The y offset of the view in its window.
     */
    private fun View.windowTop() = IntArray(2).also { getLocationInWindow(it) }[1]

    /**
     * The text of a TextView in the activity, taken as a String.
     */
    private fun VideDownloadActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun VideDownloadActivity.rv(id: Int) = findViewById<RecyclerView>(id)

    /** Taps the tabs button and returns the popup it shows. */
    private fun VideDownloadActivity.openTabs(): PopupWindow {
        // Taps the tabs button and returns the popup it opens, asserting that the popup is
        // showing.
        findViewById<View>(R.id.rlTabs).performClick()
        idle()
        // The most recently shown popup window.
        val pop = shadowOf(app).latestPopupWindow
        assertTrue(pop.isShowing)
        return pop
    }

    /**
     * A full press: a key down, then a key up, then idle.
     */
    private fun VideDownloadActivity.pressBack() {
        dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        idle()
    }

    private fun RecyclerView.row(i: Int): View {
        // Lays the list out on a 1080 by 1920 area only when row i is not yet attached.
        if (childCount <= i) {
            measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
            layout(0, 0, 1080, 1920)
        }
        return getChildAt(i)
    }

    private fun RecyclerView.titles() =
        (0 until adapter!!.itemCount).map { row(it).findViewById<TextView>(R.id.videoSiteTitle).text.toString() }

    /**
     * Depth-first: returns the view itself if it is a Button, or the first Button found among its
     * children in order.
     */
    private fun View.firstButton(): Button? = this as? Button
        ?: (this as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { g.getChildAt(it).firstButton() } }

    /** Room refuses the main thread, so the app's database calls run on another one here too. */
    private fun <T> offMain(block: () -> T): T {
        var result: Result<T>? = null
        // runCatching captures any exception on the worker thread, and getOrThrow rethrows it on
        // the caller. join makes the result visible to the caller.
        thread { result = runCatching(block) }.join()
        return result!!.getOrThrow()
    }
}
