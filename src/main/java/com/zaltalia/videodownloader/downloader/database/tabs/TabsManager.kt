/*
 * Keeps recently opened tab links in a Room database. Whichever method runs first builds the
 * database, and later calls reuse it. loadTabs reads every link newest first and caches it,
 * saveTab adds one, insertTab adds one under a count limit, and deleteAll empties everything. Room
 * rejects queries on the main thread by default, so these calls belong on a background dispatcher
 * such as saveDispatcher.
 */
package com.zaltalia.videodownloader.downloader.database.tabs

import android.content.Context
import android.util.Log
import androidx.room.Room
import com.zaltalia.videodownloader.downloader.utils.Constant
import kotlinx.coroutines.Dispatchers

class TabsManager {
    companion object {
        /** Runs the tab saves one at a time, in the order they are started. */
        val saveDispatcher = Dispatchers.IO.limitedParallelism(1)
    }

    /**
     * Null until the first call; every method builds it with the same name, so all of them share
     * one database file.
     */
    private var tabsDb: TabsDatabase? = null
    private val databaseName = "tabsdatabase"

    inner class TabsData {
        var tabs: List<TabsModel> = ArrayList()
    }

    private val data = TabsData()


    fun loadTabs(context: Context): List<TabsModel> {
        if (tabsDb == null) {
            tabsDb = Room.databaseBuilder(context, TabsDatabase::class.java, databaseName).build()
        }


        val tabsDao: TabsDao = tabsDb!!.tabsDao()


        data.tabs = tabsDao.getLastTabs()
        Log.d("TAG", "loadTabs: ${tabsDao.getLastTabs()}")

        return data.tabs
    }


    fun saveTab(context: Context, linkTab: String) {
        if (tabsDb == null) {
            tabsDb = Room.databaseBuilder(context, TabsDatabase::class.java, databaseName).build()
        }
        val tabsDao: TabsDao = tabsDb!!.tabsDao()
        tabsDao.insert(TabsModel(linkTab))
    }


    fun insertTab(context: Context, linkTab: String) {
        if (tabsDb == null) {
            tabsDb = Room.databaseBuilder(context, TabsDatabase::class.java, databaseName).build()
        }
        val tabsDao: TabsDao = tabsDb!!.tabsDao()
        val tabs = tabsDao.getAllTabs()
        Log.d("TAG", "insertTab: total size" + tabs.size)
        // getAllTabs returns at most 12 rows, newest id first. At or above Constant.Number_Tabs
        // the new link is still inserted, and tabs[0], the first row of that list, is deleted.
        if (tabs.size < Constant.Number_Tabs) {
            Log.d("TAG", "insertTab: less size")
            tabsDao.insert(TabsModel(linkTab))
        } else {
            Log.d("TAG", "insertTab: increase size")
            tabsDao.insert(TabsModel(linkTab))
            tabsDao.delete(tabs[0])
        }
    }



    fun deleteAll(context: Context) {
        if (tabsDb == null) {
            tabsDb = Room.databaseBuilder(context, TabsDatabase::class.java, databaseName).build()
        }
        // clearAllTables empties every table of this database, not only the tabs.
        tabsDb!!.clearAllTables()
    }


}
