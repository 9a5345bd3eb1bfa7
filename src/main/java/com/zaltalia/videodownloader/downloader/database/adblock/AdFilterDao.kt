/*
 * Room access to the AdFilter table: a bulk insert that replaces rows with matching primary keys,
 * a wipe of all rows, and a read of every row.
 */
package com.zaltalia.videodownloader.downloader.database.adblock

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface AdFilterDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertAll(adFilters: List<AdFilter>)

    @Query("DELETE FROM AdFilter")
    fun deleteAll()

    @Query("SELECT * FROM AdFilter")
    fun all(): List<AdFilter>
}
