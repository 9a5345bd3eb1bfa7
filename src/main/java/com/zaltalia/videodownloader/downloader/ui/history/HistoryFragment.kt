/*
 * Shows the browsing history stored in HistorySQLite as a searchable list, where the user can open
 * a page in a new browser window, delete one entry or clear everything. Each onCreateView loads
 * every visited page on an IO thread, then passes the list to the adapter and to the empty-state
 * check on the main thread. Typing, the editor action and the search icon each replace
 * visitedPages with the keyword query result. Single deletes, clear-all and opens all index into
 * whichever list was last loaded or searched. Going back removes the fragment and unhides the
 * current browser window.
 */
package com.zaltalia.videodownloader.downloader.ui.history

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zaltalia.videodownloader.R
import com.zaltalia.videodownloader.downloader.VideDownloadActivity
import com.zaltalia.videodownloader.downloader.database.HistorySQLite
import com.zaltalia.videodownloader.downloader.model.VisitedPage
import com.zaltalia.videodownloader.downloader.ui.VideoDownloadFragment
import com.zaltalia.videodownloader.downloader.ui.adapter.HistoryPageAdapter
import com.zaltalia.videodownloader.downloader.ui.browsing.BrowserManager
import com.zaltalia.videodownloader.downloader.utils.CustomDeleteVideoDialog
import com.zaltalia.videodownloader.downloader.utils.Utils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Acts as the activity's back-press listener, the adapter's click callback and the delete dialog's
 * callback, so those classes call back into it.
 */
class HistoryFragment : VideoDownloadFragment(), VideDownloadActivity.OnBackPressedListener,
    HistoryPageAdapter.HistoryPageOnClick, CustomDeleteVideoDialog.CustomDeleteVideo {
    var historyPageAdapter: HistoryPageAdapter? = null
    private var historySQLite: HistorySQLite? = null
    private var searchText: EditText? = null
    private var ivBackPress: ImageView? = null
    private var ivDeleteAll: ImageView? = null
    private lateinit var historySearchBar: LinearLayout
    private var tvErrorMessage: TextView? = null
    private var rootView: View? = null
    private var visitedPagesView: RecyclerView? = null
    /**
     * The list currently on screen: load and search reassign it, while single deletes and
     * clear-all change it in place, so adapter positions must match it.
     */
    var visitedPages = ArrayList<VisitedPage>()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The fragment is retained and its root view is cached until onDestroyView, so on later
        // calls the views and listeners are reused and only the history reload below runs again.
        retainInstance = true
        if (rootView == null) {
            // Registered before inflating, so a back press in the activity is routed to
            // onBackpressed.
            videoDownloadActivity.setOnBackPressedListener(this)
            rootView = inflater.inflate(
                R.layout.history,
                container,
                false
            )
            searchText = rootView?.findViewById(R.id.historySearchText)
            val ivSearchIcon: ImageView? = rootView?.findViewById(R.id.historySearchIcon)
            visitedPagesView = rootView?.findViewById(R.id.visitedPages)
            tvErrorMessage = rootView?.findViewById(R.id.tvErrorMessage)
            ivDeleteAll = rootView?.findViewById(R.id.ivDeleteAll)
            ivBackPress = rootView?.findViewById(R.id.ivBackPress)
            historySearchBar = rootView!!.findViewById(R.id.historySearchBar)
            historyPageAdapter = HistoryPageAdapter(this)
            visitedPagesView?.adapter = historyPageAdapter
            visitedPagesView?.layoutManager = LinearLayoutManager(activity)
            // Returning false reports the action as not consumed, so the editor still does its
            // default handling after the search.
            searchText?.setOnEditorActionListener { _: TextView?, _: Int, _: KeyEvent? ->
                searchGo()
                false
            }
            ivSearchIcon?.setOnClickListener { searchGo() }
            ivBackPress?.setOnClickListener { onBackpressed() }
            ivDeleteAll?.setOnClickListener {
                // With no rows loaded, a toast is shown instead of the confirmation dialog.
                if (visitedPages.isEmpty()) {
                    Utils.showToast(
                        getString(R.string.no_history_found),
                        videoDownloadActivity
                    )
                } else {
                    // The zero position and id are ignored by onDelete, which clears the whole
                    // history whatever it is given.
                    CustomDeleteVideoDialog(
                        videoDownloadActivity,
                        "All history",
                        0,
                        0,
                        this@HistoryFragment
                    )
                }
            }
            // Each text change reruns the keyword query right away, without hiding the keyboard.
            searchText?.addTextChangedListener(object : TextWatcher {
                override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                    searchGo(s.toString())
                }

                override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
                override fun afterTextChanged(s: Editable) {}
            })
        }
        // Runs in the fragment's lifecycle scope, so the load is cancelled if the fragment is
        // destroyed before it finishes.
        lifecycleScope.launch {
            loadHistoryData()
        }
        return rootView
    }

    /**
     * Used for the full list: with no rows the search bar is hidden as well as the message shown,
     * since there is nothing to search.
     */
    fun emptyMessage() {
        if (visitedPages.isEmpty()) {
            tvErrorMessage!!.visibility = View.VISIBLE
            historySearchBar.visibility = View.GONE
        } else {
            tvErrorMessage!!.visibility = View.GONE
            historySearchBar.visibility = View.VISIBLE
        }
    }

    private fun searchGo() {
        // With no focused view, nothing happens: the keyboard is not hidden and no query runs.
        if (requireActivity().currentFocus != null) {
            val v = requireActivity().currentFocus
            Utils.hideSoftKeyboard(activity, v!!.windowToken)
            // The query uses the field's current text, so an empty field is passed to
            // getVisitedPagesByKeyword as an empty keyword.
            visitedPages = historySQLite!!.getVisitedPagesByKeyword(searchText!!.text.toString())
            historyPageAdapter!!.updateSearchList(visitedPages)
        }
    }

    /**
     * The keyboard is hidden before the fragment is removed, while the focused view and its window
     * token still exist.
     */
    override fun onBackpressed() {
        if (requireActivity().currentFocus != null) {
            val v: View = requireActivity().currentFocus!!
            Utils.hideSoftKeyboard(activity, v.windowToken)
        }
        videoDownloadActivity.bottomNav(false)
        val browserManager: BrowserManager? = videoDownloadActivity.browserManager
        browserManager?.unHideCurrentWindow()
        requireActivity().supportFragmentManager.beginTransaction().remove(this).commit()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The view belongs to the activity being destroyed; a re-created activity gets a new one.
        rootView = null
    }

    override fun deleteHistory(position: Int) {
        val sqLite = historySQLite!!
        // The row is removed from the database by its link, then from the list, and only that
        // position is animated out of the adapter.
        val link = visitedPages[position].link
        sqLite.deleteFromHistory(link!!)
        visitedPages.removeAt(position)
        visitedPagesView!!.adapter!!.notifyItemRemoved(position)
        // While a search is typed, the search bar stays so the search can still be changed.
        if (searchText!!.text.isEmpty()) emptyMessage() else emptyMessageSearch()
    }

    override fun openLink(position: Int) {
        // browserClicked runs before the new window is opened with the chosen page's link.
        videoDownloadActivity.browserClicked()
        val browserManager: BrowserManager? = videoDownloadActivity.browserManager
        browserManager?.newWindow(visitedPages[position].link, false)
    }

    override fun onDelete(title: String, position: Int, downloadId: Int) {
        // Database, list and adapter are all cleared, and emptyMessage then hides the search bar,
        // because the list is now empty.
        historySQLite!!.clearHistory()
        visitedPages.clear()
        historyPageAdapter!!.notifyDataSetChanged()
        emptyMessage()
    }

    private fun searchGo(s: String) {
        // Like searchGo(), it depends on a focused view, but it keeps the keyboard open and
        // updates the message for the search result.
        if (requireActivity().currentFocus != null) {
            visitedPages = historySQLite!!.getVisitedPagesByKeyword(s)
            historyPageAdapter!!.updateSearchList(visitedPages)
            emptyMessageSearch()
        }
    }

    /**
     * Leaves the search bar as it is, so a search with no match can still be edited.
     */
    private fun emptyMessageSearch() {
        if (visitedPages.isEmpty()) {
            tvErrorMessage!!.visibility = View.VISIBLE
        } else {
            tvErrorMessage!!.visibility = View.GONE
        }
    }

    // Separate suspend function for loading history data
    private suspend fun loadHistoryData() {
        val historyList = withContext(Dispatchers.IO) {
            // A new HistorySQLite is made on each load and replaces the previous one, and the
            // later search and delete calls use it.
            historySQLite = HistorySQLite(activity)
            historySQLite!!.allVisitedPages
        }

        // Update UI on the main thread
        withContext(Dispatchers.Main) {
            // The loaded list replaces any earlier search result, so the screen shows the full
            // history again.
            visitedPages = historyList
            historyPageAdapter!!.addHistoryList(visitedPages)
            emptyMessage() // Call emptyMessage after data is loaded
        }
    }
}
