package com.zaltalia.videodownloader.downloader.utils

import android.content.Context
import android.content.Intent
import android.provider.Settings

/**
 * Leads to the system list of battery optimisation exemptions, where the user can set this app to
 * "Don't optimize" so downloads keep running in the background.
 */
class BatteryOptimizationHelper(private val context: Context) {

    fun openBatteryOptimizationSettings() {
        context.startActivity(Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS))
    }
}
