/*
 * Shows the download list as a full-screen dialog with a Progress tab and a Finished tab, paged by
 * a ViewPager2 and backed by one Fetch connection. The host receives dismissal, hide-main-layout
 * and resume requests through OnFragmentDismiss. That callback is passed to the secondary
 * constructor, or taken from the host activity in onAttach after re-creation. Tabs report through
 * onRefresh that finished downloads changed, and the flag is consumed when the Finished tab is
 * next selected. On each start the dialog is stretched to full screen and may show a
 * battery-optimization prompt, governed by two stored flags.
 */
package com.zaltalia.videodownloader.downloader.ui.download

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.viewpager2.widget.ViewPager2
import com.zaltalia.videodownloader.R
import com.zaltalia.videodownloader.downloader.ui.adapter.TabPagerAdapter
import com.zaltalia.videodownloader.downloader.utils.BatteryOptimizationHelper
import com.zaltalia.videodownloader.downloader.utils.DownloadSingleton
import com.zaltalia.videodownloader.downloader.utils.SharedPreferencesDownloadHelper
import com.zaltalia.videodownloader.downloader.utils.Utils
import com.zaltalia.videodownloader.downloader.utils.UtilsVd
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.tonyodev.fetch2.Fetch

class DownloadListFragment() : DialogFragment(),
    TabPagerAdapter.OnTabRefresh {
    /**
     * Set either by the secondary constructor or in onAttach; onCreateView hands it to the adapter
     * and to restored tabs, so it must be ready before the view is made.
     */
    private lateinit var fetch: Fetch
    private lateinit var onFragmentDismiss: OnFragmentDismiss

    constructor(fetch: Fetch, onFragmentDismiss: OnFragmentDismiss) : this() {
        this.fetch = fetch
        this.onFragmentDismiss = onFragmentDismiss
    }
    /**
     * Set true by onRefresh when a tab reports that finished downloads changed; cleared only after
     * the Finished tab has actually been told to refresh.
     */
    var isRefreshNeeded: Boolean = false
    private lateinit var tabLayout : TabLayout
    private lateinit var viewPager : ViewPager2
    lateinit var ivBackPress : ImageView
    private lateinit var ivInfo : ImageView

    /**
     * Implemented by the host; onAttach casts the context to this type when the fragment was
     * re-created, so a host that does not implement it throws ClassCastException there.
     */
    interface OnFragmentDismiss {
        fun onDismiss()
        fun hideMainLayout()

        fun onResumeDownload(file: String, url: String, group: Int, requestId: Int)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Re-created by the system with the empty constructor: the shared connection and the
        // host activity take the place of the ones it was made with.
        if (!::fetch.isInitialized) {
            val wifiOnly = SharedPreferencesDownloadHelper.getInstance(context).getBoolean(context.getString(R.string.wifiOnlyOn), false)
            fetch = DownloadSingleton.getConnection(context, wifiOnly)
            onFragmentDismiss = context as OnFragmentDismiss
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NORMAL, R.style.FullScreenDialogStyle)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_fullscreen_dialog, container, false)

        tabLayout = view.findViewById(R.id.tabLayout)
        viewPager = view.findViewById(R.id.viewPager)
        ivBackPress = view.findViewById(R.id.ivBackPress)
        ivInfo = view.findViewById(R.id.ivInfo)

        // The fragment passes itself twice: once as the owner of the pages and once as the
        // OnTabRefresh callback that receives refresh and resume events.
        val adapter = TabPagerAdapter(this, this, fetch)
        // Tabs the system restored were not made by the adapter: they get its connection and
        // callback here, before their views are made.
        for (tab in childFragmentManager.fragments) {
            if (tab is ProgressDownloads) {
                tab.fetch = fetch
                tab.onCompletedRefresh = adapter
            }
            if (tab is FinishedDownloads) tab.fetch = fetch
        }
        viewPager.adapter = adapter

        // Connect TabLayout with ViewPager2
        TabLayoutMediator(tabLayout, viewPager) { tab, position ->
            tab.text = when (position) {
                0 -> "Progress"
                1 -> "Finished"
                else -> ""
            }
        }.attach()

        // Handle Tab selection event
        tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab?) {
                // Position 1 is the Finished tab. A refresh is delivered only if the fragment the
                // adapter returns is a FinishedDownloads; otherwise the flag stays set and is
                // tried again on the next selection.
                if (tab?.position == 1) {
                    if (isRefreshNeeded) {
                        val fragment = adapter.getFragmentAtPosition()
                        if (fragment != null && fragment is FinishedDownloads) {
                            fragment.onCompletedRefresh(isRefreshNeeded)
                            isRefreshNeeded = false
                        }
                    } else {
                        isRefreshNeeded = false
                    }
                }
            }
            override fun onTabUnselected(tab: TabLayout.Tab?) {}
            override fun onTabReselected(tab: TabLayout.Tab?) {}
        })

        // Back button closes fragment
        ivBackPress.setOnClickListener {
            dismiss()
            onFragmentDismiss.onDismiss()
        }

        // Asks the host to hide its main layout each time this view is created, while the
        // full-screen list covers it.
        onFragmentDismiss.hideMainLayout()

        // The info icon opens the prompt with the checkbox hidden, so from here it neither reads
        // nor changes the not_show_again choice.
        ivInfo.setOnClickListener {
            try {
                customBatterOptimization(true)
            }catch (e : Exception)
            {
                e.printStackTrace()
            }
        }

        return view
    }
    /**
     * The prompt opens only when show_only_once is true, battery optimization is still applied to
     * the app, and not_show_again is true (its default when unset). Because
     * customBatterOptimization writes show_only_once as false, a later call shows nothing until
     * that flag is set to true again.
     */
    private fun showBatterySettings() {
        val sharedPref = SharedPreferencesDownloadHelper.getInstance(requireActivity())
        val showOnlyOnce = sharedPref.getBoolean("show_only_once", false)
        if (showOnlyOnce){
            if (!UtilsVd.isIgnoringBatteryOptimizations(requireContext())){
                val notShowAgain =  sharedPref.getBoolean("not_show_again", true)
                if (notShowAgain){
                    try {
                        customBatterOptimization(false)
                    }catch (e : Exception)
                    {
                        e.printStackTrace()
                    }
                }
                Log.d("TAG", "showBatterySettings: ")
            }

        }
        }

    /**
     * The dialog is null when the fragment is used without one, in which case neither the
     * full-screen layout nor the prompt is applied.
     */
    override fun onStart() {
        super.onStart()
        val dialog = dialog
        if (dialog != null) {
            dialog.window?.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT)
            showBatterySettings()

        }
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        onFragmentDismiss.onDismiss()
    }
    /**
     * Only records the request; the Finished tab is refreshed on its next selection.
     */
    override fun onRefresh(refreshOnCompleted: Boolean) {
        isRefreshNeeded = refreshOnCompleted
    }

    override fun onResumeDownload(file: String, url: String, group: Int, requestId: Int) {
        onFragmentDismiss.onResumeDownload(file,url,group,requestId)
    }


    /**
     * Builds and shows a one-off dialog; hideCheckBox is true when opened from the info icon. Both
     * buttons close it and, when the checkbox is visible, store not_show_again as the inverse of
     * the checkbox: checked stores false, which stops showBatterySettings from opening it again.
     */
    private fun customBatterOptimization(hideCheckBox:Boolean)
    {
        val dialog = Dialog(requireContext())
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.custom_battery_check)

        val tvDeleteTitle = dialog.findViewById<TextView>(R.id.tvDeleteTitle)
        val tvDialogCancel = dialog.findViewById<TextView>(R.id.tvDialogCancel)
        val tvDialogDelete = dialog.findViewById<TextView>(R.id.tvDialogDelete)
        val tvTitleHeading = dialog.findViewById<TextView>(R.id.tvTitleHeading)
        val tvSubTitle = dialog.findViewById<TextView>(R.id.tvSubTitle)
        val cbBox = dialog.findViewById<CheckBox>(R.id.cbBox)
        if (hideCheckBox){
            cbBox.visibility = View.GONE
        }

        tvTitleHeading.text =  "Warning"
        tvDialogDelete.text = "Open Setting"
        tvDeleteTitle.text = "To be able download in background, please disable battery optimization to Bwith Player."
        tvSubTitle.text = "Steps: \nBattery optimization -> All apps -> Bwith Player -> Don't optimize"
        val batteryOptimizationHelper = BatteryOptimizationHelper(requireContext())
        val sharedPref = SharedPreferencesDownloadHelper.getInstance(requireActivity())

        tvDialogCancel.setOnClickListener {
            dialog.dismiss()
            if (!hideCheckBox){
                if (cbBox.isChecked) {
                    sharedPref.saveBoolean("not_show_again", false)
                } else {
                    sharedPref.saveBoolean("not_show_again", true)
                }
            }

        }

        tvDialogDelete.setOnClickListener {
            // If optimization is already ignored, a toast confirms it; otherwise the battery
            // optimization settings page is opened.
            if (UtilsVd.isIgnoringBatteryOptimizations(requireContext())){
                Utils.showToast("Done", requireContext())
            }else{
                batteryOptimizationHelper.openBatteryOptimizationSettings()
            }
            dialog.dismiss()
            if (!hideCheckBox){
                if (cbBox.isChecked) {
                    sharedPref.saveBoolean("not_show_again", false)
                } else {
                    sharedPref.saveBoolean("not_show_again", true)
                }
            }

        }

        // Written as soon as the dialog is built, whichever button is pressed later, so the
        // automatic prompt from onStart is not repeated on the next start.
        sharedPref.saveBoolean("show_only_once", false)


        val window = dialog.window
        window!!.setBackgroundDrawableResource(R.drawable.bg_round)
        dialog.show()


    }
}
