package com.zaltalia.videodownloader.downloader.database.tabs

import android.content.Context
import android.util.Log
import androidx.room.Room

class TabsManager {
    private var filtersDb: TabsDatabase? = null
    private val databaseName = "tabsdatabase"

    inner class TabsData {
        var filters: List<TabsModel> = ArrayList()
    }

    private val data = TabsData()


    /**
     * Room rejects queries on the main thread by default, so every method here must run off it.
     */
    fun loadFilters(context: Context): List<TabsModel> {
        if (filtersDb == null) {
            filtersDb = Room.databaseBuilder(context, TabsDatabase::class.java, databaseName).build()
        }


        val adFiltersDao: TabsDao = filtersDb!!.tabsDao()


        data.filters = adFiltersDao.getLastTabs()
        Log.d("TAG", "loadFilters: ${adFiltersDao.getLastTabs()}")

        return data.filters
    }


    fun saveFilters(context: Context, linkTab: String) {
        if (filtersDb == null) {
            // Adds a row without the 12-tab cap that insertTab applies.
            filtersDb = Room.databaseBuilder(context, TabsDatabase::class.java, databaseName).build()
        }
        val adFiltersDao: TabsDao = filtersDb!!.tabsDao()
        adFiltersDao.insert(TabsModel(linkTab))
    }


    fun insertTab(context: Context, linkTab: String) {
        if (filtersDb == null) {
            filtersDb = Room.databaseBuilder(context, TabsDatabase::class.java, databaseName).build()
        }
        val adFiltersDao: TabsDao = filtersDb!!.tabsDao()
        val tabs = adFiltersDao.getAllNotes()
        Log.d("TAG", "insertTab: total size" + tabs.size)
        if (tabs.size < 12) {
            Log.d("TAG", "insertTab: less size")
            adFiltersDao.insert(TabsModel(linkTab))
        } else {
            Log.d("TAG", "insertTab: increase size")
            adFiltersDao.insert(TabsModel(linkTab))
            adFiltersDao.delete(tabs[0])
        }
    }



    fun deleteAll(context: Context) {
        if (filtersDb == null) {
            filtersDb = Room.databaseBuilder(context, TabsDatabase::class.java, databaseName).build()
        }
        // Empties every table in TabsDatabase, not only the tabs table.
        filtersDb!!.clearAllTables()
    }


}
