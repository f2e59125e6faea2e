/*
 * Stores and reads `mesh_table` rows, which hold a name, password, factory name, factory password
 * and an allocation string, keyed by `uid`. Insert and update bind the object's fields through
 * adapters built once in the constructor. Clearing reuses one shared statement, and every write
 * runs in its own transaction. `getAll` maps each row back onto a new `MeshTable`. There is no
 * single-row lookup or per-row delete.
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

public class MeshDao_Impl implements MeshDao {
  /**
   * All writes and the query run on this database, and the adapters are built on it below.
   */
  private final RoomDatabase __db;

  private final EntityInsertionAdapter __insertionAdapterOfMeshTable;

  private final EntityDeletionOrUpdateAdapter __updateAdapterOfMeshTable;

  /**
   * Shared so repeated `removeAll` calls reuse one compiled statement; each `acquire` is matched
   * by a `release` in `finally`.
   */
  private final SharedSQLiteStatement __preparedStmtOfRemoveAll;

  public MeshDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfMeshTable = new EntityInsertionAdapter<MeshTable>(__db) {
      @Override
      public String createQuery() {
        // A `uid` of 0 is sent as NULL through `nullif`, so an object whose key was never set
        // isn't stored under key 0. REPLACE removes any row that clashes on a unique key before
        // inserting.
        return "INSERT OR REPLACE INTO `mesh_table`(`uid`,`name`,`password`,`factoryName`,`factoryPassword`,`allocDeviceAddress`) VALUES (nullif(?, 0),?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, MeshTable value) {
        // Indices 1 to 6 follow the column list in the query. Each string that may be null goes
        // through `bindNull` instead of `bindString`.
        stmt.bindLong(1, value.uid);
        if (value.name == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.name);
        }
        if (value.password == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.password);
        }
        if (value.factoryName == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.factoryName);
        }
        if (value.factoryPassword == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.factoryPassword);
        }
        if (value.allocDeviceAddress == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.allocDeviceAddress);
        }
      }
    };
    this.__updateAdapterOfMeshTable = new EntityDeletionOrUpdateAdapter<MeshTable>(__db) {
      @Override
      public String createQuery() {
        // `uid` both sets and selects the row, so the key is unchanged. Only the row whose `uid`
        // equals the object's is rewritten. OR ABORT stops the statement on a constraint conflict.
        return "UPDATE OR ABORT `mesh_table` SET `uid` = ?,`name` = ?,`password` = ?,`factoryName` = ?,`factoryPassword` = ?,`allocDeviceAddress` = ? WHERE `uid` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, MeshTable value) {
        stmt.bindLong(1, value.uid);
        if (value.name == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.name);
        }
        if (value.password == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.password);
        }
        if (value.factoryName == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.factoryName);
        }
        if (value.factoryPassword == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.factoryPassword);
        }
        if (value.allocDeviceAddress == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.allocDeviceAddress);
        }
        // The WHERE key comes from the same `uid` field, so an object built with `uid` 0 updates
        // nothing unless such a row exists. Objects read through `getAll` carry their stored key.
        stmt.bindLong(7, value.uid);
      }
    };
    this.__preparedStmtOfRemoveAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM mesh_table";
        return _query;
      }
    };
  }

  @Override
  public void insert(final MeshTable para) {
    // An exception from the adapter skips `setTransactionSuccessful`, so `endTransaction` rolls
    // the insert back.
    __db.beginTransaction();
    try {
      __insertionAdapterOfMeshTable.insert(para);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final MeshTable para) {
    __db.beginTransaction();
    try {
      __updateAdapterOfMeshTable.handle(para);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void removeAll() {
    // The statement is acquired before the transaction and released after it ends, even if the
    // delete throws.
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
  public List<MeshTable> getAll() {
    final String _sql = "select * from mesh_table";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      // Column positions are found by name once, before iterating; a missing column throws.
      final int _cursorIndexOfUid = _cursor.getColumnIndexOrThrow("uid");
      final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
      final int _cursorIndexOfPassword = _cursor.getColumnIndexOrThrow("password");
      final int _cursorIndexOfFactoryName = _cursor.getColumnIndexOrThrow("factoryName");
      final int _cursorIndexOfFactoryPassword = _cursor.getColumnIndexOrThrow("factoryPassword");
      final int _cursorIndexOfAllocDeviceAddress = _cursor.getColumnIndexOrThrow("allocDeviceAddress");
      // Sized from the row count; with no rows the result is an empty list.
      final List<MeshTable> _result = new ArrayList<MeshTable>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final MeshTable _item;
        _item = new MeshTable();
        _item.uid = _cursor.getInt(_cursorIndexOfUid);
        _item.name = _cursor.getString(_cursorIndexOfName);
        _item.password = _cursor.getString(_cursorIndexOfPassword);
        _item.factoryName = _cursor.getString(_cursorIndexOfFactoryName);
        _item.factoryPassword = _cursor.getString(_cursorIndexOfFactoryPassword);
        _item.allocDeviceAddress = _cursor.getString(_cursorIndexOfAllocDeviceAddress);
        _result.add(_item);
      }
      return _result;
    } finally {
      // Cursor and query are released in `finally`, so they are freed even if mapping a row fails.
      _cursor.close();
      _statement.release();
    }
  }
}
