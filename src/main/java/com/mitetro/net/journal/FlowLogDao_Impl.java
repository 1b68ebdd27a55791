/*
 * Maps FlowLogEntity objects to and from the flow_log table through Room's SQLite connection API.
 * Writes go through two statement adapters built once in the constructor: an insert that replaces
 * any conflicting row, and an update keyed on eventId. Reads come in two kinds. Row queries,
 * ordered by startedAt newest first, map every column back into a new FlowLogEntity. Aggregate
 * queries return counts or byte sums, overall or for one appKey. Each public method hands its work
 * to DBUtil.performBlocking, which runs it on the calling thread. Writes run in a transaction and
 * reads run on a read-only connection without one.
 */
package com.mitetro.net.journal;

import androidx.annotation.NonNull;
import androidx.room.EntityDeleteOrUpdateAdapter;
import androidx.room.EntityInsertAdapter;
import androidx.room.RoomDatabase;
import androidx.room.util.DBUtil;
import androidx.room.util.SQLiteConnectionUtil;
import androidx.room.util.SQLiteStatementUtil;
import androidx.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Holds no mutable state beyond the database and two adapters, all set once in the constructor.
 * Every method prepares and closes its own statement inside a single performBlocking call.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class FlowLogDao_Impl implements FlowLogDao {
  // Database whose connections every method borrows through DBUtil.performBlocking; the adapters
  // below never touch it directly.
  private final RoomDatabase __db;

  // Binds an entity to the 20 placeholders of the INSERT OR REPLACE statement; the placeholder
  // order in createQuery must match the bind indices exactly.
  private final EntityInsertAdapter<FlowLogEntity> __insertAdapterOfFlowLogEntity;

  // Binds an entity to the UPDATE statement: 20 SET placeholders, then eventId again as the 21st
  // for the WHERE clause.
  private final EntityDeleteOrUpdateAdapter<FlowLogEntity> __updateAdapterOfFlowLogEntity;

  // Builds both adapters up front so insert and update only supply a connection and an entity; the
  // same adapter instances serve every call.
  public FlowLogDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    // Each nullable String column is bound as SQL NULL when the field is null, because bindText
    // needs a value; primitive fields are always bound directly.
    this.__insertAdapterOfFlowLogEntity = new EntityInsertAdapter<FlowLogEntity>() {
      @Override
      protected void bind(final SQLiteStatement statement, final FlowLogEntity entity) {
        // Index 1 is eventId, which the update statement also uses as its match key.
        if (entity.eventId == null) {
          statement.bindNull(1);
        } else {
          statement.bindText(1, entity.eventId);
        }
        // Placeholder indices are 1-based and follow the column list in createQuery: startedAt is
        // 2, endedAt 3, uid 4, and so on up to note at 20.
        statement.bindLong(2, entity.startedAt);
        statement.bindLong(3, entity.endedAt);
        statement.bindLong(4, entity.uid);
        if (entity.appKey == null) {
          statement.bindNull(5);
        } else {
          statement.bindText(5, entity.appKey);
        }
        if (entity.packages == null) {
          statement.bindNull(6);
        } else {
          statement.bindText(6, entity.packages);
        }
        if (entity.attribution == null) {
          statement.bindNull(7);
        } else {
          statement.bindText(7, entity.attribution);
        }
        // protocol, dstPort, dirMask and uid are ints widened to long for bindLong; the read side
        // narrows them back with an int cast.
        statement.bindLong(8, entity.protocol);
        if (entity.dstIp == null) {
          statement.bindNull(9);
        } else {
          statement.bindText(9, entity.dstIp);
        }
        statement.bindLong(10, entity.dstPort);
        if (entity.network == null) {
          statement.bindNull(11);
        } else {
          statement.bindText(11, entity.network);
        }
        // SQLite has no boolean type, so allowed is stored as 1 or 0; allowedCount and
        // blockedCount match on exactly these two values.
        final int _tmp = entity.allowed ? 1 : 0;
        statement.bindLong(12, _tmp);
        if (entity.reason == null) {
          statement.bindNull(13);
        } else {
          statement.bindText(13, entity.reason);
        }
        if (entity.domain == null) {
          statement.bindNull(14);
        } else {
          statement.bindText(14, entity.domain);
        }
        // bytesUp, bytesDown, droppedUp and droppedDown are always bound, never NULL, so the SUM
        // queries below add real numbers for every row.
        statement.bindLong(15, entity.dirMask);
        statement.bindLong(16, entity.bytesUp);
        statement.bindLong(17, entity.bytesDown);
        statement.bindLong(18, entity.droppedUp);
        statement.bindLong(19, entity.droppedDown);
        if (entity.note == null) {
          statement.bindNull(20);
        } else {
          statement.bindText(20, entity.note);
        }
      }

      @Override
      @NonNull
      protected String createQuery() {
        // OR REPLACE means a row that collides with an existing one on a uniqueness constraint
        // deletes the old row before inserting, so insert doubles as an overwrite instead of
        // failing.
        return "INSERT OR REPLACE INTO `flow_log` (`eventId`,`startedAt`,`endedAt`,`uid`,`appKey`,`packages`,`attribution`,`protocol`,`dstIp`,`dstPort`,`network`,`allowed`,`reason`,`domain`,`dirMask`,`bytesUp`,`bytesDown`,`droppedUp`,`droppedDown`,`note`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }
    };
    // Update adapter: the entity's own eventId picks the row to change, and all 20 columns,
    // eventId included, are rewritten from the entity.
    this.__updateAdapterOfFlowLogEntity = new EntityDeleteOrUpdateAdapter<FlowLogEntity>() {
      @Override
      protected void bind(final SQLiteStatement statement, final FlowLogEntity entity) {
        // Binds the same 20 columns in the same order as the insert adapter; only the trailing
        // WHERE argument differs.
        if (entity.eventId == null) {
          statement.bindNull(1);
        } else {
          statement.bindText(1, entity.eventId);
        }
        statement.bindLong(2, entity.startedAt);
        statement.bindLong(3, entity.endedAt);
        statement.bindLong(4, entity.uid);
        if (entity.appKey == null) {
          statement.bindNull(5);
        } else {
          statement.bindText(5, entity.appKey);
        }
        if (entity.packages == null) {
          statement.bindNull(6);
        } else {
          statement.bindText(6, entity.packages);
        }
        if (entity.attribution == null) {
          statement.bindNull(7);
        } else {
          statement.bindText(7, entity.attribution);
        }
        statement.bindLong(8, entity.protocol);
        if (entity.dstIp == null) {
          statement.bindNull(9);
        } else {
          statement.bindText(9, entity.dstIp);
        }
        statement.bindLong(10, entity.dstPort);
        if (entity.network == null) {
          statement.bindNull(11);
        } else {
          statement.bindText(11, entity.network);
        }
        final int _tmp = entity.allowed ? 1 : 0;
        statement.bindLong(12, _tmp);
        if (entity.reason == null) {
          statement.bindNull(13);
        } else {
          statement.bindText(13, entity.reason);
        }
        if (entity.domain == null) {
          statement.bindNull(14);
        } else {
          statement.bindText(14, entity.domain);
        }
        statement.bindLong(15, entity.dirMask);
        statement.bindLong(16, entity.bytesUp);
        statement.bindLong(17, entity.bytesDown);
        statement.bindLong(18, entity.droppedUp);
        statement.bindLong(19, entity.droppedDown);
        if (entity.note == null) {
          statement.bindNull(20);
        } else {
          statement.bindText(20, entity.note);
        }
        // Placeholder 21 feeds WHERE eventId = ?. A null eventId binds NULL, and because = NULL is
        // never true in SQL, no row is updated.
        if (entity.eventId == null) {
          statement.bindNull(21);
        } else {
          statement.bindText(21, entity.eventId);
        }
      }

      @Override
      @NonNull
      protected String createQuery() {
        // OR ABORT cancels just this statement and undoes its changes on a constraint violation.
        // An eventId with no matching row updates nothing and raises no error.
        return "UPDATE OR ABORT `flow_log` SET `eventId` = ?,`startedAt` = ?,`endedAt` = ?,`uid` = ?,`appKey` = ?,`packages` = ?,`attribution` = ?,`protocol` = ?,`dstIp` = ?,`dstPort` = ?,`network` = ?,`allowed` = ?,`reason` = ?,`domain` = ?,`dirMask` = ?,`bytesUp` = ?,`bytesDown` = ?,`droppedUp` = ?,`droppedDown` = ?,`note` = ? WHERE `eventId` = ?";
      }
    };
  }

  // Runs the INSERT OR REPLACE for one entity inside a write transaction; the block returns null
  // because the lambda must yield a value.
  @Override
  public void insert(final FlowLogEntity e) {
    // Arguments are isReadOnly=false and inTransaction=true, so the write is committed as a unit
    // or rolled back if the adapter throws.
    DBUtil.performBlocking(__db, false, true, _connection -> {
      __insertAdapterOfFlowLogEntity.insert(_connection, e);
      return null;
    });
  }

  // Writes every column of an existing row, located by eventId, from the given entity. It returns
  // nothing, so a missing row and an updated row look the same to the caller.
  @Override
  public void update(final FlowLogEntity e) {
    // Same write-transaction setup as insert. handle binds the entity and executes the UPDATE on
    // the borrowed connection.
    DBUtil.performBlocking(__db, false, true, _connection -> {
      __updateAdapterOfFlowLogEntity.handle(_connection, e);
      return null;
    });
  }

  // Returns up to limit rows, newest startedAt first. With 3 rows stored at startedAt 10, 30 and
  // 20, limit 2 yields the rows at 30 then 20.
  @Override
  public List<FlowLogEntity> recent(final int limit) {
    // A negative limit means no upper bound in SQLite and limit 0 returns an empty list. Rows
    // sharing the same startedAt come back in no defined order relative to each other.
    final String _sql = "SELECT * FROM flow_log ORDER BY startedAt DESC LIMIT ?";
    // Arguments are isReadOnly=true and inTransaction=false: the query runs on a read connection
    // and returns the list built inside the block.
    return DBUtil.performBlocking(__db, true, false, _connection -> {
      // The statement is closed in the finally block, so a failure while mapping rows still
      // releases it.
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        // Binds the only placeholder, the LIMIT value.
        _stmt.bindLong(1, limit);
        // Column positions are looked up by name once, before the loop. A missing column throws
        // here, and each row read afterwards uses plain int indices.
        final int _columnIndexOfEventId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "eventId");
        final int _columnIndexOfStartedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "startedAt");
        final int _columnIndexOfEndedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "endedAt");
        final int _columnIndexOfUid = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "uid");
        final int _columnIndexOfAppKey = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "appKey");
        final int _columnIndexOfPackages = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "packages");
        final int _columnIndexOfAttribution = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "attribution");
        final int _columnIndexOfProtocol = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "protocol");
        final int _columnIndexOfDstIp = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "dstIp");
        final int _columnIndexOfDstPort = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "dstPort");
        final int _columnIndexOfNetwork = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "network");
        final int _columnIndexOfAllowed = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "allowed");
        final int _columnIndexOfReason = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "reason");
        final int _columnIndexOfDomain = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "domain");
        final int _columnIndexOfDirMask = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "dirMask");
        final int _columnIndexOfBytesUp = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "bytesUp");
        final int _columnIndexOfBytesDown = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "bytesDown");
        final int _columnIndexOfDroppedUp = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "droppedUp");
        final int _columnIndexOfDroppedDown = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "droppedDown");
        final int _columnIndexOfNote = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "note");
        // Starts empty and stays empty when no row matches, so callers get an empty list, never
        // null.
        final List<FlowLogEntity> _result = new ArrayList<FlowLogEntity>();
        // step advances one row per call and returns false after the last, ending the loop.
        while (_stmt.step()) {
          final FlowLogEntity _item;
          _item = new FlowLogEntity();
          // Each nullable text column is checked with isNull first, so a stored NULL becomes a
          // Java null and not a text conversion.
          if (_stmt.isNull(_columnIndexOfEventId)) {
            _item.eventId = null;
          } else {
            _item.eventId = _stmt.getText(_columnIndexOfEventId);
          }
          _item.startedAt = _stmt.getLong(_columnIndexOfStartedAt);
          _item.endedAt = _stmt.getLong(_columnIndexOfEndedAt);
          // Narrowing cast: only the low 32 bits of the stored integer survive. Values written by
          // this class always came from an int, so they round-trip unchanged.
          _item.uid = (int) (_stmt.getLong(_columnIndexOfUid));
          if (_stmt.isNull(_columnIndexOfAppKey)) {
            _item.appKey = null;
          } else {
            _item.appKey = _stmt.getText(_columnIndexOfAppKey);
          }
          if (_stmt.isNull(_columnIndexOfPackages)) {
            _item.packages = null;
          } else {
            _item.packages = _stmt.getText(_columnIndexOfPackages);
          }
          if (_stmt.isNull(_columnIndexOfAttribution)) {
            _item.attribution = null;
          } else {
            _item.attribution = _stmt.getText(_columnIndexOfAttribution);
          }
          _item.protocol = (int) (_stmt.getLong(_columnIndexOfProtocol));
          if (_stmt.isNull(_columnIndexOfDstIp)) {
            _item.dstIp = null;
          } else {
            _item.dstIp = _stmt.getText(_columnIndexOfDstIp);
          }
          _item.dstPort = (int) (_stmt.getLong(_columnIndexOfDstPort));
          if (_stmt.isNull(_columnIndexOfNetwork)) {
            _item.network = null;
          } else {
            _item.network = _stmt.getText(_columnIndexOfNetwork);
          }
          // Any nonzero stored value reads back as true, while the counting queries match only
          // exactly 1 or 0.
          final int _tmp;
          _tmp = (int) (_stmt.getLong(_columnIndexOfAllowed));
          _item.allowed = _tmp != 0;
          if (_stmt.isNull(_columnIndexOfReason)) {
            _item.reason = null;
          } else {
            _item.reason = _stmt.getText(_columnIndexOfReason);
          }
          if (_stmt.isNull(_columnIndexOfDomain)) {
            _item.domain = null;
          } else {
            _item.domain = _stmt.getText(_columnIndexOfDomain);
          }
          _item.dirMask = (int) (_stmt.getLong(_columnIndexOfDirMask));
          _item.bytesUp = _stmt.getLong(_columnIndexOfBytesUp);
          _item.bytesDown = _stmt.getLong(_columnIndexOfBytesDown);
          _item.droppedUp = _stmt.getLong(_columnIndexOfDroppedUp);
          _item.droppedDown = _stmt.getLong(_columnIndexOfDroppedDown);
          if (_stmt.isNull(_columnIndexOfNote)) {
            _item.note = null;
          } else {
            _item.note = _stmt.getText(_columnIndexOfNote);
          }
          // A fresh entity per row, so the returned objects share no state with one another.
          _result.add(_item);
        }
        return _result;
      } finally {
        // Closing here, inside the lambda, happens before performBlocking releases the connection.
        _stmt.close();
      }
    });
  }

  // Same mapping as recent, limited to rows whose appKey equals the argument, newest first, at
  // most limit rows.
  @Override
  public List<FlowLogEntity> forApp(final String appKey, final int limit) {
    // Placeholder 1 is appKey and 2 is the LIMIT. The same rules apply: negative means unbounded
    // and 0 means empty.
    final String _sql = "SELECT * FROM flow_log WHERE appKey = ? ORDER BY startedAt DESC LIMIT ?";
    return DBUtil.performBlocking(__db, true, false, _connection -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        // A null appKey binds NULL, and appKey = NULL matches no row, so the result is an empty
        // list, not the rows whose appKey is NULL.
        if (appKey == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, appKey);
        }
        _argIndex = 2;
        _stmt.bindLong(_argIndex, limit);
        // Column lookup and row mapping from here on match recent field for field.
        final int _columnIndexOfEventId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "eventId");
        final int _columnIndexOfStartedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "startedAt");
        final int _columnIndexOfEndedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "endedAt");
        final int _columnIndexOfUid = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "uid");
        final int _columnIndexOfAppKey = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "appKey");
        final int _columnIndexOfPackages = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "packages");
        final int _columnIndexOfAttribution = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "attribution");
        final int _columnIndexOfProtocol = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "protocol");
        final int _columnIndexOfDstIp = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "dstIp");
        final int _columnIndexOfDstPort = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "dstPort");
        final int _columnIndexOfNetwork = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "network");
        final int _columnIndexOfAllowed = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "allowed");
        final int _columnIndexOfReason = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "reason");
        final int _columnIndexOfDomain = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "domain");
        final int _columnIndexOfDirMask = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "dirMask");
        final int _columnIndexOfBytesUp = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "bytesUp");
        final int _columnIndexOfBytesDown = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "bytesDown");
        final int _columnIndexOfDroppedUp = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "droppedUp");
        final int _columnIndexOfDroppedDown = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "droppedDown");
        final int _columnIndexOfNote = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "note");
        final List<FlowLogEntity> _result = new ArrayList<FlowLogEntity>();
        while (_stmt.step()) {
          final FlowLogEntity _item;
          _item = new FlowLogEntity();
          if (_stmt.isNull(_columnIndexOfEventId)) {
            _item.eventId = null;
          } else {
            _item.eventId = _stmt.getText(_columnIndexOfEventId);
          }
          _item.startedAt = _stmt.getLong(_columnIndexOfStartedAt);
          _item.endedAt = _stmt.getLong(_columnIndexOfEndedAt);
          _item.uid = (int) (_stmt.getLong(_columnIndexOfUid));
          if (_stmt.isNull(_columnIndexOfAppKey)) {
            _item.appKey = null;
          } else {
            _item.appKey = _stmt.getText(_columnIndexOfAppKey);
          }
          if (_stmt.isNull(_columnIndexOfPackages)) {
            _item.packages = null;
          } else {
            _item.packages = _stmt.getText(_columnIndexOfPackages);
          }
          if (_stmt.isNull(_columnIndexOfAttribution)) {
            _item.attribution = null;
          } else {
            _item.attribution = _stmt.getText(_columnIndexOfAttribution);
          }
          _item.protocol = (int) (_stmt.getLong(_columnIndexOfProtocol));
          if (_stmt.isNull(_columnIndexOfDstIp)) {
            _item.dstIp = null;
          } else {
            _item.dstIp = _stmt.getText(_columnIndexOfDstIp);
          }
          _item.dstPort = (int) (_stmt.getLong(_columnIndexOfDstPort));
          if (_stmt.isNull(_columnIndexOfNetwork)) {
            _item.network = null;
          } else {
            _item.network = _stmt.getText(_columnIndexOfNetwork);
          }
          final int _tmp;
          _tmp = (int) (_stmt.getLong(_columnIndexOfAllowed));
          _item.allowed = _tmp != 0;
          if (_stmt.isNull(_columnIndexOfReason)) {
            _item.reason = null;
          } else {
            _item.reason = _stmt.getText(_columnIndexOfReason);
          }
          if (_stmt.isNull(_columnIndexOfDomain)) {
            _item.domain = null;
          } else {
            _item.domain = _stmt.getText(_columnIndexOfDomain);
          }
          _item.dirMask = (int) (_stmt.getLong(_columnIndexOfDirMask));
          _item.bytesUp = _stmt.getLong(_columnIndexOfBytesUp);
          _item.bytesDown = _stmt.getLong(_columnIndexOfBytesDown);
          _item.droppedUp = _stmt.getLong(_columnIndexOfDroppedUp);
          _item.droppedDown = _stmt.getLong(_columnIndexOfDroppedDown);
          if (_stmt.isNull(_columnIndexOfNote)) {
            _item.note = null;
          } else {
            _item.note = _stmt.getText(_columnIndexOfNote);
          }
          _result.add(_item);
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  // Runs the same SQL with the same binding and mapping as recent, so for equal limits both return
  // the same rows in the same order.
  @Override
  public List<FlowLogEntity> recentForRestore(final int limit) {
    // Identical text to the query in recent.
    final String _sql = "SELECT * FROM flow_log ORDER BY startedAt DESC LIMIT ?";
    return DBUtil.performBlocking(__db, true, false, _connection -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        _stmt.bindLong(1, limit);
        final int _columnIndexOfEventId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "eventId");
        final int _columnIndexOfStartedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "startedAt");
        final int _columnIndexOfEndedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "endedAt");
        final int _columnIndexOfUid = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "uid");
        final int _columnIndexOfAppKey = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "appKey");
        final int _columnIndexOfPackages = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "packages");
        final int _columnIndexOfAttribution = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "attribution");
        final int _columnIndexOfProtocol = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "protocol");
        final int _columnIndexOfDstIp = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "dstIp");
        final int _columnIndexOfDstPort = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "dstPort");
        final int _columnIndexOfNetwork = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "network");
        final int _columnIndexOfAllowed = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "allowed");
        final int _columnIndexOfReason = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "reason");
        final int _columnIndexOfDomain = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "domain");
        final int _columnIndexOfDirMask = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "dirMask");
        final int _columnIndexOfBytesUp = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "bytesUp");
        final int _columnIndexOfBytesDown = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "bytesDown");
        final int _columnIndexOfDroppedUp = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "droppedUp");
        final int _columnIndexOfDroppedDown = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "droppedDown");
        final int _columnIndexOfNote = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "note");
        final List<FlowLogEntity> _result = new ArrayList<FlowLogEntity>();
        while (_stmt.step()) {
          final FlowLogEntity _item;
          _item = new FlowLogEntity();
          if (_stmt.isNull(_columnIndexOfEventId)) {
            _item.eventId = null;
          } else {
            _item.eventId = _stmt.getText(_columnIndexOfEventId);
          }
          _item.startedAt = _stmt.getLong(_columnIndexOfStartedAt);
          _item.endedAt = _stmt.getLong(_columnIndexOfEndedAt);
          _item.uid = (int) (_stmt.getLong(_columnIndexOfUid));
          if (_stmt.isNull(_columnIndexOfAppKey)) {
            _item.appKey = null;
          } else {
            _item.appKey = _stmt.getText(_columnIndexOfAppKey);
          }
          if (_stmt.isNull(_columnIndexOfPackages)) {
            _item.packages = null;
          } else {
            _item.packages = _stmt.getText(_columnIndexOfPackages);
          }
          if (_stmt.isNull(_columnIndexOfAttribution)) {
            _item.attribution = null;
          } else {
            _item.attribution = _stmt.getText(_columnIndexOfAttribution);
          }
          _item.protocol = (int) (_stmt.getLong(_columnIndexOfProtocol));
          if (_stmt.isNull(_columnIndexOfDstIp)) {
            _item.dstIp = null;
          } else {
            _item.dstIp = _stmt.getText(_columnIndexOfDstIp);
          }
          _item.dstPort = (int) (_stmt.getLong(_columnIndexOfDstPort));
          if (_stmt.isNull(_columnIndexOfNetwork)) {
            _item.network = null;
          } else {
            _item.network = _stmt.getText(_columnIndexOfNetwork);
          }
          final int _tmp;
          _tmp = (int) (_stmt.getLong(_columnIndexOfAllowed));
          _item.allowed = _tmp != 0;
          if (_stmt.isNull(_columnIndexOfReason)) {
            _item.reason = null;
          } else {
            _item.reason = _stmt.getText(_columnIndexOfReason);
          }
          if (_stmt.isNull(_columnIndexOfDomain)) {
            _item.domain = null;
          } else {
            _item.domain = _stmt.getText(_columnIndexOfDomain);
          }
          _item.dirMask = (int) (_stmt.getLong(_columnIndexOfDirMask));
          _item.bytesUp = _stmt.getLong(_columnIndexOfBytesUp);
          _item.bytesDown = _stmt.getLong(_columnIndexOfBytesDown);
          _item.droppedUp = _stmt.getLong(_columnIndexOfDroppedUp);
          _item.droppedDown = _stmt.getLong(_columnIndexOfDroppedDown);
          if (_stmt.isNull(_columnIndexOfNote)) {
            _item.note = null;
          } else {
            _item.note = _stmt.getText(_columnIndexOfNote);
          }
          _result.add(_item);
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  // Returns one page of the newest-first ordering. With limit 50 and offset 100, rows 101 to 150
  // by descending startedAt come back.
  @Override
  public List<FlowLogEntity> recentPage(final int limit, final int offset) {
    // OFFSET skips rows after sorting. Rows inserted or deleted between two page calls shift later
    // pages by that many rows.
    final String _sql = "SELECT * FROM flow_log ORDER BY startedAt DESC LIMIT ? OFFSET ?";
    return DBUtil.performBlocking(__db, true, false, _connection -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        // LIMIT binds to placeholder 1 and OFFSET to placeholder 2, matching their order in the
        // SQL.
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, limit);
        _argIndex = 2;
        _stmt.bindLong(_argIndex, offset);
        final int _columnIndexOfEventId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "eventId");
        final int _columnIndexOfStartedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "startedAt");
        final int _columnIndexOfEndedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "endedAt");
        final int _columnIndexOfUid = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "uid");
        final int _columnIndexOfAppKey = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "appKey");
        final int _columnIndexOfPackages = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "packages");
        final int _columnIndexOfAttribution = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "attribution");
        final int _columnIndexOfProtocol = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "protocol");
        final int _columnIndexOfDstIp = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "dstIp");
        final int _columnIndexOfDstPort = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "dstPort");
        final int _columnIndexOfNetwork = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "network");
        final int _columnIndexOfAllowed = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "allowed");
        final int _columnIndexOfReason = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "reason");
        final int _columnIndexOfDomain = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "domain");
        final int _columnIndexOfDirMask = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "dirMask");
        final int _columnIndexOfBytesUp = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "bytesUp");
        final int _columnIndexOfBytesDown = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "bytesDown");
        final int _columnIndexOfDroppedUp = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "droppedUp");
        final int _columnIndexOfDroppedDown = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "droppedDown");
        final int _columnIndexOfNote = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "note");
        final List<FlowLogEntity> _result = new ArrayList<FlowLogEntity>();
        while (_stmt.step()) {
          final FlowLogEntity _item;
          _item = new FlowLogEntity();
          if (_stmt.isNull(_columnIndexOfEventId)) {
            _item.eventId = null;
          } else {
            _item.eventId = _stmt.getText(_columnIndexOfEventId);
          }
          _item.startedAt = _stmt.getLong(_columnIndexOfStartedAt);
          _item.endedAt = _stmt.getLong(_columnIndexOfEndedAt);
          _item.uid = (int) (_stmt.getLong(_columnIndexOfUid));
          if (_stmt.isNull(_columnIndexOfAppKey)) {
            _item.appKey = null;
          } else {
            _item.appKey = _stmt.getText(_columnIndexOfAppKey);
          }
          if (_stmt.isNull(_columnIndexOfPackages)) {
            _item.packages = null;
          } else {
            _item.packages = _stmt.getText(_columnIndexOfPackages);
          }
          if (_stmt.isNull(_columnIndexOfAttribution)) {
            _item.attribution = null;
          } else {
            _item.attribution = _stmt.getText(_columnIndexOfAttribution);
          }
          _item.protocol = (int) (_stmt.getLong(_columnIndexOfProtocol));
          if (_stmt.isNull(_columnIndexOfDstIp)) {
            _item.dstIp = null;
          } else {
            _item.dstIp = _stmt.getText(_columnIndexOfDstIp);
          }
          _item.dstPort = (int) (_stmt.getLong(_columnIndexOfDstPort));
          if (_stmt.isNull(_columnIndexOfNetwork)) {
            _item.network = null;
          } else {
            _item.network = _stmt.getText(_columnIndexOfNetwork);
          }
          final int _tmp;
          _tmp = (int) (_stmt.getLong(_columnIndexOfAllowed));
          _item.allowed = _tmp != 0;
          if (_stmt.isNull(_columnIndexOfReason)) {
            _item.reason = null;
          } else {
            _item.reason = _stmt.getText(_columnIndexOfReason);
          }
          if (_stmt.isNull(_columnIndexOfDomain)) {
            _item.domain = null;
          } else {
            _item.domain = _stmt.getText(_columnIndexOfDomain);
          }
          _item.dirMask = (int) (_stmt.getLong(_columnIndexOfDirMask));
          _item.bytesUp = _stmt.getLong(_columnIndexOfBytesUp);
          _item.bytesDown = _stmt.getLong(_columnIndexOfBytesDown);
          _item.droppedUp = _stmt.getLong(_columnIndexOfDroppedUp);
          _item.droppedDown = _stmt.getLong(_columnIndexOfDroppedDown);
          if (_stmt.isNull(_columnIndexOfNote)) {
            _item.note = null;
          } else {
            _item.note = _stmt.getText(_columnIndexOfNote);
          }
          _result.add(_item);
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  // Total number of rows in flow_log, read-only.
  @Override
  public long count() {
    final String _sql = "SELECT COUNT(*) FROM flow_log";
    return DBUtil.performBlocking(__db, true, false, _connection -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        final long _result;
        // COUNT(*) always produces one row, 0 on an empty table, so step succeeds and the 0L
        // branch is only a fallback.
        if (_stmt.step()) {
          final long _tmp;
          _tmp = _stmt.getLong(0);
          _result = _tmp;
        } else {
          _result = 0L;
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  // Deletes rows whose startedAt is strictly below the cutoff and returns how many went. With
  // cutoff 1000, a row at 999 is removed and one at 1000 is kept.
  @Override
  public int deleteOlderThan(final long startedBefore) {
    final String _sql = "DELETE FROM flow_log WHERE startedAt < ?";
    // Runs as a write transaction so the delete and the row-count read that follows see the same
    // connection state.
    return DBUtil.performBlocking(__db, false, true, _connection -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, startedBefore);
        // A DELETE yields no result rows; a single step executes it completely.
        _stmt.step();
        // Reads the changed-row count from the same connection right after the DELETE, inside the
        // transaction, so it reflects this statement's deletions.
        return SQLiteConnectionUtil.getTotalChangedRows(_connection);
      } finally {
        _stmt.close();
      }
    });
  }

  // Removes every row and returns the number deleted, 0 for an already empty table.
  @Override
  public int clearAll() {
    final String _sql = "DELETE FROM flow_log";
    return DBUtil.performBlocking(__db, false, true, _connection -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        _stmt.step();
        // Same connection-level count as in deleteOlderThan; no WHERE clause, so it equals the row
        // count before the call.
        return SQLiteConnectionUtil.getTotalChangedRows(_connection);
      } finally {
        _stmt.close();
      }
    });
  }

  // Sums bytesDown plus droppedDown over one app's rows. Two rows with 100+5 and 40+0 give 145.
  @Override
  public Long downloadedForApp(final String appKey) {
    // SUM returns NULL, not 0, when no row matches, hence the boxed Long return. SQLite raises an
    // error if the integer total overflows 64 bits.
    final String _sql = "SELECT SUM(bytesDown + droppedDown) FROM flow_log WHERE appKey = ?";
    return DBUtil.performBlocking(__db, true, false, _connection -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        // As in forApp, a null appKey binds NULL and matches nothing, so the sum comes back null.
        if (appKey == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, appKey);
        }
        final Long _result;
        // An aggregate without GROUP BY always yields one row. The value in that row is what may
        // be NULL, and the else branch is only a fallback.
        if (_stmt.step()) {
          final Long _tmp;
          // Column 0 is the sum itself; the isNull check keeps an empty match set as null instead
          // of 0.
          if (_stmt.isNull(0)) {
            _tmp = null;
          } else {
            _tmp = _stmt.getLong(0);
          }
          _result = _tmp;
        } else {
          _result = null;
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  // Upload counterpart of downloadedForApp: sums bytesUp plus droppedUp for one appKey, null when
  // the app has no rows.
  @Override
  public Long uploadedForApp(final String appKey) {
    // Same SQL shape as the download query, with the Up columns in place of the Down columns.
    final String _sql = "SELECT SUM(bytesUp + droppedUp) FROM flow_log WHERE appKey = ?";
    return DBUtil.performBlocking(__db, true, false, _connection -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (appKey == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, appKey);
        }
        final Long _result;
        if (_stmt.step()) {
          final Long _tmp;
          if (_stmt.isNull(0)) {
            _tmp = null;
          } else {
            _tmp = _stmt.getLong(0);
          }
          _result = _tmp;
        } else {
          _result = null;
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  // Download sum across all rows regardless of app; null only when the table is empty.
  @Override
  public Long downloadedTotal() {
    // No WHERE clause, so every row contributes bytesDown + droppedDown.
    final String _sql = "SELECT SUM(bytesDown + droppedDown) FROM flow_log";
    return DBUtil.performBlocking(__db, true, false, _connection -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        final Long _result;
        if (_stmt.step()) {
          final Long _tmp;
          if (_stmt.isNull(0)) {
            _tmp = null;
          } else {
            _tmp = _stmt.getLong(0);
          }
          _result = _tmp;
        } else {
          _result = null;
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  // Upload sum across all rows; null only when the table is empty.
  @Override
  public Long uploadedTotal() {
    final String _sql = "SELECT SUM(bytesUp + droppedUp) FROM flow_log";
    return DBUtil.performBlocking(__db, true, false, _connection -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        final Long _result;
        if (_stmt.step()) {
          final Long _tmp;
          if (_stmt.isNull(0)) {
            _tmp = null;
          } else {
            _tmp = _stmt.getLong(0);
          }
          _result = _tmp;
        } else {
          _result = null;
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  // Counts rows stored with allowed = 1, the value the adapters write for true.
  @Override
  public long allowedCount() {
    // Matches exactly 1. Together with blockedCount this covers every row the adapters write,
    // since they only store 0 or 1.
    final String _sql = "SELECT COUNT(*) FROM flow_log WHERE allowed = 1";
    return DBUtil.performBlocking(__db, true, false, _connection -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        final long _result;
        if (_stmt.step()) {
          final long _tmp;
          _tmp = _stmt.getLong(0);
          _result = _tmp;
        } else {
          _result = 0L;
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  // Counts rows stored with allowed = 0, the value the adapters write for false.
  @Override
  public long blockedCount() {
    // allowedCount plus blockedCount equals count for rows written through this class.
    final String _sql = "SELECT COUNT(*) FROM flow_log WHERE allowed = 0";
    return DBUtil.performBlocking(__db, true, false, _connection -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        final long _result;
        if (_stmt.step()) {
          final long _tmp;
          _tmp = _stmt.getLong(0);
          _result = _tmp;
        } else {
          _result = 0L;
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  // Counts one app's rows with allowed = 0. Returns 0, never null, when nothing matches, since
  // COUNT yields 0 where SUM yields NULL.
  @Override
  public long blockedForApp(final String appKey) {
    // Placeholder 1 is appKey; the allowed = 0 condition is fixed in the SQL text.
    final String _sql = "SELECT COUNT(*) FROM flow_log WHERE appKey = ? AND allowed = 0";
    return DBUtil.performBlocking(__db, true, false, _connection -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        // A null appKey binds NULL and matches no row, giving 0.
        if (appKey == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, appKey);
        }
        final long _result;
        if (_stmt.step()) {
          final long _tmp;
          _tmp = _stmt.getLong(0);
          _result = _tmp;
        } else {
          _result = 0L;
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  // Returns an empty list: every entity field maps straight to an integer or text column, so no
  // type converter classes are needed.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
