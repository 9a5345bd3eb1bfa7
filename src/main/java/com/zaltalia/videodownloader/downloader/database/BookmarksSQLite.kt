/*
 * Stores bookmarks in an SQLite file through SQLiteOpenHelper. One writable handle is opened when
 * the object is built, and every read, insert, rename and delete goes to the table named by
 * currentTable. The table made in onCreate holds an autoincrement id, a type, an icon blob, a
 * title and a link.
 */
package com.zaltalia.videodownloader.downloader.database

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.util.Log
import com.zaltalia.videodownloader.R

class BookmarksSQLite(context: Context) :
    SQLiteOpenHelper(context, "bookmarks.db", null, 1) {

    /**
     * Holds the table name used by the one-argument add, getBookmarks, renameBookmarkTitle and
     * both deletes; it starts as a string resource.
     */
    var currentTable : String = context.resources.getString(R.string.bookmarks_root_folder)
    /**
     * Reading writableDatabase here creates the file and runs onCreate on first use, so building
     * this object touches the disk.
     */
    val bookmarksDatabase : SQLiteDatabase = writableDatabase

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE bookmarks (id INTEGER PRIMARY KEY AUTOINCREMENT,type TEXT, icon BLOB, title TEXT, link TEXT);")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
    }

    fun add(icon: ByteArray? , title: String?, link: String?) {
        add(currentTable, icon, title,link)
    }

    /**
     * Every row added gets the type "link"; insert returns -1 instead of throwing when the row
     * can't be written, and that result is not kept.
     */
    fun add(table: String?,icon: ByteArray?, title: String?, link: String?) {
        val newValues = ContentValues()
        newValues.put("type", "link")
        newValues.put("icon", icon)
        newValues.put("title", title)
        newValues.put("link", link)

        bookmarksDatabase.insert(table, null, newValues)
    }

    fun getBookmarks(): Cursor {
        return bookmarksDatabase.query(currentTable, null, null, null, null, null, null)
    }

    fun renameBookmarkTitle(id: Int, newTitle: String, url: String) {
        // title and link are bound as arguments so quotes in them can't break the statement
        bookmarksDatabase.execSQL("UPDATE $currentTable SET title = ?, link = ? WHERE id = $id", arrayOf<Any>(newTitle, url))
    }



    fun deleteRowsByIds(ids: ArrayList<Int>) {
        // The ids are joined with commas into %s, so ids [3, 7] give "DELETE FROM <table> WHERE id
        // IN (3,7)".
        var query = "DELETE FROM $currentTable WHERE id IN (%s)"


        var temp = ""
        for (i in ids.indices) {
            temp += ids[i].toString()
            if (i < (ids.size - 1)) temp += ","
        }
        query = String.format(query, temp)
        Log.d("TAG", "deleteRowsByIds: $query")
        bookmarksDatabase.execSQL(query)
    }



    fun deleteSingle(id: Int) {

        bookmarksDatabase.execSQL("DELETE FROM $currentTable WHERE id = $id")
    }




}
