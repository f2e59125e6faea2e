/*
 * Stores and reads `light_table` rows through SQL statements bound field by field from
 * `LightTable` objects. Each write builds its statement through an adapter or shared statement
 * created once in the constructor, and runs it inside its own transaction. Both reads map cursor
 * columns back onto fresh `LightTable` objects by column name. Rows are matched on `uid` for
 * update and delete, and looked up by `meshAddress` for a single read. `LightHelper` relies on
 * `getLightTable` returning null to choose between insert and update.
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

public class LightDao_Impl implements LightDao {
  /**
   * Every write and query below runs on this database, and each adapter is built on it in the
   * constructor.
   */
  private final RoomDatabase __db;

  private final EntityInsertionAdapter __insertionAdapterOfLightTable;

  private final EntityDeletionOrUpdateAdapter __deletionAdapterOfLightTable;

  private final EntityDeletionOrUpdateAdapter __updateAdapterOfLightTable;

  /**
   * Kept for the object's lifetime so `removeAll` can reuse one compiled statement; each `acquire`
   * must be paired with a `release`.
   */
  private final SharedSQLiteStatement __preparedStmtOfRemoveAll;

  public LightDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfLightTable = new EntityInsertionAdapter<LightTable>(__db) {
      @Override
      public String createQuery() {
        // `nullif(?, 0)` sends a `uid` of 0 as NULL rather than as key 0. For example, a
        // `LightTable` built from a `BltcLight` never sets `uid`, so it is inserted with NULL
        // there. With REPLACE, a row that clashes on a unique key is removed and the new one takes
        // its place.
        return "INSERT OR REPLACE INTO `light_table`(`uid`,`type`,`name`,`meshAddress`,`macAddress`) VALUES (nullif(?, 0),?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, LightTable value) {
        // The bind indices follow the column order in `createQuery`. Null strings go through
        // `bindNull`, so `bindString` is never handed null.
        stmt.bindLong(1, value.uid);
        stmt.bindLong(2, value.type);
        if (value.name == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.name);
        }
        stmt.bindLong(4, value.meshAddress);
        if (value.macAddress == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.macAddress);
        }
      }
    };
    this.__deletionAdapterOfLightTable = new EntityDeletionOrUpdateAdapter<LightTable>(__db) {
      @Override
      public String createQuery() {
        // Only `uid` is bound, so the other fields of the passed object don't affect which row
        // goes. An object whose `uid` matches no row deletes nothing.
        return "DELETE FROM `light_table` WHERE `uid` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, LightTable value) {
        stmt.bindLong(1, value.uid);
      }
    };
    this.__updateAdapterOfLightTable = new EntityDeletionOrUpdateAdapter<LightTable>(__db) {
      @Override
      public String createQuery() {
        // `uid` appears both in SET and in WHERE, bound from the same field, so the key never
        // changes. Only a row whose `uid` equals the object's is updated. OR ABORT stops this
        // statement on a constraint conflict.
        return "UPDATE OR ABORT `light_table` SET `uid` = ?,`type` = ?,`name` = ?,`meshAddress` = ?,`macAddress` = ? WHERE `uid` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, LightTable value) {
        stmt.bindLong(1, value.uid);
        stmt.bindLong(2, value.type);
        if (value.name == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.name);
        }
        stmt.bindLong(4, value.meshAddress);
        if (value.macAddress == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.macAddress);
        }
        // The sixth argument is the WHERE key. An object with an unread `uid` of 0 matches no row
        // unless one has `uid` 0, so callers pass objects obtained from `getLightTable`.
        stmt.bindLong(6, value.uid);
      }
    };
    this.__preparedStmtOfRemoveAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM light_table";
        return _query;
      }
    };
  }

  @Override
  public void insert(final LightTable light) {
    // If the adapter throws, `setTransactionSuccessful` is skipped and `endTransaction` rolls back
    // the write.
    __db.beginTransaction();
    try {
      __insertionAdapterOfLightTable.insert(light);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void insertLightTables(final List<LightTable> light) {
    __db.beginTransaction();
    try {
      // The whole list is inserted in one transaction, so a failure on any element rolls back the
      // elements already written.
      __insertionAdapterOfLightTable.insert(light);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final LightTable light) {
    __db.beginTransaction();
    try {
      __deletionAdapterOfLightTable.handle(light);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final LightTable light) {
    __db.beginTransaction();
    try {
      __updateAdapterOfLightTable.handle(light);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void removeAll() {
    // The statement is acquired before the transaction and released in `finally` after
    // `endTransaction`, so it goes back for reuse even when the delete throws.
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
  public List<LightTable> getAll() {
    final String _sql = "select * from light_table";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      // Column positions are resolved by name once, before the loop; `getColumnIndexOrThrow`
      // throws if a column is absent.
      final int _cursorIndexOfUid = _cursor.getColumnIndexOrThrow("uid");
      final int _cursorIndexOfType = _cursor.getColumnIndexOrThrow("type");
      final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
      final int _cursorIndexOfMeshAddress = _cursor.getColumnIndexOrThrow("meshAddress");
      final int _cursorIndexOfMacAddress = _cursor.getColumnIndexOrThrow("macAddress");
      // The list is presized to the row count; an empty table yields an empty list, not null.
      final List<tw.com.alvovik.light.DataBase.LightTable> _result = new ArrayList<tw.com.alvovik.light.DataBase.LightTable>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final tw.com.alvovik.light.DataBase.LightTable _item;
        _item = new tw.com.alvovik.light.DataBase.LightTable();
        _item.uid = _cursor.getInt(_cursorIndexOfUid);
        _item.type = _cursor.getInt(_cursorIndexOfType);
        _item.name = _cursor.getString(_cursorIndexOfName);
        _item.meshAddress = _cursor.getInt(_cursorIndexOfMeshAddress);
        _item.macAddress = _cursor.getString(_cursorIndexOfMacAddress);
        _result.add(_item);
      }
      return _result;
    } finally {
      // Closing the cursor and releasing the query happen even if mapping a row throws.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public LightTable getLightTable(int meshAddress) {
    final String _sql = "select * from light_table where meshAddress = ?";
    // The second argument is the number of bind arguments, 1 here, and bind indices start at 1.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, meshAddress);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfUid = _cursor.getColumnIndexOrThrow("uid");
      final int _cursorIndexOfType = _cursor.getColumnIndexOrThrow("type");
      final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
      final int _cursorIndexOfMeshAddress = _cursor.getColumnIndexOrThrow("meshAddress");
      final int _cursorIndexOfMacAddress = _cursor.getColumnIndexOrThrow("macAddress");
      final tw.com.alvovik.light.DataBase.LightTable _result;
      // Only the first matching row is mapped. If several rows share a `meshAddress`, the rest are
      // ignored. No match returns null.
      if(_cursor.moveToFirst()) {
        _result = new tw.com.alvovik.light.DataBase.LightTable();
        _result.uid = _cursor.getInt(_cursorIndexOfUid);
        _result.type = _cursor.getInt(_cursorIndexOfType);
        _result.name = _cursor.getString(_cursorIndexOfName);
        _result.meshAddress = _cursor.getInt(_cursorIndexOfMeshAddress);
        _result.macAddress = _cursor.getString(_cursorIndexOfMacAddress);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
