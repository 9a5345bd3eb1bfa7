/*
 * Provides two ViewPager2 pages: position 0 shows in-progress downloads and position 1 shows
 * finished downloads, both built with the shared Fetch. The adapter acts as the in-progress page's
 * OnCompletedRefresh and forwards its refresh and resume calls to the OnTabRefresh it was given.
 */
package com.zaltalia.videodownloader.downloader.ui.adapter

import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.viewpager2.adapter.FragmentStateAdapter

import com.zaltalia.videodownloader.downloader.ui.download.FinishedDownloads
import com.zaltalia.videodownloader.downloader.ui.download.ProgressDownloads
import com.tonyodev.fetch2.Fetch

class TabPagerAdapter(
    private val onTabRefresh: OnTabRefresh,
    private val fragment: Fragment,
    private val fetch: Fetch
) : FragmentStateAdapter(fragment), ProgressDownloads.OnCompletedRefresh {

    /**
     * Called for positions 0 and 1 only, per getItemCount; any other position throws.
     */
    override fun createFragment(position: Int): Fragment {
        return when (position) {
            0 -> ProgressDownloads(fetch, this)
            1 -> FinishedDownloads(fetch)
            else -> throw IllegalArgumentException("Invalid position: $position")
        }
    }

    override fun getItemCount(): Int {
        return 2
    }

    /**
     * Always passes true.
     */
    override fun onRefresh() {
        onTabRefresh.onRefresh(true)
    }

    override fun onResumeDownload(file: String, url: String, group: Int, requestId: Int) {
        onTabRefresh.onResumeDownload(file, url, group, requestId)
    }

    interface OnTabRefresh {
        fun onRefresh(refreshOnCompleted: Boolean)
        fun onResumeDownload(file: String, url: String, group: Int, requestId: Int)
    }

    /**
     * Returns the first child fragment whose state is exactly STARTED; a fragment that is RESUMED
     * does not match, and null comes back if none match.
     */
    fun getFragmentAtPosition(): Fragment? {
        val fragments = fragment.childFragmentManager.fragments
        for (f in fragments) {
            if (f.lifecycle.currentState == Lifecycle.State.STARTED) {
                return f
            }
        }
        return null
    }
}
