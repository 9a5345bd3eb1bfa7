/*
 * Shows visited page titles in a RecyclerView and passes row taps and delete taps to a
 * HistoryPageOnClick, identified by position. Both list setters store the caller's list reference
 * as the data and redraw everything. The positions passed back therefore index straight into that
 * caller-owned list.
 */
package com.zaltalia.videodownloader.downloader.ui.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.zaltalia.videodownloader.R
import com.zaltalia.videodownloader.downloader.model.VisitedPage

class HistoryPageAdapter(private val historyPageOnClick: HistoryPageOnClick) : RecyclerView.Adapter<HistoryPageAdapter.ViewHolder>() {

    /**
     * A reference to the caller's list, not a copy, so the caller's later changes show after the
     * next notify.
     */
    private var visitedPages = ArrayList<VisitedPage>()

    fun addHistoryList(visitedPagesList: ArrayList<VisitedPage>) {
        visitedPages = visitedPagesList
        notifyDataSetChanged()
    }

    fun updateSearchList(visitedPagesList: ArrayList<VisitedPage>) {
        visitedPages = visitedPagesList
        notifyDataSetChanged()
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        lateinit var visitedPageTitle: TextView
        lateinit var visitedPageDelete: ImageView

        /**
         * Views are looked up and listeners reset on every bind; the listeners read
         * adapterPosition at tap time, so they follow the holder's current row.
         */
        fun bindItems(visited: VisitedPage, historyPageOnClick: HistoryPageOnClick) {
            visitedPageTitle = itemView.findViewById(R.id.visitedPageTitle)
            visitedPageDelete = itemView.findViewById(R.id.visitedPageDelete)
            visitedPageTitle.text = visited.title
            visitedPageDelete.setOnClickListener {
                historyPageOnClick.deleteHistory(adapterPosition)
            }
            itemView.setOnClickListener {
                historyPageOnClick.openLink(adapterPosition)
            }
        }
    }

    interface HistoryPageOnClick {
        fun deleteHistory(position: Int)

        fun openLink(position: Int)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.history_item, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bindItems(visitedPages[position],historyPageOnClick)
    }

    override fun getItemCount(): Int {
        return visitedPages.size
    }
}
