/*
 * Shows the saved bookmarks as a list and lets the user open, rename, delete, copy or bulk-delete
 * them. When the view is first created, the fragment wires the toolbar buttons and registers as
 * the activity's back-press listener. It then reads rows from BookmarksSQLite on the IO dispatcher
 * and hands the list to BookmarksAdapter on the main thread. The fragment and adapter share the
 * bookmarks list by index, so every position-based callback from the adapter or a dialog changes
 * both the database row and the list entry at that position. The selectAllActive flag switches the
 * toolbar between normal mode and multi-select delete mode.
 */
package com.zaltalia.videodownloader.downloader.ui.bookmarks

import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zaltalia.videodownloader.R
import com.zaltalia.videodownloader.downloader.VideDownloadActivity
import com.zaltalia.videodownloader.downloader.database.BookmarksSQLite
import com.zaltalia.videodownloader.downloader.model.BookMarksItem
import com.zaltalia.videodownloader.downloader.ui.VideoDownloadFragment
import com.zaltalia.videodownloader.downloader.ui.adapter.BookmarksAdapter
import com.zaltalia.videodownloader.downloader.utils.CustomDeleteVideoDialog
import com.zaltalia.videodownloader.downloader.utils.CustomRenameBookmarkDialog
import com.zaltalia.videodownloader.downloader.utils.UtilsVd
import com.google.android.material.bottomsheet.BottomSheetDialog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Receives the adapter's row and menu clicks and the rename and delete dialog results, each of
 * which reports back by list position.
 */
class BookmarksFragment : VideoDownloadFragment(), VideDownloadActivity.OnBackPressedListener,
    BookmarksAdapter.BookMarksOnClick, CustomDeleteVideoDialog.CustomDeleteVideo,
    CustomRenameBookmarkDialog.CustomRenameBookmark {
    private var view: View? = null
    var bookmarksAdapter: BookmarksAdapter? = null

    /**
     * Set only by loadBookmarksData and null until the first load finishes; the callbacks that use
     * !! on it assume the load has completed.
     */
    var bookmarks: MutableList<BookMarksItem>? = null
    private var bookmarksView: RecyclerView? = null
    private var bookmarksSQLite: BookmarksSQLite? = null
    private var ivBackPress: ImageView? = null
    private var ivSelectAll: ImageView? = null
    private var tvToolbarTile: TextView? = null
    private var tvErrorMessage: TextView? = null
    /**
     * True while in multi-select mode; both toolbar buttons change their action depending on it.
     */
    private var selectAllActive = false
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Keeps this fragment instance across configuration changes, so its fields survive.
        retainInstance = true
        // The layout is inflated and wired once per view; all listeners, the adapter and the load
        // are set up only here. onDestroyView drops the view, so a re-created activity gets a new one.
        if (view == null) {
            view = inflater.inflate(R.layout.bookmarks, container, false)
            bookmarksView = view?.findViewById(R.id.bookmarks)
            bookmarksSQLite = BookmarksSQLite(requireActivity())
            ivBackPress = view?.findViewById(R.id.ivBackPress)
            ivSelectAll = view?.findViewById(R.id.ivSelectAll)
            tvToolbarTile = view?.findViewById(R.id.tvToolbarTile)
            tvErrorMessage = view?.findViewById(R.id.tvErrorMessage)

            // In selection mode the back arrow only leaves selection mode, so one tap never closes
            // the fragment while rows are checked.
            ivBackPress?.setOnClickListener {
                if (selectAllActive) {
                    selectAll(false)
                } else {
                    onBackpressed()
                }
            }
            // The same button first enters selection mode, then, once that mode is active, deletes
            // the checked rows.
            ivSelectAll?.setOnClickListener {
                if (selectAllActive) {
                    deleteSelectedBookmarks()
                } else {
                    selectAll(true)
                }
            }
            videoDownloadActivity.setOnBackPressedListener(this)
            bookmarksAdapter = BookmarksAdapter(this)
            bookmarksView?.adapter = bookmarksAdapter
            bookmarksView?.layoutManager = LinearLayoutManager(activity)
            lifecycleScope.launch {
                loadBookmarksData()
            }
        }
        return view
    }


    override fun onDestroyView() {
        super.onDestroyView()
        // The view and its helpers belong to the activity being destroyed; the new view starts
        // outside selection mode.
        view = null
        selectAllActive = false
    }

    /**
     * Collects the ids of checked items, drops null ids and removes those rows in one database
     * call. The reload is launched, not awaited, so the adapter and toolbar calls below run first;
     * the reload later replaces bookmarks and pushes the new list to the adapter.
     */
    private fun deleteSelectedBookmarks() {
        if (bookmarksAdapter != null) {
            val selectedBookmarksListId = ArrayList<Int?>()
            for (item in bookmarks!!) {
                if (item.isCheck) {
                    selectedBookmarksListId.add(item.id)
                }
            }
            bookmarksSQLite!!.deleteRowsByIds(ArrayList(selectedBookmarksListId.filterNotNull()))

            lifecycleScope.launch {
                loadBookmarksData()
            }
            bookmarksAdapter!!.deleteBookMark(0, false, bookmarks!!)
            bookmarksAdapter!!.isSelectAll(false)
            selectAll(false)
        }
    }

    /**
     * Entering clears every check mark and shows "0 selected". Leaving restores the icons and
     * title but leaves the items' isCheck flags as they are.
     */
    private fun selectAll(isSelect: Boolean) {
        if (bookmarksAdapter != null) {
            if (isSelect) {
                selectAllActive = true
                ivBackPress!!.setBackgroundResource(R.drawable.ic_close_window)
                bookmarks?.forEach { it.isCheck = false }
                tvToolbarTile!!.text = "0 " + "selected"
                ivSelectAll!!.setBackgroundResource(R.drawable.ic_delete_grey)
                bookmarksAdapter!!.isSelectAll(true)
            } else {
                Log.d("TAG", "selectAll: okk")
                selectAllActive = false

                ivBackPress!!.setBackgroundResource(R.drawable.ic_arrow_back)

                ivSelectAll!!.setBackgroundResource(R.drawable.ic_select_all)
                bookmarksAdapter!!.isSelectAll(false)

                tvToolbarTile!!.text = resources.getText(R.string.bookmarks)
            }
        }
    }

    /**
     * Shows the message view only when the loaded list is empty.
     */
    fun emptyMessage() {
        if (bookmarks!!.isEmpty()) {
            tvErrorMessage!!.visibility = View.VISIBLE
        } else {
            tvErrorMessage!!.visibility = View.GONE
        }
    }

    /**
     * True when the table the database helper is currently using matches the root-folder string
     * resource.
     */
    val isCurrentTableRoot: Boolean
        get() = bookmarksSQLite!!.currentTable == resources
            .getString(R.string.bookmarks_root_folder)


    /**
     * Switches the activity to its browser and opens the bookmark's url in a new window through
     * browserManager.
     */
    override fun bookMarkOpenLink(position: Int) {
        videoDownloadActivity.browserClicked()
        if (videoDownloadActivity.browserManager != null) {
            videoDownloadActivity.browserManager
                ?.newWindow(bookmarks!![position].url, false)
        }
    }

    /**
     * Each option dismisses the sheet first. Rename and delete open dialogs that receive this
     * fragment and the position, and they call back into onRename or onDelete.
     */
    private fun showBottomSheetDialog(position: Int, title: String, url: String?) {
        val bottomSheetDialog =
            BottomSheetDialog(videoDownloadActivity, R.style.BottomSheetStyle)
        bottomSheetDialog.setContentView(R.layout.bottom_sheet_video_bookmanrk_menu)

        val editBookmark = bottomSheetDialog.findViewById<TextView>(R.id.tvEditBookmark)
        val deleteBookmark = bottomSheetDialog.findViewById<TextView>(R.id.tvDeleteBookmark)
        val copyLink = bottomSheetDialog.findViewById<TextView>(R.id.tvCopyLink)

        editBookmark!!.setOnClickListener {
            bottomSheetDialog.dismiss()
            CustomRenameBookmarkDialog(
                videoDownloadActivity, title, url!!, position,
                this
            )
        }
        deleteBookmark!!.setOnClickListener {
            bottomSheetDialog.dismiss()
            // The 0 fills the downloadId parameter, which onDelete does not read.
            CustomDeleteVideoDialog(videoDownloadActivity, title, position, 0, this)
        }
        copyLink!!.setOnClickListener {
            bottomSheetDialog.dismiss()
            UtilsVd.copyText(url!!, videoDownloadActivity)
        }
        bottomSheetDialog.show()
    }

    /**
     * Deletes the database row by its id, then removes the same index from the list so the list
     * stays aligned with the adapter. For example, deleting position 2 of 5 leaves 4 entries, and
     * the former index 3 moves to 2.
     */
    override fun onDelete(title: String, position: Int, downloadId: Int) {
        bookmarksSQLite!!.deleteSingle(bookmarks!![position].id!!)
        bookmarks!!.removeAt(position)
        bookmarksAdapter!!.deleteBookMark(position, true, bookmarks!!)
        emptyMessage()
    }

    override fun onMenuClick(position: Int, title: String, url: String?) {
        showBottomSheetDialog(position, title, url)
    }

    /**
     * Writes both title and url to the database, then updates the in-memory item and refreshes
     * only that row in the adapter.
     */
    override fun onRename(title: String?, url: String?, position: Int) {
        bookmarksSQLite!!.renameBookmarkTitle(bookmarks!![position].id!!, title!!, url!!)
        bookmarks!![position].title = title
        bookmarks!![position].url = url
        bookmarksAdapter!!.updateBookMark(position)
    }

    /**
     * Records the tapped row's check state, then counts every checked item by collecting their
     * titles; three checked rows give "3 selected". Outside selection mode the title goes back to
     * the bookmarks string.
     */
    override fun onSelectAll(position: Int, isSelectAll: Boolean) {
        bookmarks!![position].isCheck = isSelectAll

        val selectedItem = ArrayList<String?>()
        for (item in bookmarks!!) {
            if (item.isCheck) {
                selectedItem.add(item.title)
            }
        }
        tvToolbarTile!!.setText(selectedItem.size.toString() + " " + "selected")
        if (!selectAllActive) {
            tvToolbarTile!!.text = resources.getText(R.string.bookmarks)
        }
    }


    /**
     * Shows the browser's current window again and removes this fragment from the activity's
     * fragment manager.
     */
    override fun onBackpressed() {
        videoDownloadActivity.bottomNav(false)
        videoDownloadActivity.browserManager?.unHideCurrentWindow()
        requireActivity().supportFragmentManager.beginTransaction().remove(this).commit()
    }

    // Reads the bookmarks from the database off the main thread, then shows them on the main thread
    private suspend fun loadBookmarksData() {
        // Builds a fresh list on each load. If the database helper is null, an empty list is
        // posted and the empty message appears.
        withContext(Dispatchers.IO) {
            val bookMarksList = ArrayList<BookMarksItem>()

            val lite = bookmarksSQLite
            if (lite != null) {
                val cursor = lite.getBookmarks()
                while (cursor.moveToNext()) {
                    val item = BookMarksItem()

                    item.id = cursor.getInt(cursor.getColumnIndex("id"))
                    item.type = cursor.getString(cursor.getColumnIndex("type"))
                    item.title = cursor.getString(cursor.getColumnIndex("title"))
                    // A stored icon blob is decoded into a bitmap; a null blob falls back to the
                    // default bookmark drawable.
                    val iconByteArray = cursor.getBlob(cursor.getColumnIndex("icon"))
                    if (iconByteArray != null) {
                        val iconBitmap =
                            BitmapFactory.decodeByteArray(iconByteArray, 0, iconByteArray.size)

                        item.icon =
                            BitmapDrawable(resources, iconBitmap)
                    } else
                        item.icon = this@BookmarksFragment.resources
                            .getDrawable(R.drawable.ic_bookmark_24dp)
                    item.url = cursor.getString(cursor.getColumnIndex("link"))
                    bookMarksList.add(item)
                }
                // Closed once every row has been read.
                cursor.close()
            }
            // View and adapter updates must run on the main thread. The field is replaced by the
            // new ArrayList, which is why the cast to ArrayList holds.
            withContext(Dispatchers.Main) {
                bookmarks = bookMarksList
                bookmarksAdapter!!.addBookmarks(bookmarks as ArrayList<BookMarksItem>)
                emptyMessage()
            }
        }
    }

}
