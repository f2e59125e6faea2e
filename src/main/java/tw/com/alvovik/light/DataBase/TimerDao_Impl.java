/*
 * Implements TimerDao on a RoomDatabase by binding TimerTable fields into SQL statements set up
 * once in the constructor. Each write method runs inside a transaction that is marked successful
 * only after the statement returns, so a thrown exception ends the transaction without committing.
 * The three query-based deletes reuse a shared statement, acquired before and released after each
 * call. getAll maps cursor columns back into new TimerTable objects.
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

public class TimerDao_Impl implements TimerDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter __insertionAdapterOfTimerTable;

  private final EntityDeletionOrUpdateAdapter __deletionAdapterOfTimerTable;

  private final EntityDeletionOrUpdateAdapter __updateAdapterOfTimerTable;

  private final SharedSQLiteStatement __preparedStmtOfDeleteByTarget;

  private final SharedSQLiteStatement __preparedStmtOfDeleteByNameAndTargetAddr;

  private final SharedSQLiteStatement __preparedStmtOfRemoveAll;

  public TimerDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    // Column order in the insert SQL fixes the bind indexes: name 1, targetMeshAddr 2, id 3,
    // alarmIdStart 4, timerId 5.
    this.__insertionAdapterOfTimerTable = new EntityInsertionAdapter<TimerTable>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `timer_table`(`name`,`targetMeshAddr`,`id`,`alarmIdStart`,`timerId`) VALUES (?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, TimerTable value) {
        // A null name is bound as SQL NULL rather than passed to bindString.
        if (value.name == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.name);
        }
        stmt.bindLong(2, value.targetMeshAddr);
        stmt.bindLong(3, value.id);
        stmt.bindLong(4, value.alarmIdStart);
        stmt.bindLong(5, value.timerId);
      }
    };
    // Deletion matches on id alone, so only the primary key of the passed object matters.
    this.__deletionAdapterOfTimerTable = new EntityDeletionOrUpdateAdapter<TimerTable>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `timer_table` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, TimerTable value) {
        stmt.bindLong(1, value.id);
      }
    };
    this.__updateAdapterOfTimerTable = new EntityDeletionOrUpdateAdapter<TimerTable>(__db) {
      @Override
      public String createQuery() {
        return "UPDATE OR ABORT `timer_table` SET `name` = ?,`targetMeshAddr` = ?,`id` = ?,`alarmIdStart` = ?,`timerId` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, TimerTable value) {
        if (value.name == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.name);
        }
        stmt.bindLong(2, value.targetMeshAddr);
        stmt.bindLong(3, value.id);
        stmt.bindLong(4, value.alarmIdStart);
        stmt.bindLong(5, value.timerId);
        // The sixth placeholder is the WHERE clause, so the row is found by the same id that is
        // also written to column 3; an id that matches no row changes nothing.
        stmt.bindLong(6, value.id);
      }
    };
    // Each shared statement is reused across calls through acquire and release instead of being
    // prepared per call.
    this.__preparedStmtOfDeleteByTarget = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM timer_table WHERE targetMeshAddr = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteByNameAndTargetAddr = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM timer_table WHERE name = ? AND targetMeshAddr = ?";
        return _query;
      }
    };
    this.__preparedStmtOfRemoveAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM timer_table";
        return _query;
      }
    };
  }

  @Override
  public void insert(TimerTable timerTable) {
    // If insert throws, setTransactionSuccessful is skipped, so endTransaction in finally rolls
    // the insert back.
    __db.beginTransaction();
    try {
      __insertionAdapterOfTimerTable.insert(timerTable);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void insertTimers(List<TimerTable> timerTables) {
    __db.beginTransaction();
    try {
      // The whole list goes in one transaction, so an exception on any element leaves none of them
      // written.
      __insertionAdapterOfTimerTable.insert(timerTables);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(TimerTable timerTable) {
    __db.beginTransaction();
    try {
      __deletionAdapterOfTimerTable.handle(timerTable);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(TimerTable timerTable) {
    __db.beginTransaction();
    try {
      __updateAdapterOfTimerTable.handle(timerTable);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteByTarget(int targetMeshAddress) {
    // The statement is acquired before the transaction and released in finally, so it is returned
    // even when execution fails.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteByTarget.acquire();
    __db.beginTransaction();
    try {
      int _argIndex = 1;
      _stmt.bindLong(_argIndex, targetMeshAddress);
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteByTarget.release(_stmt);
    }
  }

  @Override
  public void deleteByNameAndTargetAddr(String name, int targetMeshAddress) {
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteByNameAndTargetAddr.acquire();
    __db.beginTransaction();
    try {
      int _argIndex = 1;
      // Binding NULL yields name = NULL, which SQL never treats as true, so a null name deletes no
      // rows.
      if (name == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindString(_argIndex, name);
      }
      _argIndex = 2;
      _stmt.bindLong(_argIndex, targetMeshAddress);
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteByNameAndTargetAddr.release(_stmt);
    }
  }

  @Override
  public void removeAll() {
    final SupportSQLiteStatement _stmt = __preparedStmtOfRemoveAll.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfRemoveAll.release(_stmt);
    }
  }

  @Override
  public List<TimerTable> getAll() {
    final String _sql = "select * from timer_table";
    // No arguments are bound because the query has no placeholders; the pooled query is released
    // in finally along with the cursor.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      // Column indexes are resolved once by name before the loop; getColumnIndexOrThrow throws if
      // the table lacks a column.
      final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
      final int _cursorIndexOfTargetMeshAddr = _cursor.getColumnIndexOrThrow("targetMeshAddr");
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfAlarmIdStart = _cursor.getColumnIndexOrThrow("alarmIdStart");
      final int _cursorIndexOfTimerId = _cursor.getColumnIndexOrThrow("timerId");
      // The list is presized to the row count; rows arrive in whatever order SQLite returns, since
      // the query has no ORDER BY.
      final List<TimerTable> _result = new ArrayList<TimerTable>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final TimerTable _item;
        _item = new TimerTable();
        _item.name = _cursor.getString(_cursorIndexOfName);
        _item.targetMeshAddr = _cursor.getInt(_cursorIndexOfTargetMeshAddr);
        _item.id = _cursor.getInt(_cursorIndexOfId);
        _item.alarmIdStart = _cursor.getInt(_cursorIndexOfAlarmIdStart);
        _item.timerId = _cursor.getInt(_cursorIndexOfTimerId);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
