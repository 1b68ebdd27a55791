/*
 * Concrete Room database for one table, flow_log. createOpenDelegate returns the callbacks Room
 * runs around opening a connection: build the schema, drop it, start change tracking on open, and
 * check the stored schema against the expected shape. The invalidation tracker watches only
 * flow_log, and there are no auto migrations or specs. flowLogDao lazily builds one DAO that is
 * shared for the life of the database.
 */
package com.mitetro.net.journal;

import androidx.annotation.NonNull;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenDelegate;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.SQLite;
import androidx.sqlite.SQLiteConnection;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressWarnings({"unchecked", "deprecation"})
public final class FlowDatabase_Impl extends FlowDatabase {
  // Volatile so that a thread taking the unlocked fast path in flowLogDao sees a fully built DAO.
  private volatile FlowLogDao _flowLogDao;

  @Override
  @NonNull
  @SuppressWarnings({"unchecked", "deprecation"})
  public RoomOpenDelegate createOpenDelegate() {
    // The schema version is 1, and the first hash is the one createAllTables stores in
    // room_master_table, which Room compares on later opens to detect a changed schema.
    final RoomOpenDelegate _openDelegate = new RoomOpenDelegate(1, "be86fb3caf759a2e6010a98e8289f282", "5982860761056e14aabf76682898aad2") {
      @Override
      public void createAllTables(@NonNull final SQLiteConnection connection) {
        // Only domain and note allow NULL, which matches the two FlowLogEntity fields left without
        // a default; eventId is the TEXT primary key, so each row needs a distinct eventId, and
        // allowed is kept as an INTEGER.
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `flow_log` (`eventId` TEXT NOT NULL, `startedAt` INTEGER NOT NULL, `endedAt` INTEGER NOT NULL, `uid` INTEGER NOT NULL, `appKey` TEXT NOT NULL, `packages` TEXT NOT NULL, `attribution` TEXT NOT NULL, `protocol` INTEGER NOT NULL, `dstIp` TEXT NOT NULL, `dstPort` INTEGER NOT NULL, `network` TEXT NOT NULL, `allowed` INTEGER NOT NULL, `reason` TEXT NOT NULL, `domain` TEXT, `dirMask` INTEGER NOT NULL, `bytesUp` INTEGER NOT NULL, `bytesDown` INTEGER NOT NULL, `droppedUp` INTEGER NOT NULL, `droppedDown` INTEGER NOT NULL, `note` TEXT, PRIMARY KEY(`eventId`))");
        // Pairing appKey or network with startedAt lets a lookup on one app or network walk its
        // rows in startedAt order without scanning the whole table.
        SQLite.execSQL(connection, "CREATE INDEX IF NOT EXISTS `index_flow_log_appKey_startedAt` ON `flow_log` (`appKey`, `startedAt`)");
        SQLite.execSQL(connection, "CREATE INDEX IF NOT EXISTS `index_flow_log_network_startedAt` ON `flow_log` (`network`, `startedAt`)");
        SQLite.execSQL(connection, "CREATE INDEX IF NOT EXISTS `index_flow_log_domain` ON `flow_log` (`domain`)");
        // Room's metadata table; INSERT OR REPLACE keeps exactly one row, id 42, holding the
        // current identity hash.
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        SQLite.execSQL(connection, "INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'be86fb3caf759a2e6010a98e8289f282')");
      }

      @Override
      public void dropAllTables(@NonNull final SQLiteConnection connection) {
        // Only flow_log is dropped; room_master_table survives and its row is overwritten on the
        // next create.
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `flow_log`");
      }

      @Override
      public void onCreate(@NonNull final SQLiteConnection connection) {
      }

      @Override
      public void onOpen(@NonNull final SQLiteConnection connection) {
        // Registers change tracking on this connection so that writes to flow_log reach observers.
        FlowDatabase_Impl.this.internalInitInvalidationTracker(connection);
      }

      @Override
      public void onPreMigrate(@NonNull final SQLiteConnection connection) {
        // Standard step that Room runs before migrating.
        DBUtil.dropFtsSyncTriggers(connection);
      }

      @Override
      public void onPostMigrate(@NonNull final SQLiteConnection connection) {
      }

      @Override
      @NonNull
      public RoomOpenDelegate.ValidationResult onValidateSchema(
          @NonNull final SQLiteConnection connection) {
        // Expected shape: each column must match on name, type, NOT NULL flag and primary-key
        // position (1 for eventId, 0 for the rest), or validation fails.
        final HashMap<String, TableInfo.Column> _columnsFlowLog = new HashMap<String, TableInfo.Column>(20);
        _columnsFlowLog.put("eventId", new TableInfo.Column("eventId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFlowLog.put("startedAt", new TableInfo.Column("startedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFlowLog.put("endedAt", new TableInfo.Column("endedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFlowLog.put("uid", new TableInfo.Column("uid", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFlowLog.put("appKey", new TableInfo.Column("appKey", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFlowLog.put("packages", new TableInfo.Column("packages", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFlowLog.put("attribution", new TableInfo.Column("attribution", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFlowLog.put("protocol", new TableInfo.Column("protocol", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFlowLog.put("dstIp", new TableInfo.Column("dstIp", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFlowLog.put("dstPort", new TableInfo.Column("dstPort", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFlowLog.put("network", new TableInfo.Column("network", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFlowLog.put("allowed", new TableInfo.Column("allowed", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFlowLog.put("reason", new TableInfo.Column("reason", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // domain is the first of the two nullable columns, so its notNull flag is false, in line
        // with the CREATE statement.
        _columnsFlowLog.put("domain", new TableInfo.Column("domain", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFlowLog.put("dirMask", new TableInfo.Column("dirMask", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFlowLog.put("bytesUp", new TableInfo.Column("bytesUp", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFlowLog.put("bytesDown", new TableInfo.Column("bytesDown", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFlowLog.put("droppedUp", new TableInfo.Column("droppedUp", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFlowLog.put("droppedDown", new TableInfo.Column("droppedDown", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFlowLog.put("note", new TableInfo.Column("note", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // No foreign keys are declared, so the expected set is empty.
        final HashSet<TableInfo.ForeignKey> _foreignKeysFlowLog = new HashSet<TableInfo.ForeignKey>(0);
        // The three indexes must match the CREATE INDEX statements on name, uniqueness, column
        // order and ASC ordering.
        final HashSet<TableInfo.Index> _indicesFlowLog = new HashSet<TableInfo.Index>(3);
        _indicesFlowLog.add(new TableInfo.Index("index_flow_log_appKey_startedAt", false, Arrays.asList("appKey", "startedAt"), Arrays.asList("ASC", "ASC")));
        _indicesFlowLog.add(new TableInfo.Index("index_flow_log_network_startedAt", false, Arrays.asList("network", "startedAt"), Arrays.asList("ASC", "ASC")));
        _indicesFlowLog.add(new TableInfo.Index("index_flow_log_domain", false, Arrays.asList("domain"), Arrays.asList("ASC")));
        final TableInfo _infoFlowLog = new TableInfo("flow_log", _columnsFlowLog, _foreignKeysFlowLog, _indicesFlowLog);
        // Reads the table's actual columns, foreign keys and indexes from the opened database for
        // the comparison.
        final TableInfo _existingFlowLog = TableInfo.read(connection, "flow_log");
        // Any difference fails validation, and the message prints the expected and found
        // descriptions side by side so the differing column or index can be seen.
        if (!_infoFlowLog.equals(_existingFlowLog)) {
          return new RoomOpenDelegate.ValidationResult(false, "flow_log(com.mitetro.net.journal.FlowLogEntity).\n"
                  + " Expected:\n" + _infoFlowLog + "\n"
                  + " Found:\n" + _existingFlowLog);
        }
        return new RoomOpenDelegate.ValidationResult(true, null);
      }
    };
    return _openDelegate;
  }

  @Override
  @NonNull
  public InvalidationTracker createInvalidationTracker() {
    // There are no FTS shadow tables or views, so both maps are empty and only flow_log is
    // tracked.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "flow_log");
  }

  @Override
  public void clearAllTables() {
    // The false flag matches the empty foreign-key set, so the clear does not have to deal with
    // foreign-key constraints.
    super.performClear(false, "flow_log");
  }

  @Override
  @NonNull
  public Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    // Gathers the type converters the DAO implementation declares, keyed by the DAO interface.
    _typeConvertersMap.put(FlowLogDao.class, FlowLogDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  @NonNull
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    // No auto-migration specs are declared, so an empty set is returned.
    final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  @Override
  @NonNull
  public List<Migration> getAutoMigrations(
      @NonNull final Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
    // With schema version 1 and no specs, there are no auto migrations to offer.
    final List<Migration> _autoMigrations = new ArrayList<Migration>();
    return _autoMigrations;
  }

  @Override
  public FlowLogDao flowLogDao() {
    // Fast path with no lock once the DAO exists; the synchronized re-check below ensures that two
    // racing first callers still create only one instance.
    if (_flowLogDao != null) {
      return _flowLogDao;
    } else {
      synchronized(this) {
        if(_flowLogDao == null) {
          _flowLogDao = new FlowLogDao_Impl(this);
        }
        return _flowLogDao;
      }
    }
  }
}
