package com.zaltalia.videodownloader.downloader.database.tabs

import androidx.room.Entity
import androidx.room.PrimaryKey

// saves the last 12 opened links for easy access
@Entity(tableName = "tabs_table")
data class TabsModel(

    var link: String,
    @PrimaryKey(autoGenerate = true) var id: Int = 0

)
