/*
 * Supplies the help pages to the ViewPager2 in DownloadHelpFragment, creating a new page fragment
 * for each position on demand.
 */
package com.zaltalia.videodownloader.downloader.ui.help

import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter

class DownloadHelpPageAdapter(fragment: Fragment) : FragmentStateAdapter(fragment) {

    /**
     * Must match the branches in createFragment, because any position from 4 upward reaches the
     * throwing else branch.
     */
    override fun getItemCount(): Int = 4  // Number of pages

    override fun createFragment(position: Int): Fragment {
        return when (position) {
            0 -> HelpOneFragment()
            1 -> HelpSecondFragment()
            2 -> HelpThirdFragment()
            3 -> HelpFourthFragment()
            else -> throw IllegalArgumentException("Invalid position: $position")
        }
    }
}
