/*
 * Shared constants: a search URL prefix and name, screen label strings, a tab count, a filter-list
 * URL and a string key.
 */
package com.zaltalia.videodownloader.downloader.utils

object Constant {
    /**
     * The URL ends at the query parameter, so a search term is appended directly after it.
     */
    const val Default_Search_Engine = "https://google.com/search?q="
    const val Default_Search_Name = "Google"
    const val History_Fragment = "History"
    const val Bookmark_Fragment = "Bookmarks"
    const val Download_Fragment = "Download"
    const val Settings_Fragment = "Settings"
    const val Help_Fragment = "HelpFragment"
    const val Number_Tabs = 12
    const val Easy_List_AD = "https://easylist.to/easylist/easylist.txt"

    const val Open_Download = "OPEN_ACTIVITY_AND_CALL_METHOD"
}
