/*
 * Builds the settings screen: it inflates the layout, binds its widgets, and loads the three
 * switches and the search-engine label from SharedPreferencesDownloadHelper before attaching
 * listeners that write each change straight back. Clearing history goes through
 * CustomDeleteVideoDialog, which reports confirmation through onDelete. Changing the search engine
 * opens a full-screen PopupWindow whose SelectSearchEngineAdapter reports the choice through
 * getSelected. The fragment registers itself with the host activity for back presses, and
 * onBackpressed restores the bottom navigation and browser window before removing the fragment.
 */
package com.zaltalia.videodownloader.downloader.ui.settings

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zaltalia.videodownloader.R
import com.zaltalia.videodownloader.downloader.VideDownloadActivity
import com.zaltalia.videodownloader.downloader.database.HistorySQLite
import com.zaltalia.videodownloader.downloader.model.SearchEngine
import com.zaltalia.videodownloader.downloader.model.VisitedPage
import com.zaltalia.videodownloader.downloader.ui.VideoDownloadFragment
import com.zaltalia.videodownloader.downloader.ui.adapter.SelectSearchEngineAdapter
import com.zaltalia.videodownloader.downloader.ui.help.DownloadHelpFragment
import com.zaltalia.videodownloader.downloader.utils.CustomDeleteVideoDialog
import com.zaltalia.videodownloader.downloader.utils.SharedPreferencesDownloadHelper
import com.zaltalia.videodownloader.downloader.utils.Utils
import com.zaltalia.videodownloader.downloader.utils.UtilsVd

/**
 * Implements three callback interfaces so that the activity, the delete dialog and the
 * search-engine adapter can each call back into this fragment.
 */
class SettingsFragment : VideoDownloadFragment(), VideDownloadActivity.OnBackPressedListener,
    CustomDeleteVideoDialog.CustomDeleteVideo, SelectSearchEngineAdapter.SelectSearchListener {

    private lateinit var tvSearchEngineNAme: TextView
    private lateinit var swSyncGallery: SwitchCompat
    private lateinit var scAdBlock: SwitchCompat
    private lateinit var scWifiOnly: SwitchCompat
    private lateinit var sharedPreferencesHelper: SharedPreferencesDownloadHelper
    private lateinit var tvAppVersion: TextView
    private lateinit var ivBackPress: ImageView
    private lateinit var llChangeSearch: LinearLayout
    private lateinit var tvClearBrowserHistory: TextView
    private lateinit var svMain: ScrollView
    private lateinit var tvClearCache: TextView
    private lateinit var tvDownloadVideos: TextView
    private lateinit var tvPrivacyPolicy: TextView
    private lateinit var tvFeedBack: TextView
    /**
     * Created in onCreateView; onDelete dereferences it with !!, so onDelete relies on
     * onCreateView having run first.
     */
    private var historySQLite: HistorySQLite? = null
    /**
     * Read once when the view is created and not reloaded afterwards; it only decides whether the
     * clear-history tap shows a toast or the dialog.
     */
    private var visitedPages: MutableList<VisitedPage>? = null
    /**
     * The list order is the index that getSelected receives and stores as
     * searchEngineSelectPosition, because the adapter is given this same list.
     */
    private val searchEngine: ArrayList<SearchEngine> = ArrayList()
    private var popupWindowSearch: PopupWindow? = null


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        var rootView: View = inflater.inflate(R.layout.settings_view, container, false)

        // setupViews must run before setupSharedPref, which sets isChecked on the lateinit
        // switches; in the other order, the first access throws
        // UninitializedPropertyAccessException.
        setupViews(rootView)
        setupSharedPref()

        historySQLite = HistorySQLite(activity)
        visitedPages = historySQLite!!.allVisitedPages

        tvDownloadVideos.setOnClickListener {
            val manager: FragmentManager = parentFragmentManager
            // The tag lookup adds the help fragment only when none with that tag is already in the
            // parent manager, so repeated taps do not stack copies.
            var fragment: Fragment? = manager.findFragmentByTag("HelpFragment")
            if (fragment == null) {
                manager.beginTransaction()
                    .add(R.id.main, DownloadHelpFragment(true), "HelpFragment")
                    .commit()
            }
        }


        ivBackPress.setOnClickListener { onBackpressed() }
        tvClearBrowserHistory.setOnClickListener {
            // An empty snapshot means there is nothing to delete, so the user gets a toast instead
            // of the dialog.
            if (visitedPages!!.isEmpty()) {
                Utils.showToast(getString(R.string.no_history_found),videoDownloadActivity)
            } else {
                // The title, position and id passed here are not used by onDelete, which clears
                // everything.
                CustomDeleteVideoDialog(videoDownloadActivity, "All history", 0,0,this)
            }
        }
        // Each entry is built from a display title, a host and a query prefix; getSelected stores
        // the chosen entry's searchUrl and title.
        searchEngine.add(
            SearchEngine(
                "Google",
                "www.google.com",
                "https://google.com/search?q="
            )
        )
        searchEngine.add(
            SearchEngine(
                "Bing",
                "www.bing.com",
                "https://www.bing.com/search?q="
            )
        )
        searchEngine.add(
            SearchEngine(
                "Yahoo",
                "www.yahoo.com",
                "http://search.yahoo.com/search?p="
            )
        )

        // With these appends, the fourth entry has index 3, so choosing it in the popup calls
        // getSelected(3).
        searchEngine.add(
            SearchEngine(
                "DuckDuckGo",
                "www.duckduckgo.com",
                "https://duckduckgo.com/?q="
            )
        )
        searchEngine.add(
            SearchEngine(
                "Baidu (Chinese)",
                "www.baidu.com",
                "https://www.baidu.com/s?wd="
            )
        )

        searchEngine.add(
            SearchEngine(
                "Yandex (Russian)",
                "www.yandex.com",
                "https://yandex.com/search/?text="
            )
        )

        llChangeSearch.setOnClickListener { showPopupWindowSearch(searchEngine) }
        // Registering here lets the activity route the system back press to onBackpressed, the
        // same path as the on-screen back icon.
        videoDownloadActivity.setOnBackPressedListener(this)

        versionName()

        // The listeners are attached after setupSharedPref has set the initial states, so loading
        // saved values does not write them back.
        scAdBlock.setOnCheckedChangeListener { _, isChecked ->
            sharedPreferencesHelper.apply {
                saveBoolean(getString(R.string.adBlockON), isChecked)
            }
        }

        scWifiOnly.setOnCheckedChangeListener { _, isChecked ->
            sharedPreferencesHelper.apply {
                saveBoolean(getString(R.string.wifiOnlyOn), isChecked)
            }
        }

        swSyncGallery.setOnCheckedChangeListener { _, isChecked ->
            sharedPreferencesHelper.apply {
                saveBoolean(getString(R.string.syncGallery), isChecked)
            }
        }

        // Clearing cache and cookies is left entirely to the activity.
        tvClearCache.setOnClickListener { videoDownloadActivity.clearCacheAndCookies() }


        return rootView
    }

    private fun setupSharedPref() {
        sharedPreferencesHelper =
            SharedPreferencesDownloadHelper.getInstance(requireActivity())
        // If nothing has been saved yet, ad blocking and gallery sync default to on and wifi-only
        // defaults to off.
        val adBlockOn = sharedPreferencesHelper.getBoolean(getString(R.string.adBlockON), true)
        val wifiOnlyOn = sharedPreferencesHelper.getBoolean(getString(R.string.wifiOnlyOn), false)
        val syncCheck = sharedPreferencesHelper.getBoolean(getString(R.string.syncGallery), true)
        scAdBlock.isChecked = adBlockOn
        scWifiOnly.isChecked = wifiOnlyOn
        swSyncGallery.isChecked = syncCheck
        // The "Google" fallback matches the first list entry and the default position 0 used when
        // the popup opens.
        tvSearchEngineNAme.text = sharedPreferencesHelper.getString(getString(R.string.searchEngineName), "Google")
    }

    private fun setupViews(view: View) {
        ivBackPress = view.findViewById(R.id.ivBackPress)
        tvAppVersion = view.findViewById(R.id.tvAppVersion)
        tvClearBrowserHistory = view.findViewById(R.id.tvClearBrowserHistory)
        svMain = view.findViewById(R.id.svMain)
        llChangeSearch = view.findViewById(R.id.llChangeSearch)
        scAdBlock = view.findViewById(R.id.scAdBlock)
        tvSearchEngineNAme = view.findViewById(R.id.tvSearchEngineNAme)
        scWifiOnly = view.findViewById(R.id.scWifiOnly)
        swSyncGallery = view.findViewById(R.id.swSyncGallery)
        tvClearCache = view.findViewById(R.id.tvClearCache)
        tvDownloadVideos = view.findViewById(R.id.tvDownloadVideos)
        tvPrivacyPolicy = view.findViewById(R.id.tvPrivacyPolicy)
        tvFeedBack = view.findViewById(R.id.tvFeedBack)

        tvPrivacyPolicy.setOnClickListener {
            // Opening the link and composing the email are left to UtilsVd, with the activity as
            // context.
            UtilsVd.openUrl("https://privacy.example/privacy-policy.html", videoDownloadActivity)
        }
        tvFeedBack.setOnClickListener {
            UtilsVd.sendEmail("feedback@mail.example", videoDownloadActivity, true)
        }
    }

    override fun onBackpressed() {
        // The bottom navigation and the browser window are restored before the fragment is
        // removed; browserManager is nullable, so the unhide is skipped when it is null.
        videoDownloadActivity.bottomNav(false)
        videoDownloadActivity.browserManager?.unHideCurrentWindow()
        requireActivity().supportFragmentManager.beginTransaction().remove(this).commit()
    }

    private fun versionName() {
        // The version text is a fixed literal and is not read from package information.
        tvAppVersion.text = "1.1"
    }


    /**
     * Clears the stored history and the in-memory snapshot, so a later tap on clear history takes
     * the empty branch and shows the toast.
     */
    override fun onDelete(title: String, position: Int, downloadId: Int) {
        historySQLite!!.clearHistory()
        visitedPages!!.clear()
    }

    private fun showPopupWindowSearch( searchEngineList: List<SearchEngine>) {
        val inflater: LayoutInflater =
            videoDownloadActivity.applicationContext?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view: View = inflater.inflate(R.layout.search_engines, null)
        // A new popup is built on every tap, and the field keeps only the latest one.
        popupWindowSearch = PopupWindow(videoDownloadActivity)
        popupWindowSearch?.width = ViewGroup.LayoutParams.MATCH_PARENT
        popupWindowSearch?.height = ViewGroup.LayoutParams.MATCH_PARENT
        popupWindowSearch?.isOutsideTouchable = true
        popupWindowSearch?.isTouchable = true
        popupWindowSearch?.contentView = view
        // Being focusable and outside-touchable with a background drawable, the popup takes key
        // input and can be dismissed by a touch outside; it is full screen, so little area lies
        // outside.
        popupWindowSearch?.isFocusable = true
        popupWindowSearch?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))


        val rvSearchEngine: RecyclerView = view.findViewById(R.id.ivSearchEngine)
        val ivBack: ImageView = view.findViewById(R.id.ivBackPress)
        rvSearchEngine.layoutManager = LinearLayoutManager(videoDownloadActivity)
        // The stored index defaults to 0, the first entry, when nothing has been chosen yet; it is
        // given to the adapter together with this fragment as listener.
        val position =
            sharedPreferencesHelper.getInt(getString(R.string.searchEngineSelectPosition), 0)
        val selectSearchEngineAdapter = SelectSearchEngineAdapter(searchEngineList, this, position)
        rvSearchEngine.adapter = selectSearchEngineAdapter
        ivBack.setOnClickListener { popupWindowSearch?.dismiss() }
        // svMain supplies the window token; with NO_GRAVITY and zero offsets, the popup sits at
        // the window's top-left corner.
        popupWindowSearch?.showAtLocation(svMain, Gravity.NO_GRAVITY, 0, 0)

    }

    /**
     * Saves the chosen entry's search URL, its index and its title under three keys, then rereads
     * the title to update the label, so the label shows the stored value.
     */
    override fun getSelected(position: Int) {
        sharedPreferencesHelper.saveString(
            getString(R.string.searchEngine),
            searchEngine[position].searchUrl
        )
        sharedPreferencesHelper.saveInt(getString(R.string.searchEngineSelectPosition), position)
        sharedPreferencesHelper.saveString(
            (getString(R.string.searchEngineName)),
            searchEngine[position].title
        )
        tvSearchEngineNAme.text =
            sharedPreferencesHelper.getString(getString(R.string.searchEngineName), "Google")

    }


}
