/*
 * Stores and reads rows of a link string and an integer id in tabs_table through Room. The
 * constructor builds two statement adapters that bind a TabsModel's fields to a prepared insert
 * and to a prepared delete-by-id. insert and delete each run their adapter inside a transaction.
 * The two queries map each cursor row back into a new TabsModel.
 */
package com.zaltalia.videodownloader.downloader.database.tabs;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class TabsDao_Impl implements TabsDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<TabsModel> __insertionAdapterOfTabsModel;

  private final EntityDeletionOrUpdateAdapter<TabsModel> __deletionAdapterOfTabsModel;

  public TabsDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfTabsModel = new EntityInsertionAdapter<TabsModel>(__db) {
      @Override
      public String createQuery() {
        // nullif turns a bound id of 0 into NULL, so a model whose id is 0 is inserted with a NULL
        // id rather than 0.
        return "INSERT OR ABORT INTO `tabs_table` (`link`,`id`) VALUES (?,nullif(?, 0))";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, TabsModel value) {
        // A null link is bound explicitly as SQL NULL instead of going through bindString.
        if (value.getLink() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getLink());
        }
        stmt.bindLong(2, value.getId());
      }
    };
    this.__deletionAdapterOfTabsModel = new EntityDeletionOrUpdateAdapter<TabsModel>(__db) {
      @Override
      public String createQuery() {
        // Rows are matched on id alone, so the model's link plays no part in which row is removed.
        return "DELETE FROM `tabs_table` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, TabsModel value) {
        stmt.bindLong(1, value.getId());
      }
    };
  }

  @Override
  public void insert(final TabsModel tabsModel) {
    __db.assertNotSuspendingTransaction();
    // If the INSERT OR ABORT fails on a constraint, the exception skips setTransactionSuccessful
    // and endTransaction rolls the transaction back.
    __db.beginTransaction();
    try {
      __insertionAdapterOfTabsModel.insert(tabsModel);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final TabsModel tabsModel) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // handle returns the number of rows deleted, which is discarded here; an id with no matching
      // row simply deletes nothing.
      __deletionAdapterOfTabsModel.handle(tabsModel);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<TabsModel> getAllTabs() {
    // There is no ORDER BY, so the order of the returned list is whatever SQLite yields.
    final String _sql = "select * from tabs_table";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfLink = CursorUtil.getColumnIndexOrThrow(_cursor, "link");
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      // The list is presized from the cursor's row count; an empty table gives an empty list, not
      // null.
      final List<TabsModel> _result = new ArrayList<TabsModel>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final TabsModel _item;
        final String _tmpLink;
        if (_cursor.isNull(_cursorIndexOfLink)) {
          _tmpLink = null;
        } else {
          _tmpLink = _cursor.getString(_cursorIndexOfLink);
        }
        final int _tmpId;
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        _item = new TabsModel(_tmpLink,_tmpId);
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor is closed and the query object released in finally, so both happen even when a
      // column lookup throws.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<TabsModel> getLastTabs() {
    // This returns at most 12 rows with the smallest ids first; with ids 1 to 20 stored, it
    // returns ids 1 to 12.
    final String _sql = "SELECT * FROM tabs_table ORDER BY id ASC LIMIT 12";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfLink = CursorUtil.getColumnIndexOrThrow(_cursor, "link");
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final List<TabsModel> _result = new ArrayList<TabsModel>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final TabsModel _item;
        final String _tmpLink;
        if (_cursor.isNull(_cursorIndexOfLink)) {
          _tmpLink = null;
        } else {
          _tmpLink = _cursor.getString(_cursorIndexOfLink);
        }
        final int _tmpId;
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        _item = new TabsModel(_tmpLink,_tmpId);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  public static List<Class<?>> getRequiredConverters() {
    // No type converters are needed, because both columns map directly to String and int.
    return Collections.emptyList();
  }
}
