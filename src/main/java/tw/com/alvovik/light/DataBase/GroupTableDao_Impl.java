/*
 * Implements GroupTableDao over a RoomDatabase. Adapters bind a GroupTable's address and name for
 * insert, update and delete, and shared statements handle deleting by address and clearing the
 * table. Each write runs in its own transaction, which commits only when the statement finishes
 * without throwing. Reads fill GroupTable through the no-argument constructor and its public
 * fields, so the ignored lists stay null.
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

@SuppressWarnings("unchecked")
public class GroupTableDao_Impl implements GroupTableDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter __insertionAdapterOfGroupTable;

  private final EntityDeletionOrUpdateAdapter __deletionAdapterOfGroupTable;

  private final EntityDeletionOrUpdateAdapter __updateAdapterOfGroupTable;

  private final SharedSQLiteStatement __preparedStmtOfDelete;

  private final SharedSQLiteStatement __preparedStmtOfRemoveAll;

  public GroupTableDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfGroupTable = new EntityInsertionAdapter<GroupTable>(__db) {
      @Override
      public String createQuery() {
        // The address is the key, so inserting group 7 again overwrites its name instead of adding
        // a row.
        return "INSERT OR REPLACE INTO `group_table`(`groupAddr`,`name`) VALUES (?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, GroupTable value) {
        stmt.bindLong(1, value.groupAddr);
        // A null name is bound explicitly as SQL NULL rather than passed to bindString.
        if (value.name == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.name);
        }
      }
    };
    this.__deletionAdapterOfGroupTable = new EntityDeletionOrUpdateAdapter<GroupTable>(__db) {
      @Override
      public String createQuery() {
        // Only the address identifies the row, and the name on the object plays no part.
        return "DELETE FROM `group_table` WHERE `groupAddr` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, GroupTable value) {
        stmt.bindLong(1, value.groupAddr);
      }
    };
    this.__updateAdapterOfGroupTable = new EntityDeletionOrUpdateAdapter<GroupTable>(__db) {
      @Override
      public String createQuery() {
        // The address fills both the SET and WHERE clauses, so only the name actually changes, and
        // a group absent from the table stays absent.
        return "UPDATE OR ABORT `group_table` SET `groupAddr` = ?,`name` = ? WHERE `groupAddr` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, GroupTable value) {
        stmt.bindLong(1, value.groupAddr);
        if (value.name == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.name);
        }
        stmt.bindLong(3, value.groupAddr);
      }
    };
    this.__preparedStmtOfDelete = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        String _query = "DELETE FROM group_table WHERE groupAddr = ?";
        return _query;
      }
    };
    this.__preparedStmtOfRemoveAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        String _query = "DELETE FROM group_table";
        return _query;
      }
    };
  }

  @Override
  public void insert(GroupTable groupTable) {
    // If the insert throws, setTransactionSuccessful is skipped and endTransaction rolls the write
    // back.
    __db.beginTransaction();
    try {
      __insertionAdapterOfGroupTable.insert(groupTable);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(GroupTable groupTable) {
    __db.beginTransaction();
    try {
      // The affected-row count from handle is ignored, so deleting an unknown group is not an
      // error.
      __deletionAdapterOfGroupTable.handle(groupTable);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(GroupTable groupTable) {
    __db.beginTransaction();
    try {
      __updateAdapterOfGroupTable.handle(groupTable);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(int groupAddr) {
    // Acquired before the transaction and released in finally, so the shared statement is returned
    // even when execution throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDelete.acquire();
    __db.beginTransaction();
    try {
      int _argIndex = 1;
      // The address fills placeholder 1, the only one in the query.
      _stmt.bindLong(_argIndex, groupAddr);
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDelete.release(_stmt);
    }
  }

  @Override
  public void removeAll() {
    final SupportSQLiteStatement _stmt = __preparedStmtOfRemoveAll.acquire();
    __db.beginTransaction();
    try {
      // Empties the table in one statement, with nothing to bind.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfRemoveAll.release(_stmt);
    }
  }

  @Override
  public List<GroupTable> getAll() {
    final String _sql = "select * from group_table";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfGroupAddr = _cursor.getColumnIndexOrThrow("groupAddr");
      final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
      // Sized from the row count; an empty table gives an empty list, not null.
      final List<GroupTable> _result = new ArrayList<GroupTable>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final GroupTable _item;
        _item = new GroupTable();
        _item.groupAddr = _cursor.getInt(_cursorIndexOfGroupAddr);
        // getString returns null for a NULL name, which matches how a null name was written.
        _item.name = _cursor.getString(_cursorIndexOfName);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public GroupTable getGroupTable(int groupAddr) {
    final String _sql = "select * from group_table where groupAddr = ?";
    // One placeholder is reserved in the pooled query, which is released in the finally block
    // together with the cursor.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, groupAddr);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfGroupAddr = _cursor.getColumnIndexOrThrow("groupAddr");
      final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
      final GroupTable _result;
      // Only the first row is read, and a missing address yields null.
      if(_cursor.moveToFirst()) {
        _result = new GroupTable();
        _result.groupAddr = _cursor.getInt(_cursorIndexOfGroupAddr);
        _result.name = _cursor.getString(_cursorIndexOfName);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      // The cursor and the pooled query are both freed whether or not reading throws.
      _cursor.close();
      _statement.release();
    }
  }
}
