package com.zaltalia.videodownloader.downloader

object D2 {


    // HOME ADUNIT IDS D2
    const val home_interstitial_D2 = "3940256"
    const val home_native_D2 = "3940256"
    const val home_banner_D2 = "3940256"


    // BOOKMARKS ADUNIT IDS D2
    const val bookmark_banner_D2 = "3940256"


    // DOWNLOAD ADUNIT IDS D2
    const val download_banner_D2 = "3940256"
    const val download_bottom_single_native_D2 = "3940256"
    const val download_bottom_native_D2 = "3940256"


    // HISTORY ADUNIT IDS D2
    const val history_banner_D2 = "3940256"


    // IMAGE PREVIEW ADUNIT IDS D2
    const val image_preview_banner_D2 = "3940256"


    // SETTINGS ADUNIT IDS D2
    const val setting_banner_D2 = "3940256"


}
