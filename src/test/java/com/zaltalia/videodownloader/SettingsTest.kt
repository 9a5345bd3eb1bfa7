/*
 * Drives the settings screen of VideDownloadActivity under Robolectric and checks that each entry
 * has its effect: clearing cookies, cache and history, choosing a search engine, opening links,
 * and the Wi-Fi-only and gallery-sync switches that the download service follows. restoreDefaults
 * runs after every test to put back the defaults and to clear the remote config system property.
 * The update test writes a temporary properties file, sets the system property named by
 * FirebaseRemoteConfig.FILE_PROPERTY to its path, and launches the activity again for each config.
 */
package com.zaltalia.videodownloader

import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.view.View
import android.view.inputmethod.EditorInfo
import android.webkit.CookieManager
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.tonyodev.fetch2.Fetch
import com.zaltalia.videodownloader.downloader.VideDownloadActivity
import com.zaltalia.videodownloader.downloader.database.HistorySQLite
import com.zaltalia.videodownloader.downloader.utils.SharedPreferencesDownloadHelper
import com.zaltalia.videodownloader.downloader.utils.VDDownloadService
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowToast
import java.io.File

/** Settings, and remote config's update dialog. */
@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Writes made through this helper are the ones restoreDefaults undoes.
     */
    private val prefs get() = SharedPreferencesDownloadHelper.getInstance(app)

    @After
    fun restoreDefaults() {
        // The preferences helper is a process-wide singleton: leave it as a new user has it.
        prefs.saveString(app.getString(R.string.searchEngine), "https://google.com/search?q=")
        prefs.saveString(app.getString(R.string.searchEngineName), "Google")
        prefs.saveInt(app.getString(R.string.searchEngineSelectPosition), 0)
        prefs.saveBoolean(app.getString(R.string.wifiOnlyOn), false)
        prefs.saveBoolean(app.getString(R.string.syncGallery), true)
        // Clearing the property means later tests do not read this test's temporary config file.
        System.clearProperty(FirebaseRemoteConfig.FILE_PROPERTY)
    }

    /**
     * Looks the view up anywhere in the activity, taps it and then calls idle().
     */
    private fun VideDownloadActivity.click(id: Int) = findViewById<View>(id).performClick().also { idle() }

    /**
     * Covers each settings entry in one run, with cookies set both before and after a page is
     * open. It ends by checking that a search from the browser bar uses the engine picked here.
     */
    @Test
    fun settingsEntriesAndSearchEngineChoice() {
        val activity = launchHome().get()
        CookieManager.getInstance().setCookie("https://early.example/", "id=0")
        activity.optionsClicked(); idle()
        activity.click(R.id.tvClearCache) // with no page open, the cookies go all the same
        assertNull(CookieManager.getInstance().getCookie("https://early.example/"))
        activity.browserClicked(); idle()
        // A finished page gives history something to clear, and a second cookie is set for the
        // later clear-cache press.
        activity.browserManager!!.newWindow("https://seen.example/", false); idle()
        activity.topWindow().finishPage("https://seen.example/")
        CookieManager.getInstance().setCookie("https://seen.example/", "id=1")
        activity.optionsClicked(); idle()
        assertEquals("1.1", activity.findViewById<TextView>(R.id.tvAppVersion).text.toString())

        activity.click(R.id.llChangeSearch)
        // The engine list sits in a popup window, so it is found through the latest popup. It is
        // laid out by hand so that the view holder at position 1 exists before its radio button is
        // pressed.
        val engines = shadowOf(app).latestPopupWindow.contentView.findViewById<RecyclerView>(R.id.ivSearchEngine)
        engines.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        engines.layout(0, 0, 1080, 1920)
        engines.findViewHolderForAdapterPosition(1)!!.itemView.findViewById<View>(R.id.rbSelectEngine).performClick()
        // Position 1 is the second engine, and its name shows on the settings row at once.
        assertEquals("Bing", activity.findViewById<TextView>(R.id.tvSearchEngineNAme).text.toString())

        // Clearing history first asks for confirmation in a dialog, and the store is empty only
        // after that dialog's delete press.
        activity.click(R.id.tvClearBrowserHistory)
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tvDialogDelete).performClick()
        assertTrue(HistorySQLite(app).allVisitedPages.isEmpty())

        activity.click(R.id.tvClearCache)
        assertEquals("Cache cleared successfully", ShadowToast.getTextOfLatestToast())
        // Now that a page is open, clear cache clears the page's cache as well as the cookies.
        assertTrue(shadowOf(activity.topWindow().page).wasClearCacheCalled())
        assertNull(CookieManager.getInstance().getCookie("https://seen.example/"))

        // Privacy policy starts a VIEW intent for the policy URL. Feedback starts an outer intent
        // that carries the mail intent in EXTRA_INTENT, with exactly one address.
        activity.click(R.id.tvPrivacyPolicy)
        val privacy = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "https://privacy.example/privacy-policy.html", privacy.action to privacy.dataString)
        activity.click(R.id.tvFeedBack)
        val mail = shadowOf(activity).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("feedback@mail.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)!!.single())
        // The download-videos entry opens the fragment tagged HelpFragment.
        activity.click(R.id.tvDownloadVideos)
        assertNotNull(activity.supportFragmentManager.findFragmentByTag("HelpFragment"))

        activity.browserClicked(); idle()
        val search = activity.findViewById<EditText>(R.id.web)
        search.setText("kittens")
        // The query URL is built from the engine chosen above, with the typed text appended.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH); idle()
        assertEquals("https://www.bing.com/search?q=kittens", shadowOf(activity.topWindow().page).lastLoadedUrl)
    }

    /**
     * Runs two real downloads from a MockWebServer through VDDownloadService. On mobile data with
     * Wi-Fi-only on, the first download sends no request until the network turns to Wi-Fi. With
     * the switch off again, the second runs on mobile data. With gallery sync off, neither file
     * name appears in MediaStoreStandIn's scanned list.
     */
    @Test
    fun wifiOnlyAndGallerySyncSwitchesReachTheDownloads() {
        // Every response is the same 700 bytes, so a finished file is recognised by its length
        // alone.
        val bytes = ByteArray(700) { it.toByte() }
        val server = MockWebServer()
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = MockResponse().setBody(okio.Buffer().write(bytes))
        }
        server.start()
        // Registers MediaStoreStandIn under the media authority so that its scanned list can be
        // inspected at the end.
        Robolectric.setupContentProvider(MediaStoreStandIn::class.java, "media")
        // Fetch's shared records follow the network of the newest Fetch's context: this test's application.
        Fetch(app)
        val cm = app.getSystemService(ConnectivityManager::class.java)
        // Replaces the capabilities of the active network with a single transport, which is how
        // the test switches between mobile data and Wi-Fi.
        fun network(transport: Int) = shadowOf(cm).setNetworkCapabilities(cm.activeNetwork,
            ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addTransportType(transport) })
        network(NetworkCapabilities.TRANSPORT_CELLULAR)
        val activity = launchHome().get()
        activity.optionsClicked(); idle()
        // Both switches start from the defaults that restoreDefaults sets, so one press each turns
        // Wi-Fi-only on and gallery sync off.
        activity.click(R.id.scWifiOnly)
        activity.click(R.id.swSyncGallery)
        assertTrue(prefs.getBoolean(app.getString(R.string.wifiOnlyOn), false))
        assertFalse(prefs.getBoolean(app.getString(R.string.syncGallery), true))

        fun download(name: String): File {
            // Adds the link through the activity, takes the service intent that started, and runs
            // the service with it by hand. The intent's file extra is the path the download writes
            // to.
            activity.addNewDownloadLink(null, "video/mp4", server.url("/$name").toString(), name, null, null, false, false, false)
            val intent = shadowOf(app).nextStartedService
            Robolectric.buildService(VDDownloadService::class.java, intent).create().startCommand(0, 1)
            return File(intent.getStringExtra("file")!!)
        }
        // nanoTime in the name gives each run a new file name.
        val waiting = download("settings-wifi-${System.nanoTime()}.mp4")
        // After a short pause the server has had no request and no file exists, so the download is
        // held while only mobile data is up.
        Thread.sleep(300); idle()
        assertEquals(0, server.requestCount)
        assertFalse(waiting.exists())
        network(NetworkCapabilities.TRANSPORT_WIFI) // the waiting download starts by itself
        waitFor("downloaded on Wi-Fi") { waiting.length() == 700L }

        // Back on mobile data, a second press turns Wi-Fi-only off, so the next download goes
        // ahead without Wi-Fi.
        network(NetworkCapabilities.TRANSPORT_CELLULAR)
        activity.click(R.id.scWifiOnly)
        val next = download("settings-any-${System.nanoTime()}.mp4")
        waitFor("downloaded on mobile data") { next.length() == 700L }
        // The extra pause gives any scan after completion time to happen before the server is shut
        // down and the scanned list is checked.
        Thread.sleep(200); idle()
        server.shutdown()
        assertTrue(MediaStoreStandIn.scanned.none { waiting.name in it || next.name in it })
    }

    /**
     * Launches the activity under three configs. A newer required version shows an update dialog
     * that cannot be dismissed, a required version of 1.1 shows none, and a config without the ad
     * keys still shows the dialog while the stored per-session value stays the same.
     */
    @Test
    fun forceUpdateDialogShownOnlyWhenTheConfigAsks() {
        val config = File.createTempFile("remote", ".properties").apply { deleteOnExit() }
        System.setProperty(FirebaseRemoteConfig.FILE_PROPERTY, config.path)
        fun launchWith(version: String, perOpen: Int): VideDownloadActivity {
            config.writeText("show_update_dialog=true\nforce_update_required=true\n" +
                    "force_update_current_version=$version\nad_per_open=$perOpen\nad_per_open_download=2\n")
            // The stored value is reset to 0 before each launch, so the wait below can tell when
            // this config's ad_per_open has been applied: 4 on the first launch, 5 on the second.
            prefs.saveInt(SharedPreferencesDownloadHelper.MAX_PER_SESSION, 0)
            val activity = launchHome().get()
            waitFor("config applied") { prefs.getInt(SharedPreferencesDownloadHelper.MAX_PER_SESSION, 0) == perOpen }
            return activity
        }
        val activity = launchWith("9.9", 4)
        val dialog = ShadowDialog.getLatestDialog()!!
        assertTrue(dialog.isShowing)
        assertFalse(shadowOf(dialog).isCancelable)
        // A forced update hides the close button, and tapping update opens a page on
        // play.google.com.
        assertEquals(View.GONE, dialog.findViewById<View>(R.id.closeUpdateDialog).visibility)
        dialog.findViewById<View>(R.id.tvUpdate).performClick()
        assertEquals("play.google.com", shadowOf(activity).nextStartedActivity.data!!.host)

        launchWith("1.1", 5)
        // With 1.1 as the required version, the latest dialog is not showing.
        assertFalse(ShadowDialog.getLatestDialog().isShowing)

        // A config without the ad values keeps the stored ones and still shows the dialog it asks for.
        config.writeText("show_update_dialog=true\nforce_update_current_version=9.9\n")
        launchHome()
        // This config has no ad_per_open, so there is no value change to wait for and the test
        // waits for the dialog instead. The value stored by the previous launch, 5, is still
        // there.
        waitFor("update dialog") { ShadowDialog.getLatestDialog().isShowing }
        assertEquals(5, prefs.getInt(SharedPreferencesDownloadHelper.MAX_PER_SESSION, 0))
    }
}
