/*
 * Tests the ad filtering end to end under Robolectric: a MockWebServer serves a short filter list,
 * AdBlockManager is pointed at it through a system property, and the home activity is launched to
 * fetch, store, reload and apply the filters. serveList and tearDown wrap every test, queueing one
 * response and then restoring the list URL and turning the ad-block switch back on. Because only
 * one response is queued, the request counts show when a second start read stored filters instead
 * of fetching. The last tests call parseFilter and isAd directly, with no activity.
 */
package com.zaltalia.videodownloader

import androidx.appcompat.widget.SwitchCompat
import androidx.room.Room
import com.zaltalia.videodownloader.downloader.VideDownloadActivity
import com.zaltalia.videodownloader.downloader.database.adblock.AdBlockManager
import com.zaltalia.videodownloader.downloader.database.adblock.AdFilterDatabase
import com.zaltalia.videodownloader.downloader.ui.browsing.BrowserWindow
import com.zaltalia.videodownloader.downloader.utils.SharedPreferencesDownloadHelper
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Ad filters fetched, stored, reloaded and used, the ad-block switch, and the filter rules. */
@RunWith(RobolectricTestRunner::class)
class AdBlockTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val prefs get() = SharedPreferencesDownloadHelper.getInstance(app)
    private val updatedKey get() = app.getString(R.string.adFiltersLastUpdated)
    /**
     * Uses the same yyyy-MM-dd form as the stored last-updated value, so a fetch made today
     * compares equal.
     */
    private val today = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
    private val server = MockWebServer()

    private val ad = "https://ads.example/banner.js"
    private val allowed = "https://ads.example/allowed/player.js"

    /**
     * Read when the test object is built, before serveList changes the property, so tearDown can
     * put the real URL back.
     */
    private val listUrl = System.getProperty(AdBlockManager.LIST_URL_PROPERTY)

    @Before
    fun serveList() {
        // Of these five lines only the blocking rule and its exception become filters; the header,
        // comment and element-hiding lines are skipped, which is why two filters are stored.
        server.enqueue(MockResponse().setBody(
            "[Adblock Plus 2.0]\n! Title: test list\n||ads.example^\n@@||ads.example/allowed^\nnews.example##.banner\n"))
        server.start()
        System.setProperty(AdBlockManager.LIST_URL_PROPERTY, server.url("/easylist.txt").toString())
    }

    @After
    fun tearDown() {
        System.setProperty(AdBlockManager.LIST_URL_PROPERTY, listUrl)
        // A test that turns the switch off would otherwise leave blocking off for the tests after
        // it.
        prefs.saveBoolean(app.getString(R.string.adBlockON), true)
        server.shutdown()
    }

    private fun openWindow(activity: VideDownloadActivity): BrowserWindow {
        activity.browserManager!!.newWindow("https://news.example/", false); idle()
        return activity.topWindow()
    }

    @Test
    fun filtersFetchedOnceADayStoredAndLoadedOnTheNextStart() {
        // An empty last-updated value forces a fetch when the activity starts.
        prefs.saveString(updatedKey, "")
        val first = launchHome()
        waitFor("filters fetched") { first.get().browserManager!!.isUrlAd(ad) }
        assertEquals(today, prefs.getString(updatedKey, ""))
        val dao = Room.databaseBuilder(app, AdFilterDatabase::class.java, "adfilterdatabase")
            .allowMainThreadQueries().build().adFilterDao()
        waitFor("filters stored") { dao.all().size == 2 }
        assertEquals(listOf(false, true), dao.all().map { it.isException }.sorted())
        val stored = dao.all()
        dao.insertAll(stored) // stored again under their uids: they replace themselves
        assertEquals(stored.map { it.uid }, dao.all().map { it.uid })
        // The first activity is destroyed so the second launch starts from stored state only.
        first.pause().stop().destroy()

        val second = launchHome().get()
        waitFor("stored filters loaded") { second.browserManager!!.isUrlAd(ad) }
        // Still one request: the date saved by the first start is today, so the filters come from
        // Room.
        assertEquals(1, server.requestCount)
        val window = openWindow(second)
        // A blocked URL gets a response with an empty body, while an allowed URL gets null and
        // loads normally.
        assertEquals(0, window.intercept(ad)!!.data.available())
        assertNull(window.intercept(allowed))
    }

    @Test
    fun adBlockSwitchDecidesWhetherAdRequestsAreAnsweredEmpty() {
        prefs.saveString(updatedKey, "")
        val activity = launchHome().get()
        waitFor("filters fetched") { activity.browserManager!!.isUrlAd(ad) }
        val window = openWindow(activity)
        // Opens the options panel that holds the ad-block switch.
        activity.optionsClicked(); idle()
        val switch = activity.findViewById<SwitchCompat>(R.id.scAdBlock)
        assertTrue(switch.isChecked)
        assertTrue(window.intercept(ad) != null)
        // Turning the switch off is saved at once, and interception stops with it.
        switch.performClick()
        assertFalse(prefs.getBoolean(app.getString(R.string.adBlockON), true))
        assertNull(window.intercept(ad))
        switch.performClick()
        assertTrue(window.intercept(ad) != null)
    }

    @Test
    fun deprecatedAdBlockerPathFetchesAndMatchesTheSameList() {
        prefs.saveString(updatedKey, today) // the Room path loads (nothing) instead of fetching
        val manager = launchHome().get().browserManager!!
        @Suppress("DEPRECATION") manager.updateAdFilters()
        @Suppress("DEPRECATION") waitFor("old blocker updated") { manager.checkUrlIfAds(ad) }
        @Suppress("DEPRECATION") assertFalse(manager.checkUrlIfAds(allowed))
        // This older path keeps its filters in a file instead of Room.
        assertTrue(File(app.filesDir, "ad_filters.dat").exists())
        assertEquals(1, server.requestCount)
    }

    /**
     * Parses every line, drops the ones that give no filter, and checks the URL against the rest.
     */
    private fun blocks(rules: String, url: String) =
        AdBlockManager.isAd(rules.lines().mapNotNull { AdBlockManager.parseFilter(it) }, url)

    @Test
    fun ruleFormsParseAndMatch() {
        val domain = AdBlockManager.parseFilter("||ads.example^")!!
        assertEquals("ads.example", domain.startsWithDomain)
        // A domain anchor matches the domain and its subdomains, but not other names that end the
        // same way or the domain inside a query.
        assertTrue(blocks("||ads.example^", "http://cdn.ads.example/x.js"))
        assertFalse(blocks("||ads.example^", "https://notads.example/x.js"))
        assertFalse(blocks("||ads.example^", "https://site.example/?from=ads.example"))

        // A single leading bar anchors the text to the start of the URL.
        assertEquals("https://track.", AdBlockManager.parseFilter("|https://track.")!!.startsWith)
        assertTrue(blocks("|https://track.", "https://track.site.example/p"))
        assertFalse(blocks("|https://track.", "http://site.example/?u=https://track.x"))

        // A trailing bar anchors the text to the end, so any query after it stops the match.
        assertTrue(AdBlockManager.parseFilter(".swf|")!!.endsWithLast)
        assertTrue(blocks(".swf|", "http://site.example/movie.swf"))
        assertFalse(blocks(".swf|", "http://site.example/movie.swf?x=1"))
        assertTrue(blocks("|http://exact.example/ad.js|", "http://exact.example/ad.js"))
        assertFalse(blocks("|http://exact.example/ad.js|", "http://exact.example/ad.js?v=2"))

        // The rule is lowercased, split at the wildcard and loses its trailing caret, giving
        // ["/banner/", "/img"]. The parts must appear in this order, so the reversed URL fails.
        assertEquals(listOf("/banner/", "/img"), AdBlockManager.parseFilter("/Banner/*/img^")!!.contains)
        assertTrue(blocks("/banner/*/img^", "http://site.example/banner/top/img.png"))
        assertFalse(blocks("/banner/*/img^", "http://site.example/img/banner/top.png"))
    }

    @Test
    fun exceptionsAndDomainOptions() {
        val list = "||ads.example^\n@@||ads.example/allowed^\n" +
                "/promo/*\$script,domain=news.example|~sports.news.example\n/track\$third-party"
        assertTrue(blocks(list, ad))
        assertFalse(blocks(list, allowed))
        // Domain names are lowercased, and those with a tilde go to excDomains.
        val promo = AdBlockManager.parseFilter("/promo/*\$domain=News.example|~sports.news.example")!!
        assertEquals(listOf("news.example") to listOf("sports.news.example"), promo.domains to promo.excDomains)
        // A subdomain of an included domain matches, an excluded subdomain does not, and a domain
        // outside the list does not.
        assertTrue(blocks(list, "http://www.news.example/promo/a.js"))
        assertFalse(blocks(list, "http://sports.news.example/promo/a.js"))
        assertFalse(blocks(list, "http://other.example/promo/a.js"))
        // The third-party option does not stop a match when the URL is checked with no page.
        assertTrue(blocks(list, "http://other.example/track.gif"))
        assertTrue(AdBlockManager.parseFilter("@@||ads.example/allowed^")!!.isException)
    }

    @Test
    fun commentsHeadersAndElementHidingAreSkipped() {
        // Blank lines, comments, headers, element-hiding rules with or without a domain, and an
        // option with no pattern give no filter.
        listOf("", "! comment ||ads.example^", "[Adblock Plus 2.0]", "news.example##.ad-box",
            "news.example#@#.ad-box", "##div[id^=\"ad\"]", "\$third-party").forEach {
            assertNull(it, AdBlockManager.parseFilter(it))
        }
    }
}
