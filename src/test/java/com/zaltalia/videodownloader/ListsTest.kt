/*
 * Drives the bookmarks, history and help screens of VideDownloadActivity under Robolectric,
 * tapping their views and checking both what the lists show and what the SQLite helpers store.
 * Each test launches the home activity, opens a screen through one of the activity's click methods
 * and finds the fragment by its tag. RecyclerViews are measured and laid out by hand with rows()
 * so that row views exist to read and tap. Dialogs are reached through ShadowDialog's latest
 * dialog, so each tap in a dialog has to follow right after the action that opened it. Stored
 * state is read back through new BookmarksSQLite and HistorySQLite instances and compared with
 * what the screen shows.
 */
package com.zaltalia.videodownloader

import android.content.ClipboardManager
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.zaltalia.videodownloader.downloader.VideDownloadActivity
import com.zaltalia.videodownloader.downloader.database.BookmarksSQLite
import com.zaltalia.videodownloader.downloader.database.HistorySQLite
import com.zaltalia.videodownloader.downloader.model.Bookmark
import com.zaltalia.videodownloader.downloader.model.VisitedPage
import com.zaltalia.videodownloader.downloader.ui.bookmarks.BookmarksFragment
import com.zaltalia.videodownloader.downloader.ui.history.HistoryFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Bookmarks, history and help, and the checks those screens make. */
@RunWith(RobolectricTestRunner::class)
class ListsTest {
    /**
     * Computed on each access rather than stored, so it always returns the application Robolectric
     * holds at that moment.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Lays the list out at a fixed 1080 by 1920 size so the adapter binds rows. Only the children
     * attached after that layout are returned, which are the rows that fit the height, not every
     * item in the data.
     */
    private fun RecyclerView.rows(): List<View> {
        measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        layout(0, 0, 1080, 1920)
        return (0 until childCount).map { getChildAt(it) }
    }

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()
    /**
     * Every tap is followed by idle() before the caller checks anything. The performClick result
     * is returned.
     */
    private fun View.click(id: Int) = findViewById<View>(id).performClick().also { idle() }
    /**
     * Only the newest dialog can be reached this way, so callers use it straight after the tap
     * that opened that dialog.
     */
    private fun latestDialogView(): View = ShadowDialog.getLatestDialog().window!!.decorView

    /**
     * Reads every stored bookmark as cursor columns 3 and 4, which the tests compare with title
     * and URL. The sequence ends when moveToNext returns false, and use closes the cursor once the
     * list is built or if reading throws.
     */
    private fun storedBookmarks(): List<Pair<String?, String?>> = BookmarksSQLite(app).getBookmarks().use {
        generateSequence { if (it.moveToNext()) it.getString(3) to it.getString(4) else null }.toList()
    }

    /**
     * The fragment is looked up by its "Bookmarks" tag, and waitFor holds until its bookmarks list
     * is non-null, so later row reads see the loaded data.
     */
    private fun openBookmarks(activity: VideDownloadActivity): BookmarksFragment {
        activity.bookmarksClicked(); idle()
        val fragment = activity.supportFragmentManager.findFragmentByTag("Bookmarks") as BookmarksFragment
        waitFor("bookmarks loaded") { fragment.bookmarks != null }
        return fragment
    }

    private fun bookmarkRows(fragment: BookmarksFragment) =
        fragment.requireView().findViewById<RecyclerView>(R.id.bookmarks).rows()

    /** Opens the row's menu sheet and taps [entry] in it. */
    private fun bookmarkMenu(fragment: BookmarksFragment, row: Int, entry: Int) {
        // The row menu is a dialog, so the entry is looked up in the latest dialog's view. The row
        // argument is an index into the visible rows only.
        bookmarkRows(fragment)[row].click(R.id.bookmarkMenu)
        latestDialogView().click(entry)
    }

    /**
     * Adds four bookmarks with a window open and then walks the screen. A row tap loads the URL
     * and closes the screen, edit renames the bookmark in both the store and the list, copy puts
     * the URL on the clipboard, delete removes one bookmark, and select mode deletes the checked
     * rows.
     */
    @Test
    fun bookmarksAddOpenEditCopyDeleteAndDeleteSelected() {
        val home = launchHome()
        val activity = home.get()
        val urls = (1..4).map { "https://bookmark$it.example/" }
        // Only the latest toast is checked, so the assertion covers the last of the four adds.
        activity.browserManager!!.newWindow(urls[0], false); idle()
        urls.forEachIndexed { i, u -> activity.browserManager!!.addBookmark(Bookmark().apply { title = "Site $i"; url = u }) }
        assertEquals("Added", ShadowToast.getTextOfLatestToast())

        var fragment = openBookmarks(activity)
        // Rows come out in the order the bookmarks were added, Site 0 to Site 3.
        assertEquals(listOf("Site 0", "Site 1", "Site 2", "Site 3"), bookmarkRows(fragment).map { it.text(R.id.bookmarkTitle) })
        bookmarkRows(fragment)[1].performClick(); idle()
        assertEquals(urls[1], shadowOf(activity.topWindow().page).lastLoadedUrl)
        // Opening a bookmark also removes the fragment, so the test opens the screen again and
        // uses the new fragment.
        assertNull(activity.supportFragmentManager.findFragmentByTag("Bookmarks"))

        fragment = openBookmarks(activity)
        bookmarkMenu(fragment, 0, R.id.tvEditBookmark)
        latestDialogView().findViewById<EditText>(R.id.etBookmarkDesc).setText("Renamed")
        latestDialogView().findViewById<EditText>(R.id.etBookmarkUrl).setText("https://renamed.example/")
        latestDialogView().click(R.id.tvDialogRename)
        // Edit updates the first stored row in place. Index 0 holds the new title and URL, and no
        // extra row is added.
        assertEquals("Renamed" to "https://renamed.example/", storedBookmarks()[0])
        assertEquals("Renamed", bookmarkRows(fragment)[0].text(R.id.bookmarkTitle))

        bookmarkMenu(fragment, 2, R.id.tvCopyLink)
        val clipboard = activity.getSystemService(ClipboardManager::class.java)
        assertEquals(urls[2], clipboard.primaryClip!!.getItemAt(0).text.toString())

        // Row 1 is still the urls[1] bookmark. Once the second dialog confirms, the store keeps
        // the renamed one, urls[2] and urls[3] in that order.
        bookmarkMenu(fragment, 1, R.id.tvDeleteBookmark)
        latestDialogView().click(R.id.tvDialogDelete)
        assertEquals(listOf("https://renamed.example/", urls[2], urls[3]), storedBookmarks().map { it.second })

        // The first select-all press makes the rows checkable. Rows 0 and 2 (the renamed bookmark
        // and urls[3]) are then checked, and a second press of the same button deletes the two
        // checked bookmarks, leaving only urls[2].
        fragment.requireView().click(R.id.ivSelectAll)
        bookmarkRows(fragment).let { it[0].click(R.id.cbSelect); it[2].click(R.id.cbSelect) }
        assertEquals("2 selected", fragment.requireView().text(R.id.tvToolbarTile))
        fragment.requireView().click(R.id.ivSelectAll)
        assertEquals(listOf(urls[2]), storedBookmarks().map { it.second })
        // The store changes before the list does, so the rows are rechecked with waitFor until
        // they show the single remaining URL.
        waitFor("list reloaded") { bookmarkRows(fragment).map { it.text(R.id.tvUrl) } == listOf(urls[2]) }

        // A check stays with its bookmark when the rows are reused for others while scrolling.
        (1..30).forEach { activity.browserManager!!.addBookmark(Bookmark().apply { title = "More $it"; url = "https://more$it.example/" }) }
        // Leaving the screen and opening it again makes a new fragment that loads all 31
        // bookmarks: the one left plus the 30 just added.
        activity.browserClicked(); idle()
        fragment = openBookmarks(activity)
        fragment.requireView().click(R.id.ivSelectAll)
        bookmarkRows(fragment)[0].click(R.id.cbSelect)
        val list = fragment.requireView().findViewById<RecyclerView>(R.id.bookmarks)
        // Scrolling 4000 pixels down and back pushes rows out of the 1920-pixel layout so their
        // views are bound to other items. For each visible row, the checkbox must match the
        // isCheck flag of the item at that row's adapter position.
        for (dy in listOf(4000, -4000)) {
            list.scrollBy(0, dy)
            assertEquals(list.rows().map { fragment.bookmarks!![list.getChildAdapterPosition(it)].isCheck },
                list.rows().map { it.findViewById<CheckBox>(R.id.cbSelect).isChecked })
        }
        // Only the first item was checked, so the counter still reads one after both scrolls.
        assertEquals("1 selected", fragment.requireView().text(R.id.tvToolbarTile))

        home.recreate() // rebuilt, as after a process restore: the kept fragment makes its view anew
        idle()
        // The same fragment object is kept across recreate, and its new view's context must be the
        // new activity, not the destroyed one.
        assertSame(home.get(), fragment.requireView().context)
    }

    /**
     * Each empty field is refused with its own toast. The dialog stays open and the stored
     * bookmark keeps its title and URL.
     */
    @Test
    fun bookmarkEditRefusesAnEmptyTitleOrUrl() {
        val activity = launchHome().get()
        activity.browserManager!!.newWindow("https://keep.example/", false); idle()
        activity.browserManager!!.addBookmark(Bookmark().apply { title = "Keep"; url = "https://keep.example/" })
        bookmarkMenu(openBookmarks(activity), 0, R.id.tvEditBookmark)
        // The dialog object is kept so that both presses go to this same dialog.
        val dialog = ShadowDialog.getLatestDialog()
        val title = dialog.findViewById<EditText>(R.id.etBookmarkDesc)
        val url = dialog.findViewById<EditText>(R.id.etBookmarkUrl)
        title.setText("")
        dialog.findViewById<View>(R.id.tvDialogRename).performClick()
        assertEquals("Please enter bookmark title...", ShadowToast.getTextOfLatestToast())
        title.setText("New title"); url.setText("")
        dialog.findViewById<View>(R.id.tvDialogRename).performClick()
        assertEquals("Please enter url...", ShadowToast.getTextOfLatestToast())
        assertTrue(dialog.isShowing)
        assertEquals(listOf("Keep" to "https://keep.example/"), storedBookmarks())
    }

    /**
     * The rows argument is the count the caller expects. The wait holds until the adapter and the
     * fragment's visitedPages list both have that many entries.
     */
    private fun openHistory(activity: VideDownloadActivity, rows: Int): HistoryFragment {
        activity.historyClicked(); idle()
        val fragment = activity.supportFragmentManager.findFragmentByTag("History") as HistoryFragment
        waitFor("history loaded") { fragment.historyPageAdapter!!.itemCount == rows && fragment.visitedPages.size == rows }
        return fragment
    }

    private fun historyRows(fragment: HistoryFragment) =
        fragment.requireView().findViewById<RecyclerView>(R.id.visitedPages).rows()

    /**
     * Visits three pages, then checks newest-first order, a search that ignores case, opening a
     * row, deleting one row and then clearing all.
     */
    @Test
    fun historyListSearchOpenDeleteAndClear() {
        val activity = launchHome().get()
        val links = listOf("https://one.example/", "https://two.example/", "https://three.example/")
        // Each link is opened in a new window and finished with the link itself, and the rows
        // later show that link as their title text.
        links.forEach { activity.browserManager!!.newWindow(it, false); idle(); activity.topWindow().finishPage(it) }

        var fragment = openHistory(activity, 3)
        // The newest visit comes first, so the rows are the visits in reverse order.
        assertEquals(links.reversed(), historyRows(fragment).map { it.text(R.id.visitedPageTitle) })
        val search = fragment.requireView().findViewById<EditText>(R.id.historySearchText)
        assertTrue(search.requestFocus())
        shadowOf(activity).setCurrentFocus(search) // Robolectric's activity reports focus only when told
        search.setText("TWO")
        // The search text TWO is upper case, yet it still finds the two.example page.
        assertEquals(listOf(links[1]), historyRows(fragment).map { it.text(R.id.visitedPageTitle) })
        historyRows(fragment)[0].performClick(); idle()
        assertEquals(links[1], shadowOf(activity.topWindow().page).lastLoadedUrl)
        assertNull(activity.supportFragmentManager.findFragmentByTag("History"))

        fragment = openHistory(activity, 3)
        // Opening two.example from the search did not add to the list, so row 0 is still
        // three.example. Deleting it leaves two.example and one.example, newest first.
        historyRows(fragment)[0].click(R.id.visitedPageDelete)
        assertEquals(listOf(links[1], links[0]), HistorySQLite(app).allVisitedPages.map { it.link })
        assertEquals(2, historyRows(fragment).size)
        // Delete-all asks for confirmation in a dialog. Once that is confirmed, the store is empty
        // and the error message view is shown.
        fragment.requireView().click(R.id.ivDeleteAll)
        latestDialogView().click(R.id.tvDialogDelete)
        assertTrue(HistorySQLite(app).allVisitedPages.isEmpty())
        assertEquals(View.VISIBLE, fragment.requireView().findViewById<View>(R.id.tvErrorMessage).visibility)
    }

    /**
     * With nothing stored, both the screen's delete-all and the settings entry for clearing
     * history show a toast instead of a dialog: two toasts in all, and no dialog is created.
     */
    @Test
    fun clearingAnEmptyHistoryOnlySaysThereIsNone() {
        val activity = launchHome().get()
        val fragment = openHistory(activity, 0)
        assertEquals(View.VISIBLE, fragment.requireView().findViewById<View>(R.id.tvErrorMessage).visibility)
        fragment.requireView().click(R.id.ivDeleteAll)
        assertEquals("No history found", ShadowToast.getTextOfLatestToast())
        activity.optionsClicked(); idle()
        activity.findViewById<View>(R.id.tvClearBrowserHistory).performClick(); idle()
        assertEquals(2, ShadowToast.shownToastCount())
        assertNull(ShadowDialog.getLatestDialog())
    }

    /**
     * Works on HistorySQLite directly. A repeated link replaces its earlier entry and moves to the
     * top with the newer title. Keyword search matches the title or the link, ignores case, and
     * treats % and _ as plain characters.
     */
    @Test
    fun historyKeywordSearchIsLiteralAndARevisitMovesToTheTop() {
        val history = HistorySQLite(app)
        fun visit(title: String, link: String) = history.addPageToHistory(VisitedPage().also { it.title = title; it.link = link })
        visit("Cute Cats", "https://pets.example/cats")
        visit("Morning News", "https://news.example/today")
        visit("Dogs", "https://pets.example/dogs?off=50%")
        visit("Cats again", "https://pets.example/cats")
        // Only the last path segment is compared, so the three entries read cats, dogs?off=50% and
        // today.
        fun links(pages: List<VisitedPage>) = pages.map { it.link!!.substringAfterLast('/') }
        // Four visits leave three entries, because the second cats visit took the place of the
        // first and is now the newest.
        assertEquals(listOf("cats", "dogs?off=50%", "today"), links(history.allVisitedPages))
        assertEquals("Cats again", history.allVisitedPages[0].title)
        assertEquals(listOf("cats", "dogs?off=50%"), links(history.getVisitedPagesByKeyword("PETS")))
        assertEquals(listOf("today"), links(history.getVisitedPagesByKeyword("morning")))
        // 50% matches only the link that contains those characters. An underscore matches nothing,
        // and an empty keyword returns all three entries.
        assertEquals(listOf("dogs?off=50%"), links(history.getVisitedPagesByKeyword("50%")))
        assertTrue(history.getVisitedPagesByKeyword("_").isEmpty())
        assertEquals(3, history.getVisitedPagesByKeyword("").size)
    }

    /**
     * Checks the four-page help screen: the dot indicator, the button label turning to Start on
     * the last page, and the navigation bar hidden while help shows. It also checks leaving by
     * Start or by back, and that help survives recreate.
     */
    @Test
    fun helpPagesNextStartAndBack() {
        val home = launchHome()
        val activity = home.get()
        activity.findViewById<View>(R.id.tvHowDownload).performClick(); idle()
        fun help() = activity.supportFragmentManager.findFragmentByTag("HelpFragment")
        val view = help()!!.requireView()
        val dots = view.findViewById<android.widget.LinearLayout>(R.id.dotsLayout)
        assertEquals(4, dots.childCount)
        assertEquals("Next", view.text(R.id.btnNext))
        // Three Next presses move from page 0 to page 3, the last of the four.
        repeat(3) { view.click(R.id.btnNext) }
        assertEquals(3, view.findViewById<ViewPager2>(R.id.viewPagerHelp).currentItem)
        assertEquals("Start", view.text(R.id.btnNext))
        // Only the dot for the current page uses the selected_dot drawable.
        assertEquals(listOf(false, false, false, true), (0 until 4).map {
            shadowOf((dots.getChildAt(it) as ImageView).drawable).createdFromResId == R.drawable.selected_dot
        })
        assertEquals(View.GONE, activity.findViewById<View>(R.id.navigationBar).visibility)
        // On the last page the button closes help and the navigation bar shows again.
        view.click(R.id.btnNext)
        assertNull(help())
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.navigationBar).visibility)

        activity.helpClicked(); idle()
        assertFalse(help() == null)
        // A back press also removes the help fragment.
        @Suppress("DEPRECATION") activity.onBackPressed(); idle()
        assertNull(help())

        activity.helpClicked(); idle()
        home.recreate() // rebuilt from its saved state, as after a process restore: help comes back
        idle()
        val restored = home.get().supportFragmentManager.findFragmentByTag("HelpFragment")!!
        // The restored help screen builds all four dots again.
        assertEquals(4, restored.requireView().findViewById<android.widget.LinearLayout>(R.id.dotsLayout).childCount)
    }
}
