/*
 * Decides whether a URL is an ad by matching it against rules from a downloadable filter list, and
 * keeps those rules both in memory and in a Room table. update compares a stored date string with
 * today and fetches the list only when they differ; the fetch runs on an IO coroutine and the
 * results come back on the main thread through UpdateListener. After a fresh fetch it fires
 * onSaveFilters, and otherwise onLoadFilters. saveFilters and loadFilters copy the list between
 * memory and Room on the same IO scope. The companion parses each list line into an AdFilter and
 * matches URLs, and checkThroughFilters applies that matcher to whatever list is current.
 */
package com.zaltalia.videodownloader.downloader.database.adblock

import android.content.Context
import android.net.Uri
import android.util.Log
import androidx.room.Room
import com.zaltalia.videodownloader.downloader.utils.Constant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.IOException
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Keeps the ad filters in memory and in Room. The list is fetched and parsed off the main thread;
 * the listener is called on the main thread.
 */
class AdBlockManager {
    /**
     * Built lazily by dao() on first use, under that method's lock.
     */
    private var filtersDb: AdFilterDatabase? = null
    private val databaseName = "adfilterdatabase"
    /**
     * SupervisorJob keeps one failed child coroutine from cancelling the scope's other coroutines.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    // Replaced whole, never changed in place, since pages check URLs from other threads.
    @Volatile
    private var filters: List<AdFilter> = ArrayList()

    interface UpdateListener {
        fun onAdBlockUpdateBegins()
        fun onAdBlockUpdateEnds()
        fun onUpdateFiltersLastUpdated(today: String)
        fun onSaveFilters()
        fun onLoadFilters()
    }

    /**
     * Fetches the list when updatedOn is not today; otherwise, or when the fetch fails, the stored
     * filters are loaded.
     */
    fun update(updatedOn: String?, listener: UpdateListener) {
        // Today's date in the device's time zone, as year-month-day. The updatedOn the caller
        // stores must use the same form, or every call fetches again.
        val today = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
        // A null updatedOn never equals today, so the first run always fetches.
        if (updatedOn == today) {
            listener.onLoadFilters()
            return
        }
        listener.onAdBlockUpdateBegins()
        scope.launch {
            // Only IOException is turned into a failed fetch (null); the list comes from
            // listUrl().
            val fetched = try {
                fetchFilters()
            } catch (e: IOException) {
                Log.e(TAG, "Ad filter list fetch failed: $e")
                null
            }
            // Both the filters swap and every listener call happen on the main thread.
            withContext(Dispatchers.Main) {
                if (fetched != null) {
                    // The new list is in place before onSaveFilters fires, so a saveFilters call
                    // made from that hook stores this list.
                    filters = fetched
                    listener.onUpdateFiltersLastUpdated(today)
                    listener.onSaveFilters()
                } else {
                    listener.onLoadFilters()
                }
                // Fires on both the success and the failure path, after the save or load hook.
                listener.onAdBlockUpdateEnds()
            }
        }
    }

    fun filtersCount(): Int = filters.size

    /**
     * Replaces the stored filters with the ones in memory.
     */
    fun saveFilters(context: Context) {
        // Captured before launching, so the list saved is the one current at call time, even if
        // update swaps it meanwhile.
        val toSave = filters
        scope.launch {
            val dao = dao(context)
            // Old rows go first, so the table mirrors the in-memory list instead of growing with
            // each save.
            dao.deleteAll()
            dao.insertAll(toSave)
        }
    }

    fun loadFilters(context: Context?) {
        // With no context the call does nothing, and the current in-memory filters stay.
        if (context == null) return
        scope.launch {
            // Replaces the in-memory list with the stored rows. On an empty database the list
            // becomes empty and nothing is blocked.
            filters = dao(context).all()
        }
    }

    fun checkThroughFilters(url: String): Boolean = isAd(filters, url)

    /**
     * Synchronized so two IO coroutines calling at once cannot each build a database.
     */
    @Synchronized
    private fun dao(context: Context): AdFilterDao {
        if (filtersDb == null) {
            // The application context is used, so the database holds no activity.
            filtersDb = Room.databaseBuilder(
                context.applicationContext, AdFilterDatabase::class.java, databaseName
            ).build()
        }
        return filtersDb!!.adFilterDao()
    }

    /**
     * The one parser and matcher of filter rules, used by AdBlockManager and the deprecated
     * AdBlocker.
     */
    companion object {
        private const val TAG = "AdBlockManager"

        /** Java system property that points the filter list at another URL (tests, local runs). */
        const val LIST_URL_PROPERTY = "adblock.list.url"

        /**
         * A set system property wins over the built-in list constant.
         */
        fun listUrl(): String = System.getProperty(LIST_URL_PROPERTY) ?: Constant.Easy_List_AD

        /** Blocking: downloads and parses the filter list. */
        @Throws(IOException::class)
        fun fetchFilters(): List<AdFilter> =
            URL(listUrl()).openStream().bufferedReader().useLines { lines ->
                lines.mapNotNull { parseFilter(it) }.toList()
            }

        /**
         * Returns null for comments, headers, element-hiding rules and rules that name no URL part.
         */
        fun parseFilter(line: String): AdFilter? {
            // Blank lines, "!" comments, "[" headers and "##" or "#@#" element-hiding rules all
            // yield null.
            var rule = line.trim()
            if (rule.isEmpty() || rule.startsWith("!") || rule.startsWith("[") ||
                rule.contains("##") || rule.contains("#@#")
            ) return null
            val filter = AdFilter()
            // filterStr keeps the whole trimmed line, including any leading @@ and $options.
            filter.filterStr = rule
            filter.isException = rule.startsWith("@@")
            if (filter.isException) rule = rule.substring(2)

            // Options follow the last '$', and only domain= is read. For
            // "||ads.example.com^$script,domain=example.org|~sub.example.org", domains becomes
            // [example.org] and excDomains becomes [sub.example.org].
            val dollar = rule.lastIndexOf('$')
            if (dollar >= 0) {
                val domains = rule.substring(dollar + 1).split(',')
                    .firstOrNull { it.startsWith("domain=") }
                    ?.removePrefix("domain=")?.lowercase()?.split('|')?.filter { it.isNotEmpty() }
                if (domains != null) {
                    filter.domains = domains.filter { !it.startsWith("~") }
                    filter.excDomains = domains.filter { it.startsWith("~") }.map { it.substring(1) }
                }
                rule = rule.substring(0, dollar)
            }
            // Lowercased only after the options are cut off; isAd lowercases the URL too, so
            // matching ignores case.
            rule = rule.lowercase()

            // "||" anchors a host. For "||ads.example.com^", startsWithDomain is "ads.example.com"
            // and the rest "^" leaves contains empty, yet the rule is kept because it names a
            // host.
            if (rule.startsWith("||")) {
                rule = rule.substring(2)
                val end = rule.indexOfAny(charArrayOf('^', '/', '*', '|', ':')).let { if (it < 0) rule.length else it }
                filter.startsWithDomain = rule.substring(0, end)
                rule = rule.substring(end)
            } else if (rule.startsWith("|")) {
                rule = rule.substring(1)
                val end = rule.indexOfAny(charArrayOf('^', '*', '|')).let { if (it < 0) rule.length else it }
                filter.startsWith = rule.substring(0, end)
                rule = rule.substring(end)
            }
            // A trailing "|" requires the last contains part to sit at the very end of the URL.
            if (rule.endsWith("|")) {
                filter.endsWithLast = true
                rule = rule.dropLast(1)
            }
            // Both '*' and '^' become plain gaps between the literal parts that must appear in
            // order.
            filter.contains = rule.split('*', '^').filter { it.isNotEmpty() }

            // A rule with no host, no prefix and no literal part could match anything, so it is
            // dropped.
            if (filter.startsWithDomain.isNullOrEmpty() && filter.startsWith.isNullOrEmpty() &&
                filter.contains!!.isEmpty()
            ) return null
            return filter
        }

        /** An ad: some non-exception filter matches the URL and no exception filter does. */
        fun isAd(filters: List<AdFilter>, url: String): Boolean {
            // The host comes from the lowercased URL, and is empty when the URL has none.
            val lower = url.lowercase()
            val host = Uri.parse(lower).host ?: ""
            // An empty filter list blocks nothing. Any matching exception rule cancels every
            // block.
            return filters.any { !it.isException && matches(it, lower, host) } &&
                    filters.none { it.isException && matches(it, lower, host) }
        }

        /**
         * Matches the domain exactly or as a subdomain. "cdn.ads.example.com" matches
         * "ads.example.com", but "badads.example.com" does not, because the leading dot is
         * required.
         */
        private fun hostIn(host: String, domains: List<String>): Boolean =
            domains.any { host == it || host.endsWith(".$it") }

        private fun matches(f: AdFilter, url: String, host: String): Boolean {
            // The domain= limits are checked against the requested URL's own host.
            if (!f.domains.isNullOrEmpty() && !hostIn(host, f.domains)) return false
            if (!f.excDomains.isNullOrEmpty() && hostIn(host, f.excDomains)) return false
            var pos = 0
            val domain = f.startsWithDomain
            if (!domain.isNullOrEmpty()) {
                if (!hostIn(host, listOf(domain))) return false
                // Later parts are searched after the first occurrence of the host in the URL.
                pos = url.indexOf(host) + host.length
            }
            val start = f.startsWith
            if (!start.isNullOrEmpty()) {
                if (!url.startsWith(start)) return false
                // Parts after an anchored prefix are searched from the prefix's end.
                pos = start.length
            }
            val parts = f.contains ?: emptyList()
            for ((i, part) in parts.withIndex()) {
                if (f.endsWithLast && i == parts.size - 1) {
                    // The last part must end the URL without overlapping text already matched.
                    return url.endsWith(part) && url.length - part.length >= pos
                }
                // Each part is searched from where the previous one ended, so parts must appear in
                // rule order.
                val at = url.indexOf(part, pos)
                if (at < 0) return false
                pos = at + part.length
            }
            // With a trailing "|" and no parts, the anchored host or prefix alone must reach the
            // end of the URL.
            return !f.endsWithLast || pos == url.length
        }
    }
}
