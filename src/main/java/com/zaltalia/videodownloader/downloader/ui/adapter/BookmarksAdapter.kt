/*
 * Shows bookmark rows and reports taps to the BookMarksOnClick given at construction. On each bind
 * the shared isSelectAll flag picks one of two modes. In selection mode only the checkbox reacts,
 * through onSelectAll. In normal mode a row tap opens links and the menu icon reports onMenuClick.
 * Calling isSelectAll(Boolean) rebinds every row, so each row switches its listeners.
 */
package com.zaltalia.videodownloader.downloader.ui.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.zaltalia.videodownloader.R
import com.zaltalia.videodownloader.downloader.model.BookMarksItem

class BookmarksAdapter(private val bookMarksOnClick: BookMarksOnClick) :
    RecyclerView.Adapter<BookmarksAdapter.ViewHolder>() {
    /**
     * Replaced by reference and never edited here; getItemCount and onBindViewHolder index into
     * whichever list was handed in last.
     */
    private var bookmarks: List<BookMarksItem> = mutableListOf()
    /**
     * Read only at bind time, so setting it directly, without isSelectAll(Boolean), leaves the
     * rows already shown in the old mode.
     */
    var isSelectAll = false


    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        lateinit var bookmarkTitle: TextView
        lateinit var bookmarkIcon: ImageView
        lateinit var bookmarkMenu: ImageView
        lateinit var tvUrl: TextView
        lateinit var cbSelect: CheckBox
        /**
         * Views are looked up again and every listener is replaced on each bind, because a
         * recycled holder may last have shown another bookmark in the other mode.
         */
        fun bindItems(
            bookmark: BookMarksItem,
            bookMarkOnclick: BookMarksOnClick,
            isSelectAll: Boolean
        ) {

            bookmarkTitle = itemView.findViewById(R.id.bookmarkTitle)
            bookmarkIcon = itemView.findViewById(R.id.bookmarkIcon)
            bookmarkMenu = itemView.findViewById(R.id.bookmarkMenu)
            tvUrl = itemView.findViewById(R.id.tvUrl)
            cbSelect = itemView.findViewById(R.id.cbSelect)
            // The box is set below for this bookmark; a listener left from another one must not hear it.
            cbSelect.setOnCheckedChangeListener(null)
            bookmarkIcon.setImageDrawable(bookmark.icon)
            bookmarkTitle.text = bookmark.title
            tvUrl.text = bookmark.url

            if (bookmark.type == "upFolder") {
                bookmarkMenu.visibility = View.GONE
            } else {
                bookmarkMenu.visibility = View.VISIBLE
            }
            if (isSelectAll) {
                // Selection mode: only the checkbox reacts
                cbSelect.visibility = View.VISIBLE
                bookmarkMenu.visibility = View.GONE
                // Empty listeners overwrite those set by an earlier normal-mode bind, so tapping
                // the row or the hidden menu does nothing.
                itemView.setOnClickListener {}
                bookmarkMenu.setOnClickListener {}
                cbSelect.isChecked = bookmark.isCheck
                // The position is read when the box changes, not when the row is bound, so it
                // stays right after rows move.
                cbSelect.setOnCheckedChangeListener { compoundButton, isChecked ->
                    bookMarkOnclick.onSelectAll(adapterPosition, isChecked)
                }

            } else {
                // isSelectAll is false here, so this clears any tick left on a recycled row; the
                // listener was removed above, so no onSelectAll fires.
                cbSelect.isChecked = isSelectAll
                bookmarkMenu.visibility = View.VISIBLE
                cbSelect.visibility = View.GONE
                itemView.setOnClickListener {
                    // Only rows typed "link" report a tap; a row of any other type does nothing
                    // when tapped.
                    if (bookmark.type == "link") {
                        bookMarkOnclick.bookMarkOpenLink(position = adapterPosition)
                    }
                }


                bookmarkMenu.setOnClickListener {
                    bookMarkOnclick.onMenuClick(
                        adapterPosition,
                        bookmark.title!!,
                        bookmark.url
                    )
                }
            }
        }



    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val inflatedView =
            LayoutInflater.from(parent.context).inflate(R.layout.bookmark_item, parent, false)
        return ViewHolder(inflatedView)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val itemBookmarks = bookmarks[position]
        holder.bindItems(itemBookmarks, bookMarksOnClick, isSelectAll)
    }

    override fun getItemCount(): Int {
        return bookmarks.size
    }

    /**
     * With isSingle the held list is kept and only the removal at position is announced, so that
     * list must already lack the item; otherwise bookmarkUpdate replaces the list and every row is
     * rebound.
     */
    fun deleteBookMark(position: Int, isSingle: Boolean,bookmarkUpdate: List<BookMarksItem>) {
        if (isSingle) {
            notifyItemRemoved(position)
        } else {
            this.bookmarks = bookmarkUpdate
            notifyDataSetChanged()
        }
    }
    fun updateBookMark(position: Int) {

        notifyItemChanged(position)

    }
    fun isSelectAll(isSelect: Boolean) {
        this.isSelectAll = isSelect
        notifyDataSetChanged()
    }
    /**
     * Returns the whole held list, not a filtered one.
     */
    fun getBookmarkSelected(): List<BookMarksItem> {
        return bookmarks
    }
    fun addBookmarks(bookmarksList: List<BookMarksItem>) {
        this.bookmarks = bookmarksList
        notifyDataSetChanged()
    }

    interface BookMarksOnClick {

        fun onMenuClick(position: Int, title: String,url:String?)
        fun bookMarkOpenLink(position: Int)
        fun onSelectAll(position: Int, isSelectAll: Boolean)
    }

}
