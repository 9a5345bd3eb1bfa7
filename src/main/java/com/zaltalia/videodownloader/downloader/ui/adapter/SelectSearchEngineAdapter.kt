/*
 * Lists search engines, each with a radio showing its title and its URL shown below, and allows
 * one choice. A radio tap reports the position to the SelectSearchListener, stores it as
 * lastSelectedPosition and redraws every row so that only that row stays checked. Holders are made
 * non-recyclable, so rows that scroll away are not rebound to other positions.
 */
package com.zaltalia.videodownloader.downloader.ui.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.zaltalia.videodownloader.R
import com.zaltalia.videodownloader.downloader.model.SearchEngine

/**
 * selectedPosition marks the row checked at start; lastSelectedPosition starts there too. It is
 * reset to -1 after that row is first bound, so later binds rely on lastSelectedPosition alone.
 */
class SelectSearchEngineAdapter(
    private val selectSearchList: List<SearchEngine>,
    private val selectSearch: SelectSearchListener,
    private var selectedPosition: Int
): RecyclerView.Adapter<SelectSearchEngineAdapter.ViewHolder>() {

    /**
     * Inner class so the click handler can update lastSelectedPosition and call
     * notifyDataSetChanged on the adapter.
     */
    inner class ViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
        var rbSelectSearch: RadioButton = itemView.findViewById(R.id.rbSelectEngine)
        var tvUrl: TextView = itemView.findViewById(R.id.tvUrl)

        init {
            // The listener is told before the stored choice changes.
            rbSelectSearch.setOnClickListener {
                selectSearch.getSelected(bindingAdapterPosition)
                this@SelectSearchEngineAdapter.lastSelectedPosition = bindingAdapterPosition
                notifyDataSetChanged()
            }
        }
    }

    /**
     * The row checked at start until the user taps a radio.
     */
    private var lastSelectedPosition = selectedPosition

    interface SelectSearchListener {
        fun getSelected(position: Int)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.select_search_engine_item, parent, false)
        val holder = ViewHolder(view)
        // Views that scroll off are discarded rather than reused for another row.
        holder.setIsRecyclable(false)
        return holder
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // The tag holds the row's SearchEngine object.
        holder.itemView.tag = selectSearchList[position]
        val engine = selectSearchList[position]
        holder.rbSelectSearch.text = engine.title
        holder.rbSelectSearch.isChecked = position == lastSelectedPosition
        holder.tvUrl.text = engine.url
        // Example: built with 2, row 2 is checked and selectedPosition becomes -1; after a tap on
        // row 0, lastSelectedPosition is 0 and the redraw checks only row 0.
        if ( position == selectedPosition) {
            holder.rbSelectSearch.isChecked = true
            selectedPosition = -1
        }
    }

    override fun getItemCount(): Int {
        return selectSearchList.size
    }
}
