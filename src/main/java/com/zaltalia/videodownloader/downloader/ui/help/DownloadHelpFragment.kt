/*
 * Shows a paged help walkthrough inside the download activity: a ViewPager2 filled by
 * DownloadHelpPageAdapter, a row of dot images kept in step with the selected page, and a button
 * that either moves to the next page or leaves. The page-change callback drives both the dots and
 * the button label. Every way out (the back icon, the button on the last page, and the activity's
 * back dispatch) goes through onBackpressed, which tidies the activity's UI and removes this
 * fragment.
 */
package com.zaltalia.videodownloader.downloader.ui.help

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.viewpager2.widget.ViewPager2

import com.zaltalia.videodownloader.R
import com.zaltalia.videodownloader.downloader.VideDownloadActivity
import com.zaltalia.videodownloader.downloader.ui.VideoDownloadFragment

class DownloadHelpFragment() :VideoDownloadFragment(), VideDownloadActivity.OnBackPressedListener {
    // Kept in the arguments, so a fragment the system re-creates (with the empty constructor) has it.
    constructor(isFromSetting: Boolean) : this() {
        arguments = Bundle().apply { putBoolean("isFromSetting", isFromSetting) }
    }
    /**
     * Read from the Bundle on each access; requireArguments throws when no arguments Bundle has
     * been set.
     */
    val isFromSetting: Boolean get() = requireArguments().getBoolean("isFromSetting")
    lateinit var ivBackPress : ImageView
    private  var tvToolbarTile: TextView? = null
    private lateinit var viewPagerHelp: ViewPager2
    private lateinit var dotsLayout: LinearLayout
    private lateinit var btnNext: TextView
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        val view = inflater.inflate(R.layout.download_help, container, false)
        ivBackPress = view.findViewById(R.id.ivBackPress)
        tvToolbarTile = view.findViewById(R.id.tvToolbarTile)
        viewPagerHelp = view.findViewById(R.id.viewPagerHelp)
        dotsLayout = view.findViewById(R.id.dotsLayout)
        btnNext = view.findViewById(R.id.btnNext)


        // Built from this fragment, so the page fragments are managed by its child fragment
        // manager and follow its lifecycle.
        val adapter = DownloadHelpPageAdapter(this)
        viewPagerHelp.adapter = adapter

        // Dots are built once, all unselected, and updateDots marks them by index, so their order
        // must match the page order.
        addDotsIndicator(adapter.itemCount)

        viewPagerHelp.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                super.onPageSelected(position)
                updateDots(position)
                // With 4 pages, position 3 shows the start label and positions 0 to 2 show the
                // next label.
                updateNextButton(position,adapter.itemCount)
            }
        })

        ivBackPress.setOnClickListener {
           onBackpressed()
        }
        btnNext.setOnClickListener {

                // On the last page, currentItem 3 of 4 gives nextItem 4, which fails the check, so
                // the click closes the help instead of paging.
                val nextItem = viewPagerHelp.currentItem + 1
                if (nextItem < adapter.itemCount) {
                    viewPagerHelp.setCurrentItem(nextItem, true)
                } else {
                    btnNext.text = getString(R.string.help_start)
                    onBackpressed()
                }
            }
        // Lets the activity's back handling call onBackpressed on this fragment.
        getVideoDownloadActivity().setOnBackPressedListener(this@DownloadHelpFragment)

        return view
    }

    /**
     * The browserManager call is skipped when it is null, and commit() schedules the removal
     * rather than running it at once.
     */
    override fun onBackpressed() {
       if (!isFromSetting){
           getVideoDownloadActivity().bottomNav(false)
       }
        getVideoDownloadActivity().browserManager?.unHideCurrentWindow()

        requireActivity().supportFragmentManager.beginTransaction().remove(this).commit()
    }

    private fun updateNextButton(currentPosition: Int, itemCount: Int) {
        if (currentPosition == itemCount - 1) {
            btnNext.text = getString(R.string.help_start)
        } else {
            btnNext.text = getString(R.string.help_next)
        }
    }
    private fun addDotsIndicator(itemCount: Int) {
        for (i in 0 until itemCount) {
            val dot = ImageView(requireContext())
            dot.setImageResource(R.drawable.unselected_dot)  // Default unselected dot
            // The values given to setMargins below are raw pixels, not dp.
            val params = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            params.setMargins(8, 0, 8, 0)  // Adjust spacing between dots
            dotsLayout.addView(dot, params)
        }
    }

    private fun updateDots(position: Int) {
        val dotCount = dotsLayout.childCount
        for (i in 0 until dotCount) {
            // The cast holds because dotsLayout only contains the ImageViews added by
            // addDotsIndicator.
            val dot = dotsLayout.getChildAt(i) as ImageView
            if (i == position) {
                dot.setImageResource(R.drawable.selected_dot)  // Selected dot
            } else {
                dot.setImageResource(R.drawable.unselected_dot)  // Unselected dot
            }
        }
    }

}
