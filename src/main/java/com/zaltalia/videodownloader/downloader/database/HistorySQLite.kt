/*
 * Keeps browsing history in a SQLite table named history, opened through SQLiteOpenHelper at
 * schema version 1. addPageToHistory swaps any row for the same link for a fresh one inside one
 * transaction, so the new row takes a higher id. Every read sorts by id descending, so the latest
 * visit comes first. Each read turns its cursor into VisitedPage objects through toPages, which
 * also closes the cursor.
 */
package com.zaltalia.videodownloader.downloader.database

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.zaltalia.videodownloader.downloader.model.VisitedPage

/**
 * Visited pages, newest first (highest id first), one row per link.
 */
class HistorySQLite(context: Context?) :
    SQLiteOpenHelper(context, "history.db", null, 1) {

    override fun onCreate(db: SQLiteDatabase) {
        // AUTOINCREMENT stops SQLite from reusing ids after deletes, so a re-added link always
        // gets a higher id than every older row and sorts first.
        db.execSQL("CREATE TABLE history (id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, link TEXT);")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
    }

    /**
     * A link already in history is removed first, so the revisit goes to the top.
     */
    fun addPageToHistory(page: VisitedPage) {
        val values = ContentValues()
        values.put("title", page.title)
        values.put("link", page.link)
        val db = writableDatabase
        // The delete and the insert commit together: if the insert throws, endTransaction runs
        // without setTransactionSuccessful and the delete is rolled back, so the old row survives.
        db.beginTransaction()
        try {
            db.delete("history", "link = ?", arrayOf(page.link))
            db.insert("history", null, values)
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Each read runs a new query over the whole table, newest first.
     */
    val allVisitedPages: ArrayList<VisitedPage>
        get() = toPages(readableDatabase.query("history", null, null, null, null, null, "id DESC"))

    /**
     * Pages whose title or link contains the text, ignoring case.
     */
    fun getVisitedPagesByKeyword(text: String): ArrayList<VisitedPage> = toPages(
        readableDatabase.query(
            "history", null,
            "instr(lower(title), lower(?)) > 0 OR instr(lower(link), lower(?)) > 0",
            arrayOf(text, text), null, null, "id DESC"
        )
    )

    /**
     * Removes every row with this exact link. Because addPageToHistory keeps one row per link,
     * this is normally a single row.
     */
    fun deleteFromHistory(link: String) {
        writableDatabase.delete("history", "link = ?", arrayOf(link))
    }

    fun clearHistory() {
        // A null where clause deletes all rows. The AUTOINCREMENT counter is not reset, so new ids
        // keep rising.
        writableDatabase.delete("history", null, null)
    }

    private fun toPages(cursor: Cursor): ArrayList<VisitedPage> {
        val pages = ArrayList<VisitedPage>()
        // use closes the cursor even when getColumnIndexOrThrow throws for a missing column.
        cursor.use {
            while (it.moveToNext()) {
                val page = VisitedPage()
                page.title = it.getString(it.getColumnIndexOrThrow("title"))
                page.link = it.getString(it.getColumnIndexOrThrow("link"))
                pages.add(page)
            }
        }
        return pages
    }
}
