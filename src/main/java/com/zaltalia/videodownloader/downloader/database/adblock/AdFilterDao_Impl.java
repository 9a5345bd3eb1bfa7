/*
 * Stores ad-filter rules in a Room database and reads them back. insertAll writes a batch of
 * AdFilter objects, deleteAll empties the table, and all rebuilds every row into a new AdFilter
 * list. The three list fields are saved as JSON text through Converters and parsed again on read,
 * and the two booleans are saved as 0 or 1. The insertion adapter and the delete statement are
 * built once in the constructor and reused by later calls.
 */
package com.zaltalia.videodownloader.downloader.database.adblock;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class AdFilterDao_Impl implements AdFilterDao {
  // Used by both prepared statements and by all three DAO methods for transactions and queries.
  private final RoomDatabase db;

  // Compiles the INSERT once and fills its placeholders from each AdFilter passed to insert.
  private final EntityInsertionAdapter<AdFilter> __insertionAdapterOfAdFilter;

  // Shared DELETE statement that is handed out by acquire and must be returned by release after
  // each use.
  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public AdFilterDao_Impl(RoomDatabase __db) {
    this.db = __db;
    this.__insertionAdapterOfAdFilter = new EntityInsertionAdapter<AdFilter>(__db) {
      @Override
      public String createQuery() {
        // A uid of 0 is bound as NULL so the database picks the key; with OR REPLACE a row with a
        // uid already stored replaces that row, as the DAO declares.
        return "INSERT OR REPLACE INTO `AdFilter` (`uid`,`filter_str`,`starts_with`,`start_with_domain`,`contains`,`ends_with_last`,`is_exception`,`domains`,`excluded_domains`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, AdFilter value) {
        // Placeholders are numbered from 1 and follow the column order of the INSERT text, so a
        // column added there needs a matching bind here.
        stmt.bindLong(1, value.uid);
        if (value.filterStr == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.filterStr);
        }
        if (value.startsWith == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.startsWith);
        }
        if (value.startsWithDomain == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.startsWithDomain);
        }
        final String _tmp;
        // Gson turns the list into JSON text, so the list a, b is stored as ["a","b"].
        _tmp = Converters.fromList(value.contains);
        if (_tmp == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, _tmp);
        }
        final int _tmp_1;
        // SQLite has no boolean type, so true is stored as 1 and false as 0.
        _tmp_1 = value.endsWithLast ? 1 : 0;
        stmt.bindLong(6, _tmp_1);
        final int _tmp_2;
        _tmp_2 = value.isException ? 1 : 0;
        stmt.bindLong(7, _tmp_2);
        final String _tmp_3;
        _tmp_3 = Converters.fromList(value.domains);
        if (_tmp_3 == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, _tmp_3);
        }
        final String _tmp_4;
        _tmp_4 = Converters.fromList(value.excDomains);
        if (_tmp_4 == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, _tmp_4);
        }
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM adfilter";
        return _query;
      }
    };
  }

  @Override
  public void insertAll(final List<AdFilter> adFilters) {
    // Room throws here if the call runs inside a coroutine transaction, because this method is
    // blocking.
    db.assertNotSuspendingTransaction();
    // The whole list goes in one transaction: if any row fails, setTransactionSuccessful is
    // skipped and endTransaction rolls back every row of the batch.
    db.beginTransaction();
    try {
      __insertionAdapterOfAdFilter.insert(adFilters);
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
    }
  }

  @Override
  public void deleteAll() {
    db.assertNotSuspendingTransaction();
    // The statement is acquired before the transaction and released in finally, so it goes back to
    // the shared pool even when the delete throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  @Override
  public List<AdFilter> all() {
    final String _sql = "select * FROM adfilter";
    // The query takes no bind arguments, which is why the count is 0.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    db.assertNotSuspendingTransaction();
    // The false flag makes Room return the cursor directly instead of a copy.
    final Cursor _cursor = DBUtil.query(db, _statement, false, null);
    try {
      // Each column index is looked up by name once, so the code does not depend on the column
      // order of select *, and it throws if a column is missing.
      final int _cursorIndexOfUid = CursorUtil.getColumnIndexOrThrow(_cursor, "uid");
      final int _cursorIndexOfFilterStr = CursorUtil.getColumnIndexOrThrow(_cursor, "filter_str");
      final int _cursorIndexOfStartsWith = CursorUtil.getColumnIndexOrThrow(_cursor, "starts_with");
      final int _cursorIndexOfStartWithDomain = CursorUtil.getColumnIndexOrThrow(_cursor, "start_with_domain");
      final int _cursorIndexOfContains = CursorUtil.getColumnIndexOrThrow(_cursor, "contains");
      final int _cursorIndexOfEndsWithLast = CursorUtil.getColumnIndexOrThrow(_cursor, "ends_with_last");
      final int _cursorIndexOfIsException = CursorUtil.getColumnIndexOrThrow(_cursor, "is_exception");
      final int _cursorIndexOfDomains = CursorUtil.getColumnIndexOrThrow(_cursor, "domains");
      final int _cursorIndexOfExcDomains = CursorUtil.getColumnIndexOrThrow(_cursor, "excluded_domains");
      // The list is sized to the number of rows so it never has to grow while filling.
      final List<AdFilter> _result = new ArrayList<AdFilter>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final AdFilter _item;
        _item = new AdFilter();
        _item.uid = _cursor.getInt(_cursorIndexOfUid);
        if (_cursor.isNull(_cursorIndexOfFilterStr)) {
          _item.filterStr = null;
        } else {
          _item.filterStr = _cursor.getString(_cursorIndexOfFilterStr);
        }
        if (_cursor.isNull(_cursorIndexOfStartsWith)) {
          _item.startsWith = null;
        } else {
          _item.startsWith = _cursor.getString(_cursorIndexOfStartsWith);
        }
        if (_cursor.isNull(_cursorIndexOfStartWithDomain)) {
          _item.startsWithDomain = null;
        } else {
          _item.startsWithDomain = _cursor.getString(_cursorIndexOfStartWithDomain);
        }
        final String _tmp;
        if (_cursor.isNull(_cursorIndexOfContains)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getString(_cursorIndexOfContains);
        }
        // A NULL column gives a null list, not an empty one.
        _item.contains = Converters.fromString(_tmp);
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfEndsWithLast);
        // Any nonzero value reads as true, so both 1 and 2 become true.
        _item.endsWithLast = _tmp_1 != 0;
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfIsException);
        _item.isException = _tmp_2 != 0;
        final String _tmp_3;
        if (_cursor.isNull(_cursorIndexOfDomains)) {
          _tmp_3 = null;
        } else {
          _tmp_3 = _cursor.getString(_cursorIndexOfDomains);
        }
        _item.domains = Converters.fromString(_tmp_3);
        final String _tmp_4;
        if (_cursor.isNull(_cursorIndexOfExcDomains)) {
          _tmp_4 = null;
        } else {
          _tmp_4 = _cursor.getString(_cursorIndexOfExcDomains);
        }
        _item.excDomains = Converters.fromString(_tmp_4);
        _result.add(_item);
      }
      return _result;
    } finally {
      // Runs even if reading a row throws, so the cursor is always closed and the query object is
      // returned to Room's pool.
      _cursor.close();
      _statement.release();
    }
  }

  // Returns an empty list because this DAO declares no converter classes to Room and calls
  // Converters directly.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
