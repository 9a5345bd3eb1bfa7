/*
 * Room database at version 1 holding AdFilter rows, with Converters registered; adFilterDao gives
 * its DAO.
 */
package com.zaltalia.videodownloader.downloader.database.adblock;

import androidx.room.Database;
import androidx.room.RoomDatabase;
import androidx.room.TypeConverters;

@Database(entities = {AdFilter.class}, exportSchema = false, version = 1)
@TypeConverters(Converters.class)
public abstract class AdFilterDatabase extends RoomDatabase {
    public abstract AdFilterDao adFilterDao();
}
