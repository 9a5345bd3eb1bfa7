/*
 * Concrete Room database for AdFilter rows. createOpenHelper supplies the callbacks that create,
 * drop, open and validate the AdFilter table, and the invalidation tracker watches that same
 * table. adFilterDao hands out a single lazily built AdFilterDao_Impl. The SQL and the column
 * descriptions here must match AdFilter's fields and column names, or opening an existing database
 * fails schema validation.
 */
package com.zaltalia.videodownloader.downloader.database.adblock;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Room.databaseBuilder finds this class by name (AdFilterDatabase + "_Impl") and calls its no-arg
 * constructor.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class AdFilterDatabase_Impl extends AdFilterDatabase {
  // Volatile, so the unlocked first check in adFilterDao sees a fully set reference written by
  // another thread.
  private volatile AdFilterDao _adFilterDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(final DatabaseConfiguration config) {
    // The delegate's version 1 matches the @Database version.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(final SupportSQLiteDatabase db) {
        // Booleans are stored as INTEGER NOT NULL, while the strings and list fields are nullable
        // TEXT; uid gets AUTOINCREMENT because of autoGenerate.
        db.execSQL("CREATE TABLE IF NOT EXISTS `AdFilter` (`uid` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `filter_str` TEXT, `starts_with` TEXT, `start_with_domain` TEXT, `contains` TEXT, `ends_with_last` INTEGER NOT NULL, `is_exception` INTEGER NOT NULL, `domains` TEXT, `excluded_domains` TEXT)");
        // room_master_table holds the identity hash, and Room compares it with the expected value
        // each time the database opens.
        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '0a6a50abfe0d5a0b93be49d339ac9c19')");
      }

      @Override
      public void dropAllTables(final SupportSQLiteDatabase db) {
        // Dropping the table loses every stored filter. The registered callbacks are then told
        // that a destructive migration took place.
        db.execSQL("DROP TABLE IF EXISTS `AdFilter`");
        // Read once into a local, so the null check and the loop see the same list.
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onDestructiveMigration(db);
          }
        }
      }

      @Override
      public void onCreate(final SupportSQLiteDatabase db) {
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onCreate(db);
          }
        }
      }

      @Override
      public void onOpen(final SupportSQLiteDatabase db) {
        // mDatabase is set before the tracker and the user callbacks run, so they can already use
        // it.
        mDatabase = db;
        internalInitInvalidationTracker(db);
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onOpen(db);
          }
        }
      }

      @Override
      public void onPreMigrate(final SupportSQLiteDatabase db) {
        // Runs before any migration step.
        DBUtil.dropFtsSyncTriggers(db);
      }

      @Override
      public void onPostMigrate(final SupportSQLiteDatabase db) {
      }

      @Override
      public RoomOpenHelper.ValidationResult onValidateSchema(final SupportSQLiteDatabase db) {
        // Expected columns: each entry gives type, not-null flag and primary-key position (1 for
        // uid, 0 for the rest), matching the CREATE statement above.
        final HashMap<String, TableInfo.Column> _columnsAdFilter = new HashMap<String, TableInfo.Column>(9);
        _columnsAdFilter.put("uid", new TableInfo.Column("uid", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAdFilter.put("filter_str", new TableInfo.Column("filter_str", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAdFilter.put("starts_with", new TableInfo.Column("starts_with", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAdFilter.put("start_with_domain", new TableInfo.Column("start_with_domain", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAdFilter.put("contains", new TableInfo.Column("contains", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAdFilter.put("ends_with_last", new TableInfo.Column("ends_with_last", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAdFilter.put("is_exception", new TableInfo.Column("is_exception", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAdFilter.put("domains", new TableInfo.Column("domains", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAdFilter.put("excluded_domains", new TableInfo.Column("excluded_domains", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysAdFilter = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesAdFilter = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoAdFilter = new TableInfo("AdFilter", _columnsAdFilter, _foreignKeysAdFilter, _indicesAdFilter);
        // Read from the live database. A mismatch returns a failure carrying both descriptions,
        // which stops the open.
        final TableInfo _existingAdFilter = TableInfo.read(db, "AdFilter");
        if (!_infoAdFilter.equals(_existingAdFilter)) {
          return new RoomOpenHelper.ValidationResult(false, "AdFilter(com.zaltalia.videodownloader.downloader.database.adblock.AdFilter).\n"
                  + " Expected:\n" + _infoAdFilter + "\n"
                  + " Found:\n" + _existingAdFilter);
        }
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "0a6a50abfe0d5a0b93be49d339ac9c19", "0a6a50abfe0d5a0b93be49d339ac9c19");
    // config.name is the name passed to Room.databaseBuilder, so the file AdBlockManager opens is
    // "adfilterdatabase".
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(_openCallback).build();
    final SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // Observers are notified when the AdFilter table changes.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "AdFilter");
  }

  @Override
  public void clearAllTables() {
    // Throws on the main thread unless the builder allowed main-thread queries.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // The delete runs in a transaction, so the table empties all at once or not at all.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `AdFilter`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // After the transaction ends, a full WAL checkpoint runs, followed by VACUUM to shrink the
      // file. VACUUM is skipped while an outer transaction is open, because SQLite forbids it
      // there.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    // Room checks that the converters the DAO needs are registered when the database is built.
    _typeConvertersMap.put(AdFilterDao.class, AdFilterDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    // No auto-migrations exist, so both of these return empty collections.
    final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  @Override
  public List<Migration> getAutoMigrations(final Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
    final List<Migration> _autoMigrations = new ArrayList<Migration>();
    return _autoMigrations;
  }

  @Override
  public AdFilterDao adFilterDao() {
    // Double-checked locking: only the first callers take the lock, and every caller gets the same
    // DAO.
    if (_adFilterDao != null) {
      return _adFilterDao;
    } else {
      synchronized(this) {
        if(_adFilterDao == null) {
          _adFilterDao = new AdFilterDao_Impl(this);
        }
        return _adFilterDao;
      }
    }
  }
}
