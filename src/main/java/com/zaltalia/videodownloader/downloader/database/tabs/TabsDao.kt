/*
 * Room queries for saved tab links. Both reads sort by id, newest first; getAllTabs stops at 12
 * rows.
 */
package com.zaltalia.videodownloader.downloader.database.tabs

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface TabsDao {

    @Query("SELECT * from tabsmodel order by id desc limit 12")
    fun getAllTabs(): List<TabsModel>

    @Query("SELECT * from tabsmodel order by id desc")
    fun getLastTabs(): List<TabsModel>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(tabsModel: TabsModel)

    @Delete
    fun delete(tabsModel: TabsModel)

}
