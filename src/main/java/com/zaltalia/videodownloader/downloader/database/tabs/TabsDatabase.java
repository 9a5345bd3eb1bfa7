/*
 * Declares the Room database with the single TabsModel table at schema version 1, and Room
 * supplies the tabsDao implementation.
 */
package com.zaltalia.videodownloader.downloader.database.tabs;

import androidx.room.Database;
import androidx.room.RoomDatabase;

@Database(entities = {TabsModel.class}, exportSchema = false, version = 1)
public abstract class TabsDatabase extends RoomDatabase {
    public abstract TabsDao tabsDao();
}
