/*
 * Stores and loads ScheduleSetTable rows in the SQLite table schedule_set_table through Room,
 * mapping each of its eighteen columns to the field of the same name in both directions. Writes go
 * through three entity adapters (insert-or-replace, delete by uid, update by uid) and two shared
 * prepared statements (delete by owner, delete all), each call wrapped in its own transaction on
 * the shared RoomDatabase. Reads borrow a pooled RoomSQLiteQuery, bind their filter values by
 * position, walk the Cursor and copy every column into a new ScheduleSetTable. Every statement,
 * query and cursor used by a method is released or closed in a finally block.
 */
package tw.com.alvovik.light.DataBase;

import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityDeletionOrUpdateAdapter;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.arch.persistence.room.SharedSQLiteStatement;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements ScheduleSetDao with one set of reusable statements bound to the database passed in;
 * all methods of an instance work on that one database.
 */
public class ScheduleSetDao_Impl implements ScheduleSetDao {
  /**
   * Database that every method runs on; its transactions and query pool are shared with any other
   * code using the same RoomDatabase instance.
   */
  private final RoomDatabase __db;

  /**
   * Writes a full row from an object; both insert and insertScheduleSets use it, for one object or
   * for a list.
   */
  private final EntityInsertionAdapter __insertionAdapterOfScheduleSetTable;

  /**
   * Removes rows by uid alone; the other fields of the passed object are never read.
   */
  private final EntityDeletionOrUpdateAdapter __deletionAdapterOfScheduleSetTable;

  /**
   * Rewrites every column of the row whose uid matches the passed object.
   */
  private final EntityDeletionOrUpdateAdapter __updateAdapterOfScheduleSetTable;

  /**
   * Holds a compiled DELETE keyed on ownerAddress so repeated calls can reuse it after acquire and
   * release.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteByOwner;

  /**
   * Holds a compiled DELETE with no filter, reused across removeAll calls.
   */
  private final SharedSQLiteStatement __preparedStmtOfRemoveAll;

  /**
   * Only builds the adapters and statement holders around __db; no SQL runs here. Each holder
   * supplies its SQL through createQuery and, for the entity adapters, fills the placeholders
   * through bind.
   */
  public ScheduleSetDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    // Typed on ScheduleSetTable, so insert can take a single object or a list, which is iterated
    // and bound one row at a time.
    this.__insertionAdapterOfScheduleSetTable = new EntityInsertionAdapter<ScheduleSetTable>(__db) {
      @Override
      public String createQuery() {
        // OR REPLACE means an object whose uid already has a row replaces it: SQLite deletes the
        // conflicting row and inserts the new one, so insert also acts as an upsert. The column
        // order here fixes the placeholder positions used in bind.
        return "INSERT OR REPLACE INTO `schedule_set_table`(`uid`,`ownerAddress`,`name`,`enable`,`isWeekMode`,`alarmIdStart`,`alarmIdStop`,`sceneId`,`weekSelectStart`,`weekSelectStop`,`startMonth`,`startDay`,`startHour`,`startMinute`,`stopMonth`,`stopDay`,`stopHour`,`stopMinute`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ScheduleSetTable value) {
        // Placeholders are 1-based and follow the column list: uid is 1, ownerAddress 2, and so on
        // to stopMinute at 18. Adding or reordering a column requires changing the list and these
        // indices together.
        stmt.bindLong(1, value.uid);
        stmt.bindLong(2, value.ownerAddress);
        // The three String fields name, weekSelectStart and weekSelectStop may be null, so each
        // binds SQL NULL explicitly; the int fields always bind a number, with 0 for a default
        // field.
        if (value.name == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.name);
        }
        stmt.bindLong(4, value.enable);
        stmt.bindLong(5, value.isWeekMode);
        stmt.bindLong(6, value.alarmIdStart);
        stmt.bindLong(7, value.alarmIdStop);
        stmt.bindLong(8, value.sceneId);
        if (value.weekSelectStart == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.weekSelectStart);
        }
        if (value.weekSelectStop == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.weekSelectStop);
        }
        stmt.bindLong(11, value.startMonth);
        stmt.bindLong(12, value.startDay);
        stmt.bindLong(13, value.startHour);
        stmt.bindLong(14, value.startMinute);
        stmt.bindLong(15, value.stopMonth);
        stmt.bindLong(16, value.stopDay);
        stmt.bindLong(17, value.stopHour);
        stmt.bindLong(18, value.stopMinute);
      }
    };
    // Reuses the same binding scheme as the insert adapter but only needs the key.
    this.__deletionAdapterOfScheduleSetTable = new EntityDeletionOrUpdateAdapter<ScheduleSetTable>(__db) {
      @Override
      public String createQuery() {
        // Only uid identifies the row, so an object whose other fields are out of date still
        // deletes the right row; if no row has that uid nothing is removed and no error is raised.
        return "DELETE FROM `schedule_set_table` WHERE `uid` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ScheduleSetTable value) {
        stmt.bindLong(1, value.uid);
      }
    };
    // Shares the delete adapter's base type because update and delete both run once per object and
    // report a row count.
    this.__updateAdapterOfScheduleSetTable = new EntityDeletionOrUpdateAdapter<ScheduleSetTable>(__db) {
      @Override
      public String createQuery() {
        // OR ABORT makes a constraint failure end this statement with an error and undo its
        // changes rather than replace rows. The WHERE matches the object's uid; a uid with no row
        // changes nothing and does not insert one.
        return "UPDATE OR ABORT `schedule_set_table` SET `uid` = ?,`ownerAddress` = ?,`name` = ?,`enable` = ?,`isWeekMode` = ?,`alarmIdStart` = ?,`alarmIdStop` = ?,`sceneId` = ?,`weekSelectStart` = ?,`weekSelectStop` = ?,`startMonth` = ?,`startDay` = ?,`startHour` = ?,`startMinute` = ?,`stopMonth` = ?,`stopDay` = ?,`stopHour` = ?,`stopMinute` = ? WHERE `uid` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ScheduleSetTable value) {
        // Positions 1 to 18 mirror the insert binding. Because SET uid and WHERE uid both take
        // value.uid, update can never change a row's key.
        stmt.bindLong(1, value.uid);
        stmt.bindLong(2, value.ownerAddress);
        if (value.name == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.name);
        }
        stmt.bindLong(4, value.enable);
        stmt.bindLong(5, value.isWeekMode);
        stmt.bindLong(6, value.alarmIdStart);
        stmt.bindLong(7, value.alarmIdStop);
        stmt.bindLong(8, value.sceneId);
        if (value.weekSelectStart == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.weekSelectStart);
        }
        if (value.weekSelectStop == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.weekSelectStop);
        }
        stmt.bindLong(11, value.startMonth);
        stmt.bindLong(12, value.startDay);
        stmt.bindLong(13, value.startHour);
        stmt.bindLong(14, value.startMinute);
        stmt.bindLong(15, value.stopMonth);
        stmt.bindLong(16, value.stopDay);
        stmt.bindLong(17, value.stopHour);
        stmt.bindLong(18, value.stopMinute);
        // Position 19 is the WHERE placeholder; for example an object with uid 7 rewrites only the
        // row whose uid is 7, leaving every other row untouched.
        stmt.bindLong(19, value.uid);
      }
    };
    // Query with one placeholder, filled in deleteByOwner before each run.
    this.__preparedStmtOfDeleteByOwner = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Filters on ownerAddress, so every schedule set with that owner is removed by one
        // statement.
        final String _query = "DELETE FROM schedule_set_table WHERE ownerAddress = ?";
        return _query;
      }
    };
    // Query with no placeholders, so removeAll binds nothing.
    this.__preparedStmtOfRemoveAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // No WHERE clause: the whole table is emptied.
        final String _query = "DELETE FROM schedule_set_table";
        return _query;
      }
    };
  }

  @Override
  public void insert(ScheduleSetTable data) {
    // Transaction pattern used by all writes: success is marked only after the write returns, and
    // endTransaction in finally commits if it was marked and rolls back otherwise, so a throwing
    // write leaves no partial change.
    __db.beginTransaction();
    try {
      // A uid already present replaces the stored row, as set by the OR REPLACE query.
      __insertionAdapterOfScheduleSetTable.insert(data);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void insertScheduleSets(List<ScheduleSetTable> tables) {
    __db.beginTransaction();
    try {
      // The whole list is inserted inside one transaction, so either every row is written or, if
      // any insert throws, none are kept. An empty list writes nothing.
      __insertionAdapterOfScheduleSetTable.insert(tables);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(ScheduleSetTable table) {
    __db.beginTransaction();
    try {
      // handle binds the uid and runs the delete; the count of removed rows it returns is not
      // passed on to the caller.
      __deletionAdapterOfScheduleSetTable.handle(table);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteTables(List<ScheduleSetTable> tables) {
    __db.beginTransaction();
    try {
      // All deletions share one transaction; an object whose uid has no row is skipped without
      // error while the others are still deleted.
      __deletionAdapterOfScheduleSetTable.handleMultiple(tables);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(ScheduleSetTable table) {
    __db.beginTransaction();
    try {
      // A uid with no row makes this a no-op; callers that need the row to exist should insert
      // instead.
      __updateAdapterOfScheduleSetTable.handle(table);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteByOwner(int ownerAddress) {
    // The compiled statement is taken from the holder before the transaction and handed back in
    // finally after endTransaction; the holder reuses it for later calls, so it must not be kept
    // after release.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteByOwner.acquire();
    __db.beginTransaction();
    try {
      int _argIndex = 1;
      // Binding on every call overwrites the owner value left on the reused statement by the
      // previous call.
      _stmt.bindLong(_argIndex, ownerAddress);
      // Runs the DELETE; an owner with no rows deletes nothing and raises no error.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteByOwner.release(_stmt);
    }
  }

  @Override
  public void removeAll() {
    // Acquired the same way as in deleteByOwner; nothing needs binding because the query has no
    // placeholders.
    final SupportSQLiteStatement _stmt = __preparedStmtOfRemoveAll.acquire();
    __db.beginTransaction();
    try {
      // All rows are removed inside the transaction, so a failure rolls back and leaves the table
      // as it was.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfRemoveAll.release(_stmt);
    }
  }

  @Override
  public List<ScheduleSetTable> getAll() {
    // No ORDER BY, so list order is whatever SQLite returns; callers should not rely on it.
    final String _sql = "select * from schedule_set_table";
    // The second argument is the number of placeholders, zero here; the query object comes from
    // Room's pool and goes back through release in finally.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      // Column positions are looked up once by name before the loop; a missing column throws
      // IllegalArgumentException instead of reading the wrong field.
      final int _cursorIndexOfUid = _cursor.getColumnIndexOrThrow("uid");
      final int _cursorIndexOfOwnerAddress = _cursor.getColumnIndexOrThrow("ownerAddress");
      final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
      final int _cursorIndexOfEnable = _cursor.getColumnIndexOrThrow("enable");
      final int _cursorIndexOfIsWeekMode = _cursor.getColumnIndexOrThrow("isWeekMode");
      final int _cursorIndexOfAlarmIdStart = _cursor.getColumnIndexOrThrow("alarmIdStart");
      final int _cursorIndexOfAlarmIdStop = _cursor.getColumnIndexOrThrow("alarmIdStop");
      final int _cursorIndexOfSceneId = _cursor.getColumnIndexOrThrow("sceneId");
      final int _cursorIndexOfWeekSelectStart = _cursor.getColumnIndexOrThrow("weekSelectStart");
      final int _cursorIndexOfWeekSelectStop = _cursor.getColumnIndexOrThrow("weekSelectStop");
      final int _cursorIndexOfStartMonth = _cursor.getColumnIndexOrThrow("startMonth");
      final int _cursorIndexOfStartDay = _cursor.getColumnIndexOrThrow("startDay");
      final int _cursorIndexOfStartHour = _cursor.getColumnIndexOrThrow("startHour");
      final int _cursorIndexOfStartMinute = _cursor.getColumnIndexOrThrow("startMinute");
      final int _cursorIndexOfStopMonth = _cursor.getColumnIndexOrThrow("stopMonth");
      final int _cursorIndexOfStopDay = _cursor.getColumnIndexOrThrow("stopDay");
      final int _cursorIndexOfStopHour = _cursor.getColumnIndexOrThrow("stopHour");
      final int _cursorIndexOfStopMinute = _cursor.getColumnIndexOrThrow("stopMinute");
      // Presizing to the row count avoids regrowing the list; a table with no rows yields an empty
      // list, never null.
      final List<ScheduleSetTable> _result = new ArrayList<ScheduleSetTable>(_cursor.getCount());
      // Each row becomes a fresh object, so changing one returned item affects neither the others
      // nor the table until it is written back through update or insert.
      while(_cursor.moveToNext()) {
        final ScheduleSetTable _item;
        _item = new ScheduleSetTable();
        _item.uid = _cursor.getInt(_cursorIndexOfUid);
        _item.ownerAddress = _cursor.getInt(_cursorIndexOfOwnerAddress);
        _item.name = _cursor.getString(_cursorIndexOfName);
        _item.enable = _cursor.getInt(_cursorIndexOfEnable);
        _item.isWeekMode = _cursor.getInt(_cursorIndexOfIsWeekMode);
        _item.alarmIdStart = _cursor.getInt(_cursorIndexOfAlarmIdStart);
        _item.alarmIdStop = _cursor.getInt(_cursorIndexOfAlarmIdStop);
        _item.sceneId = _cursor.getInt(_cursorIndexOfSceneId);
        _item.weekSelectStart = _cursor.getString(_cursorIndexOfWeekSelectStart);
        _item.weekSelectStop = _cursor.getString(_cursorIndexOfWeekSelectStop);
        _item.startMonth = _cursor.getInt(_cursorIndexOfStartMonth);
        _item.startDay = _cursor.getInt(_cursorIndexOfStartDay);
        _item.startHour = _cursor.getInt(_cursorIndexOfStartHour);
        _item.startMinute = _cursor.getInt(_cursorIndexOfStartMinute);
        _item.stopMonth = _cursor.getInt(_cursorIndexOfStopMonth);
        _item.stopDay = _cursor.getInt(_cursorIndexOfStopDay);
        _item.stopHour = _cursor.getInt(_cursorIndexOfStopHour);
        _item.stopMinute = _cursor.getInt(_cursorIndexOfStopMinute);
        _result.add(_item);
      }
      return _result;
    } finally {
      // Closing the cursor and releasing the query in finally returns the pooled query even when
      // reading a column throws.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<ScheduleSetTable> getByOwner(int ownerAddress) {
    // Returns every schedule set for one owner, in no guaranteed order.
    final String _sql = "select * from schedule_set_table where ownerAddress = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // The owner int is bound as a long into the single placeholder.
    _statement.bindLong(_argIndex, ownerAddress);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfUid = _cursor.getColumnIndexOrThrow("uid");
      final int _cursorIndexOfOwnerAddress = _cursor.getColumnIndexOrThrow("ownerAddress");
      final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
      final int _cursorIndexOfEnable = _cursor.getColumnIndexOrThrow("enable");
      final int _cursorIndexOfIsWeekMode = _cursor.getColumnIndexOrThrow("isWeekMode");
      final int _cursorIndexOfAlarmIdStart = _cursor.getColumnIndexOrThrow("alarmIdStart");
      final int _cursorIndexOfAlarmIdStop = _cursor.getColumnIndexOrThrow("alarmIdStop");
      final int _cursorIndexOfSceneId = _cursor.getColumnIndexOrThrow("sceneId");
      final int _cursorIndexOfWeekSelectStart = _cursor.getColumnIndexOrThrow("weekSelectStart");
      final int _cursorIndexOfWeekSelectStop = _cursor.getColumnIndexOrThrow("weekSelectStop");
      final int _cursorIndexOfStartMonth = _cursor.getColumnIndexOrThrow("startMonth");
      final int _cursorIndexOfStartDay = _cursor.getColumnIndexOrThrow("startDay");
      final int _cursorIndexOfStartHour = _cursor.getColumnIndexOrThrow("startHour");
      final int _cursorIndexOfStartMinute = _cursor.getColumnIndexOrThrow("startMinute");
      final int _cursorIndexOfStopMonth = _cursor.getColumnIndexOrThrow("stopMonth");
      final int _cursorIndexOfStopDay = _cursor.getColumnIndexOrThrow("stopDay");
      final int _cursorIndexOfStopHour = _cursor.getColumnIndexOrThrow("stopHour");
      final int _cursorIndexOfStopMinute = _cursor.getColumnIndexOrThrow("stopMinute");
      // An owner with no rows gives an empty list.
      final List<ScheduleSetTable> _result = new ArrayList<ScheduleSetTable>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final ScheduleSetTable _item;
        _item = new ScheduleSetTable();
        _item.uid = _cursor.getInt(_cursorIndexOfUid);
        _item.ownerAddress = _cursor.getInt(_cursorIndexOfOwnerAddress);
        _item.name = _cursor.getString(_cursorIndexOfName);
        _item.enable = _cursor.getInt(_cursorIndexOfEnable);
        _item.isWeekMode = _cursor.getInt(_cursorIndexOfIsWeekMode);
        _item.alarmIdStart = _cursor.getInt(_cursorIndexOfAlarmIdStart);
        _item.alarmIdStop = _cursor.getInt(_cursorIndexOfAlarmIdStop);
        _item.sceneId = _cursor.getInt(_cursorIndexOfSceneId);
        _item.weekSelectStart = _cursor.getString(_cursorIndexOfWeekSelectStart);
        _item.weekSelectStop = _cursor.getString(_cursorIndexOfWeekSelectStop);
        _item.startMonth = _cursor.getInt(_cursorIndexOfStartMonth);
        _item.startDay = _cursor.getInt(_cursorIndexOfStartDay);
        _item.startHour = _cursor.getInt(_cursorIndexOfStartHour);
        _item.startMinute = _cursor.getInt(_cursorIndexOfStartMinute);
        _item.stopMonth = _cursor.getInt(_cursorIndexOfStopMonth);
        _item.stopDay = _cursor.getInt(_cursorIndexOfStopDay);
        _item.stopHour = _cursor.getInt(_cursorIndexOfStopHour);
        _item.stopMinute = _cursor.getInt(_cursorIndexOfStopMinute);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<ScheduleSetTable> getByName(String name) {
    // Matches on exact name equality, which in SQLite is case-sensitive for the default collation.
    final String _sql = "select * from schedule_set_table where name = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null name binds SQL NULL, and in SQL name = NULL is never true, so a null argument returns
    // an empty list even when rows have a null name.
    if (name == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, name);
    }
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfUid = _cursor.getColumnIndexOrThrow("uid");
      final int _cursorIndexOfOwnerAddress = _cursor.getColumnIndexOrThrow("ownerAddress");
      final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
      final int _cursorIndexOfEnable = _cursor.getColumnIndexOrThrow("enable");
      final int _cursorIndexOfIsWeekMode = _cursor.getColumnIndexOrThrow("isWeekMode");
      final int _cursorIndexOfAlarmIdStart = _cursor.getColumnIndexOrThrow("alarmIdStart");
      final int _cursorIndexOfAlarmIdStop = _cursor.getColumnIndexOrThrow("alarmIdStop");
      final int _cursorIndexOfSceneId = _cursor.getColumnIndexOrThrow("sceneId");
      final int _cursorIndexOfWeekSelectStart = _cursor.getColumnIndexOrThrow("weekSelectStart");
      final int _cursorIndexOfWeekSelectStop = _cursor.getColumnIndexOrThrow("weekSelectStop");
      final int _cursorIndexOfStartMonth = _cursor.getColumnIndexOrThrow("startMonth");
      final int _cursorIndexOfStartDay = _cursor.getColumnIndexOrThrow("startDay");
      final int _cursorIndexOfStartHour = _cursor.getColumnIndexOrThrow("startHour");
      final int _cursorIndexOfStartMinute = _cursor.getColumnIndexOrThrow("startMinute");
      final int _cursorIndexOfStopMonth = _cursor.getColumnIndexOrThrow("stopMonth");
      final int _cursorIndexOfStopDay = _cursor.getColumnIndexOrThrow("stopDay");
      final int _cursorIndexOfStopHour = _cursor.getColumnIndexOrThrow("stopHour");
      final int _cursorIndexOfStopMinute = _cursor.getColumnIndexOrThrow("stopMinute");
      // Several rows can share a name, for example under different owners, so every match is
      // returned.
      final List<ScheduleSetTable> _result = new ArrayList<ScheduleSetTable>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final ScheduleSetTable _item;
        _item = new ScheduleSetTable();
        _item.uid = _cursor.getInt(_cursorIndexOfUid);
        _item.ownerAddress = _cursor.getInt(_cursorIndexOfOwnerAddress);
        _item.name = _cursor.getString(_cursorIndexOfName);
        _item.enable = _cursor.getInt(_cursorIndexOfEnable);
        _item.isWeekMode = _cursor.getInt(_cursorIndexOfIsWeekMode);
        _item.alarmIdStart = _cursor.getInt(_cursorIndexOfAlarmIdStart);
        _item.alarmIdStop = _cursor.getInt(_cursorIndexOfAlarmIdStop);
        _item.sceneId = _cursor.getInt(_cursorIndexOfSceneId);
        _item.weekSelectStart = _cursor.getString(_cursorIndexOfWeekSelectStart);
        _item.weekSelectStop = _cursor.getString(_cursorIndexOfWeekSelectStop);
        _item.startMonth = _cursor.getInt(_cursorIndexOfStartMonth);
        _item.startDay = _cursor.getInt(_cursorIndexOfStartDay);
        _item.startHour = _cursor.getInt(_cursorIndexOfStartHour);
        _item.startMinute = _cursor.getInt(_cursorIndexOfStartMinute);
        _item.stopMonth = _cursor.getInt(_cursorIndexOfStopMonth);
        _item.stopDay = _cursor.getInt(_cursorIndexOfStopDay);
        _item.stopHour = _cursor.getInt(_cursorIndexOfStopHour);
        _item.stopMinute = _cursor.getInt(_cursorIndexOfStopMinute);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<ScheduleSetTable> getByNameAndOwner(String name, int ownerAddress) {
    // Both conditions must hold, so the list holds only rows with this exact name under this
    // owner.
    final String _sql = "select * from schedule_set_table where name = ? and ownerAddress = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    if (name == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, name);
    }
    // Arguments are bound in placeholder order: name at 1, owner at 2.
    _argIndex = 2;
    _statement.bindLong(_argIndex, ownerAddress);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfUid = _cursor.getColumnIndexOrThrow("uid");
      final int _cursorIndexOfOwnerAddress = _cursor.getColumnIndexOrThrow("ownerAddress");
      final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
      final int _cursorIndexOfEnable = _cursor.getColumnIndexOrThrow("enable");
      final int _cursorIndexOfIsWeekMode = _cursor.getColumnIndexOrThrow("isWeekMode");
      final int _cursorIndexOfAlarmIdStart = _cursor.getColumnIndexOrThrow("alarmIdStart");
      final int _cursorIndexOfAlarmIdStop = _cursor.getColumnIndexOrThrow("alarmIdStop");
      final int _cursorIndexOfSceneId = _cursor.getColumnIndexOrThrow("sceneId");
      final int _cursorIndexOfWeekSelectStart = _cursor.getColumnIndexOrThrow("weekSelectStart");
      final int _cursorIndexOfWeekSelectStop = _cursor.getColumnIndexOrThrow("weekSelectStop");
      final int _cursorIndexOfStartMonth = _cursor.getColumnIndexOrThrow("startMonth");
      final int _cursorIndexOfStartDay = _cursor.getColumnIndexOrThrow("startDay");
      final int _cursorIndexOfStartHour = _cursor.getColumnIndexOrThrow("startHour");
      final int _cursorIndexOfStartMinute = _cursor.getColumnIndexOrThrow("startMinute");
      final int _cursorIndexOfStopMonth = _cursor.getColumnIndexOrThrow("stopMonth");
      final int _cursorIndexOfStopDay = _cursor.getColumnIndexOrThrow("stopDay");
      final int _cursorIndexOfStopHour = _cursor.getColumnIndexOrThrow("stopHour");
      final int _cursorIndexOfStopMinute = _cursor.getColumnIndexOrThrow("stopMinute");
      // Empty when no row has both this name and this owner.
      final List<ScheduleSetTable> _result = new ArrayList<ScheduleSetTable>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final ScheduleSetTable _item;
        _item = new ScheduleSetTable();
        _item.uid = _cursor.getInt(_cursorIndexOfUid);
        _item.ownerAddress = _cursor.getInt(_cursorIndexOfOwnerAddress);
        _item.name = _cursor.getString(_cursorIndexOfName);
        _item.enable = _cursor.getInt(_cursorIndexOfEnable);
        _item.isWeekMode = _cursor.getInt(_cursorIndexOfIsWeekMode);
        _item.alarmIdStart = _cursor.getInt(_cursorIndexOfAlarmIdStart);
        _item.alarmIdStop = _cursor.getInt(_cursorIndexOfAlarmIdStop);
        _item.sceneId = _cursor.getInt(_cursorIndexOfSceneId);
        _item.weekSelectStart = _cursor.getString(_cursorIndexOfWeekSelectStart);
        _item.weekSelectStop = _cursor.getString(_cursorIndexOfWeekSelectStop);
        _item.startMonth = _cursor.getInt(_cursorIndexOfStartMonth);
        _item.startDay = _cursor.getInt(_cursorIndexOfStartDay);
        _item.startHour = _cursor.getInt(_cursorIndexOfStartHour);
        _item.startMinute = _cursor.getInt(_cursorIndexOfStartMinute);
        _item.stopMonth = _cursor.getInt(_cursorIndexOfStopMonth);
        _item.stopDay = _cursor.getInt(_cursorIndexOfStopDay);
        _item.stopHour = _cursor.getInt(_cursorIndexOfStopHour);
        _item.stopMinute = _cursor.getInt(_cursorIndexOfStopMinute);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<ScheduleSetTable> getByNameAndAlarmIdStart(String name, int startId) {
    // Filters by name and by the alarmIdStart column, letting a caller find schedule sets by their
    // start value.
    final String _sql = "select * from schedule_set_table where name = ? and alarmIdStart = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    if (name == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, name);
    }
    _argIndex = 2;
    // startId is compared against the alarmIdStart column, not alarmIdStop.
    _statement.bindLong(_argIndex, startId);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfUid = _cursor.getColumnIndexOrThrow("uid");
      final int _cursorIndexOfOwnerAddress = _cursor.getColumnIndexOrThrow("ownerAddress");
      final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
      final int _cursorIndexOfEnable = _cursor.getColumnIndexOrThrow("enable");
      final int _cursorIndexOfIsWeekMode = _cursor.getColumnIndexOrThrow("isWeekMode");
      final int _cursorIndexOfAlarmIdStart = _cursor.getColumnIndexOrThrow("alarmIdStart");
      final int _cursorIndexOfAlarmIdStop = _cursor.getColumnIndexOrThrow("alarmIdStop");
      final int _cursorIndexOfSceneId = _cursor.getColumnIndexOrThrow("sceneId");
      final int _cursorIndexOfWeekSelectStart = _cursor.getColumnIndexOrThrow("weekSelectStart");
      final int _cursorIndexOfWeekSelectStop = _cursor.getColumnIndexOrThrow("weekSelectStop");
      final int _cursorIndexOfStartMonth = _cursor.getColumnIndexOrThrow("startMonth");
      final int _cursorIndexOfStartDay = _cursor.getColumnIndexOrThrow("startDay");
      final int _cursorIndexOfStartHour = _cursor.getColumnIndexOrThrow("startHour");
      final int _cursorIndexOfStartMinute = _cursor.getColumnIndexOrThrow("startMinute");
      final int _cursorIndexOfStopMonth = _cursor.getColumnIndexOrThrow("stopMonth");
      final int _cursorIndexOfStopDay = _cursor.getColumnIndexOrThrow("stopDay");
      final int _cursorIndexOfStopHour = _cursor.getColumnIndexOrThrow("stopHour");
      final int _cursorIndexOfStopMinute = _cursor.getColumnIndexOrThrow("stopMinute");
      // Every row matching both values is returned; an empty list means none matched.
      final List<ScheduleSetTable> _result = new ArrayList<ScheduleSetTable>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final ScheduleSetTable _item;
        _item = new ScheduleSetTable();
        _item.uid = _cursor.getInt(_cursorIndexOfUid);
        _item.ownerAddress = _cursor.getInt(_cursorIndexOfOwnerAddress);
        _item.name = _cursor.getString(_cursorIndexOfName);
        _item.enable = _cursor.getInt(_cursorIndexOfEnable);
        _item.isWeekMode = _cursor.getInt(_cursorIndexOfIsWeekMode);
        _item.alarmIdStart = _cursor.getInt(_cursorIndexOfAlarmIdStart);
        _item.alarmIdStop = _cursor.getInt(_cursorIndexOfAlarmIdStop);
        _item.sceneId = _cursor.getInt(_cursorIndexOfSceneId);
        _item.weekSelectStart = _cursor.getString(_cursorIndexOfWeekSelectStart);
        _item.weekSelectStop = _cursor.getString(_cursorIndexOfWeekSelectStop);
        _item.startMonth = _cursor.getInt(_cursorIndexOfStartMonth);
        _item.startDay = _cursor.getInt(_cursorIndexOfStartDay);
        _item.startHour = _cursor.getInt(_cursorIndexOfStartHour);
        _item.startMinute = _cursor.getInt(_cursorIndexOfStartMinute);
        _item.stopMonth = _cursor.getInt(_cursorIndexOfStopMonth);
        _item.stopDay = _cursor.getInt(_cursorIndexOfStopDay);
        _item.stopHour = _cursor.getInt(_cursorIndexOfStopHour);
        _item.stopMinute = _cursor.getInt(_cursorIndexOfStopMinute);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public ScheduleSetTable getScheduleSetTable(int owner, String name) {
    // Owner comes first in this query, the reverse of getByNameAndOwner, so the bind positions are
    // swapped to match: owner at 1, name at 2.
    final String _sql = "select * from schedule_set_table where ownerAddress = ? and name = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, owner);
    _argIndex = 2;
    // A null name binds SQL NULL, which equals nothing, so the method then returns null.
    if (name == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, name);
    }
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfUid = _cursor.getColumnIndexOrThrow("uid");
      final int _cursorIndexOfOwnerAddress = _cursor.getColumnIndexOrThrow("ownerAddress");
      final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
      final int _cursorIndexOfEnable = _cursor.getColumnIndexOrThrow("enable");
      final int _cursorIndexOfIsWeekMode = _cursor.getColumnIndexOrThrow("isWeekMode");
      final int _cursorIndexOfAlarmIdStart = _cursor.getColumnIndexOrThrow("alarmIdStart");
      final int _cursorIndexOfAlarmIdStop = _cursor.getColumnIndexOrThrow("alarmIdStop");
      final int _cursorIndexOfSceneId = _cursor.getColumnIndexOrThrow("sceneId");
      final int _cursorIndexOfWeekSelectStart = _cursor.getColumnIndexOrThrow("weekSelectStart");
      final int _cursorIndexOfWeekSelectStop = _cursor.getColumnIndexOrThrow("weekSelectStop");
      final int _cursorIndexOfStartMonth = _cursor.getColumnIndexOrThrow("startMonth");
      final int _cursorIndexOfStartDay = _cursor.getColumnIndexOrThrow("startDay");
      final int _cursorIndexOfStartHour = _cursor.getColumnIndexOrThrow("startHour");
      final int _cursorIndexOfStartMinute = _cursor.getColumnIndexOrThrow("startMinute");
      final int _cursorIndexOfStopMonth = _cursor.getColumnIndexOrThrow("stopMonth");
      final int _cursorIndexOfStopDay = _cursor.getColumnIndexOrThrow("stopDay");
      final int _cursorIndexOfStopHour = _cursor.getColumnIndexOrThrow("stopHour");
      final int _cursorIndexOfStopMinute = _cursor.getColumnIndexOrThrow("stopMinute");
      final ScheduleSetTable _result;
      // Only the first row is read; if several rows share this owner and name, which one comes
      // back depends on SQLite's row order since there is no ORDER BY.
      if(_cursor.moveToFirst()) {
        _result = new ScheduleSetTable();
        _result.uid = _cursor.getInt(_cursorIndexOfUid);
        _result.ownerAddress = _cursor.getInt(_cursorIndexOfOwnerAddress);
        _result.name = _cursor.getString(_cursorIndexOfName);
        _result.enable = _cursor.getInt(_cursorIndexOfEnable);
        _result.isWeekMode = _cursor.getInt(_cursorIndexOfIsWeekMode);
        _result.alarmIdStart = _cursor.getInt(_cursorIndexOfAlarmIdStart);
        _result.alarmIdStop = _cursor.getInt(_cursorIndexOfAlarmIdStop);
        _result.sceneId = _cursor.getInt(_cursorIndexOfSceneId);
        _result.weekSelectStart = _cursor.getString(_cursorIndexOfWeekSelectStart);
        _result.weekSelectStop = _cursor.getString(_cursorIndexOfWeekSelectStop);
        _result.startMonth = _cursor.getInt(_cursorIndexOfStartMonth);
        _result.startDay = _cursor.getInt(_cursorIndexOfStartDay);
        _result.startHour = _cursor.getInt(_cursorIndexOfStartHour);
        _result.startMinute = _cursor.getInt(_cursorIndexOfStartMinute);
        _result.stopMonth = _cursor.getInt(_cursorIndexOfStopMonth);
        _result.stopDay = _cursor.getInt(_cursorIndexOfStopDay);
        _result.stopHour = _cursor.getInt(_cursorIndexOfStopHour);
        _result.stopMinute = _cursor.getInt(_cursorIndexOfStopMinute);
      } else {
        // No matching row gives null, so callers must check the result before using it.
        _result = null;
      }
      return _result;
    } finally {
      // Same cleanup as the list queries: the cursor is closed and the pooled query returned
      // whether or not a row was found.
      _cursor.close();
      _statement.release();
    }
  }
}
