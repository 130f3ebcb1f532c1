/*
 * Sets up a Room-backed SQLite database holding one table, AdItemDto, keyed by appId.
 * createOpenHelper builds a RoomOpenHelper delegate at schema version 2 that creates, drops, opens
 * and validates that table, then passes it to the configured open-helper factory. The invalidation
 * tracker watches the same single table, clearAllTables empties it, and adItemDao lazily builds
 * one DAO bound to this database and reuses it. No auto migrations or auto-migration specs are
 * declared, so any upgrade path must come from the configuration.
 */
package com.tnkfactory.ad.repository.db;

import androidx.annotation.NonNull;
import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import com.tnkfactory.ad.repository.db.dao.AdItemDao;
import com.tnkfactory.ad.repository.db.dao.AdItemDao_Impl;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class AdItemRoomDbImpl_Impl extends AdItemRoomDbImpl {
  /**
   * Stays null until the first adItemDao call. It is volatile so that the unlocked read in
   * adItemDao sees a fully built DAO once another thread has set it.
   */
  public volatile AdItemDao_Impl adItemDaoImpl;

  @Override
  public SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration config) {
    // The 2 passed here is the schema version. RoomOpenHelper compares it with the version stored
    // in the database file to decide whether to create the tables, migrate them, or open them as
    // they are.
    final RoomOpenHelper _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(2) {
      @Override
      public void createAllTables(SupportSQLiteDatabase db) {
        // Declares 42 columns, all NOT NULL, with appId as the primary key. This statement must
        // stay in step with the expected column map in onValidateSchema, or validation fails on
        // every open.
        db.execSQL("CREATE TABLE IF NOT EXISTS `AdItemDto` (`appId` INTEGER NOT NULL, `actionId` INTEGER NOT NULL, `adType` INTEGER NOT NULL, `adid_yn` TEXT NOT NULL, `title` TEXT NOT NULL, `app_pkg` TEXT NOT NULL, `cmpn_desc` TEXT NOT NULL, `campaignType` INTEGER NOT NULL, `corp_desc` TEXT NOT NULL, `detailYn` TEXT NOT NULL, `filterId` INTEGER NOT NULL, `goods_no` TEXT NOT NULL, `ia_or1_cnt` INTEGER NOT NULL, `ia_or2_cnt` INTEGER NOT NULL, `iconUrl` TEXT NOT NULL, `imgUrl` TEXT NOT NULL, `inst_apps_and` TEXT NOT NULL, `inst_apps_not` TEXT NOT NULL, `inst_apps_or1` TEXT NOT NULL, `inst_apps_or2` TEXT NOT NULL, `layout_id` INTEGER NOT NULL, `like_yn` TEXT NOT NULL, `multiYn` INTEGER NOT NULL, `multi_join_yn` INTEGER NOT NULL, `hideInstalled` TEXT NOT NULL, `org_pnt_amt` INTEGER NOT NULL, `org_price` INTEGER NOT NULL, `osType` TEXT NOT NULL, `pointAmount` INTEGER NOT NULL, `pointUnit` TEXT NOT NULL, `prd_price` INTEGER NOT NULL, `webview_yn` TEXT NOT NULL, `clickUrl` TEXT NOT NULL, `app_desc` TEXT NOT NULL, `actn_desc` TEXT NOT NULL, `app_nm` TEXT NOT NULL, `payYn` TEXT NOT NULL, `cnts_skip` INTEGER NOT NULL, `cnts_type` INTEGER NOT NULL, `checkUrl` TEXT NOT NULL, `onError` INTEGER NOT NULL, `dayLimited` INTEGER NOT NULL, PRIMARY KEY(`appId`))");
        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // Writes the identity hash into the fixed row with id 42. The string must match the first
        // hash passed to RoomOpenHelper at the end of the delegate, which the helper checks
        // against this row when it opens the database.
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '7645d42889a36f487aace14320849e26')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase db) {
        // Drops only the entity table and leaves room_master_table in place. Registered callbacks
        // are then told that a destructive migration happened, in the order they were registered.
        db.execSQL("DROP TABLE IF EXISTS `AdItemDto`");
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(db);
          }
        }
      }

      @Override
      public void onCreate(SupportSQLiteDatabase db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase db) {
        // The database is stored before the invalidation tracker is set up and before the
        // callbacks run, so both of them see an open database.
        mDatabase = db;
        internalInitInvalidationTracker(db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(db);
          }
        }
      }

      @Override
      public void onPreMigrate(SupportSQLiteDatabase db) {
        // Removes full-text-search sync triggers before any migration steps run against the
        // database.
        DBUtil.dropFtsSyncTriggers(db);
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase db) {
      }

      @Override
      public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase db) {
        // The initial capacity of 42 matches the number of columns put into the map below.
        final HashMap<String, TableInfo.Column> _columnsAdItemDto = new HashMap<String, TableInfo.Column>(42);
        // The arguments are the name, the type, notNull, the primary-key position, the default
        // value and where the column came from. appId is the only column with position 1, and
        // every other column has 0, which marks it as not part of the key.
        _columnsAdItemDto.put("appId", new TableInfo.Column("appId", "INTEGER", true, 1, null, 1));
        _columnsAdItemDto.put("actionId", new TableInfo.Column("actionId", "INTEGER", true, 0, null, 1));
        _columnsAdItemDto.put("adType", new TableInfo.Column("adType", "INTEGER", true, 0, null, 1));
        _columnsAdItemDto.put("adid_yn", new TableInfo.Column("adid_yn", "TEXT", true, 0, null, 1));
        _columnsAdItemDto.put("title", new TableInfo.Column("title", "TEXT", true, 0, null, 1));
        _columnsAdItemDto.put("app_pkg", new TableInfo.Column("app_pkg", "TEXT", true, 0, null, 1));
        _columnsAdItemDto.put("cmpn_desc", new TableInfo.Column("cmpn_desc", "TEXT", true, 0, null, 1));
        _columnsAdItemDto.put("campaignType", new TableInfo.Column("campaignType", "INTEGER", true, 0, null, 1));
        _columnsAdItemDto.put("corp_desc", new TableInfo.Column("corp_desc", "TEXT", true, 0, null, 1));
        _columnsAdItemDto.put("detailYn", new TableInfo.Column("detailYn", "TEXT", true, 0, null, 1));
        _columnsAdItemDto.put("filterId", new TableInfo.Column("filterId", "INTEGER", true, 0, null, 1));
        _columnsAdItemDto.put("goods_no", new TableInfo.Column("goods_no", "TEXT", true, 0, null, 1));
        _columnsAdItemDto.put("ia_or1_cnt", new TableInfo.Column("ia_or1_cnt", "INTEGER", true, 0, null, 1));
        _columnsAdItemDto.put("ia_or2_cnt", new TableInfo.Column("ia_or2_cnt", "INTEGER", true, 0, null, 1));
        _columnsAdItemDto.put("iconUrl", new TableInfo.Column("iconUrl", "TEXT", true, 0, null, 1));
        _columnsAdItemDto.put("imgUrl", new TableInfo.Column("imgUrl", "TEXT", true, 0, null, 1));
        _columnsAdItemDto.put("inst_apps_and", new TableInfo.Column("inst_apps_and", "TEXT", true, 0, null, 1));
        _columnsAdItemDto.put("inst_apps_not", new TableInfo.Column("inst_apps_not", "TEXT", true, 0, null, 1));
        _columnsAdItemDto.put("inst_apps_or1", new TableInfo.Column("inst_apps_or1", "TEXT", true, 0, null, 1));
        _columnsAdItemDto.put("inst_apps_or2", new TableInfo.Column("inst_apps_or2", "TEXT", true, 0, null, 1));
        _columnsAdItemDto.put("layout_id", new TableInfo.Column("layout_id", "INTEGER", true, 0, null, 1));
        _columnsAdItemDto.put("like_yn", new TableInfo.Column("like_yn", "TEXT", true, 0, null, 1));
        _columnsAdItemDto.put("multiYn", new TableInfo.Column("multiYn", "INTEGER", true, 0, null, 1));
        _columnsAdItemDto.put("multi_join_yn", new TableInfo.Column("multi_join_yn", "INTEGER", true, 0, null, 1));
        _columnsAdItemDto.put("hideInstalled", new TableInfo.Column("hideInstalled", "TEXT", true, 0, null, 1));
        _columnsAdItemDto.put("org_pnt_amt", new TableInfo.Column("org_pnt_amt", "INTEGER", true, 0, null, 1));
        _columnsAdItemDto.put("org_price", new TableInfo.Column("org_price", "INTEGER", true, 0, null, 1));
        _columnsAdItemDto.put("osType", new TableInfo.Column("osType", "TEXT", true, 0, null, 1));
        _columnsAdItemDto.put("pointAmount", new TableInfo.Column("pointAmount", "INTEGER", true, 0, null, 1));
        _columnsAdItemDto.put("pointUnit", new TableInfo.Column("pointUnit", "TEXT", true, 0, null, 1));
        _columnsAdItemDto.put("prd_price", new TableInfo.Column("prd_price", "INTEGER", true, 0, null, 1));
        _columnsAdItemDto.put("webview_yn", new TableInfo.Column("webview_yn", "TEXT", true, 0, null, 1));
        _columnsAdItemDto.put("clickUrl", new TableInfo.Column("clickUrl", "TEXT", true, 0, null, 1));
        _columnsAdItemDto.put("app_desc", new TableInfo.Column("app_desc", "TEXT", true, 0, null, 1));
        _columnsAdItemDto.put("actn_desc", new TableInfo.Column("actn_desc", "TEXT", true, 0, null, 1));
        _columnsAdItemDto.put("app_nm", new TableInfo.Column("app_nm", "TEXT", true, 0, null, 1));
        _columnsAdItemDto.put("payYn", new TableInfo.Column("payYn", "TEXT", true, 0, null, 1));
        _columnsAdItemDto.put("cnts_skip", new TableInfo.Column("cnts_skip", "INTEGER", true, 0, null, 1));
        _columnsAdItemDto.put("cnts_type", new TableInfo.Column("cnts_type", "INTEGER", true, 0, null, 1));
        _columnsAdItemDto.put("checkUrl", new TableInfo.Column("checkUrl", "TEXT", true, 0, null, 1));
        _columnsAdItemDto.put("onError", new TableInfo.Column("onError", "INTEGER", true, 0, null, 1));
        _columnsAdItemDto.put("dayLimited", new TableInfo.Column("dayLimited", "INTEGER", true, 0, null, 1));
        // There are no foreign keys or indices, so both sets are empty. An index or foreign key
        // added to the live table would make the comparison below fail.
        final HashSet<TableInfo.ForeignKey> _foreignKeysAdItemDto = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesAdItemDto = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoAdItemDto = new TableInfo("AdItemDto", _columnsAdItemDto, _foreignKeysAdItemDto, _indicesAdItemDto);
        // Reads the actual column, key and index layout of AdItemDto from the open database so it
        // can be compared with the layout declared above.
        final TableInfo _existingAdItemDto = TableInfo.read(db, "AdItemDto");
        // On a mismatch, the result carries both the expected and the found layout as text. The
        // open helper treats that result as a failure to open, rather than carrying on with the
        // wrong table.
        if (!_infoAdItemDto.equals(_existingAdItemDto)) {
          return new RoomOpenHelper.ValidationResult(false, "AdItemDto(com.tnkfactory.ad.repository.db.entity.AdItemDto).\n"
                  + " Expected:\n" + _infoAdItemDto + "\n"
                  + " Found:\n" + _existingAdItemDto);
        }
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "7645d42889a36f487aace14320849e26", "5bf2b7eaa4e4f6e78783699a6b547d8d");
    // Builds the configuration with the context, the file name and the RoomOpenHelper above as its
    // callback. The factory therefore routes the create, upgrade and open events through the
    // delegate.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(_openCallback).build();
    final SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  public InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // No shadow tables or views are mapped, so only changes to AdItemDto trigger invalidation.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "AdItemDto");
  }

  @Override
  public void clearAllTables() {
    // Stops this method from running on the main thread, because the delete, checkpoint and VACUUM
    // below can block.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // The delete runs inside a Room transaction, so observers are notified through the normal
      // end-of-transaction path.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `AdItemDto`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // Runs after the transaction ends, even if the delete threw. A full WAL checkpoint writes
      // the logged pages back to the main file. VACUUM then shrinks the file, but only when no
      // outer transaction is still open, because SQLite rejects VACUUM inside a transaction.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    // Maps the DAO interface to the converter classes its implementation reports, so Room can
    // check that each one has been supplied.
    _typeConvertersMap.put(AdItemDao.class, AdItemDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    // Returns an empty set, because the database declares no auto-migration specs.
    return _autoMigrationSpecsSet;
  }

  @Override
  public List<Migration> getAutoMigrations(
      @NonNull final Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
    // Returns an empty list. Moving the file up from version 1 relies entirely on migrations
    // supplied through the configuration, or on a destructive fallback.
    return Arrays.asList();
  }

  @Override
  public AdItemDao adItemDao() {
    // This fast path skips the lock once the DAO exists.
    if (adItemDaoImpl != null) {
      return adItemDaoImpl;
    } else {
      synchronized(this) {
        // The null check is repeated under the lock, so two threads that both missed the fast path
        // still create only one AdItemDao_Impl.
        if(adItemDaoImpl == null) {
          adItemDaoImpl = new AdItemDao_Impl(this);
        }
        return adItemDaoImpl;
      }
    }
  }
}
