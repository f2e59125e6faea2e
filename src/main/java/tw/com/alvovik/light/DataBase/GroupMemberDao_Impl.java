/*
 * Implements GroupMemberDao against a RoomDatabase by pairing each method with a prepared SQL
 * statement. Entity writes go through three adapters that bind a GroupMemberTable's fields to
 * placeholders. The bulk deletes reuse shared statements that must be acquired before binding and
 * released afterwards. Each write runs in its own transaction, marked successful only after the
 * statement completes, so an exception lets endTransaction roll it back. Reads bind arguments into
 * a pooled query, walk the cursor by column index and build objects with the two-address
 * constructor before copying uid in.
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
public class GroupMemberDao_Impl implements GroupMemberDao {
  /**
   * The database that every statement compiles against and that owns the transactions opened
   * below.
   */
  private final RoomDatabase __db;

  /**
   * Binds uid, groupAddr and memberAddr for INSERT OR REPLACE, and serves both insert methods.
   */
  private final EntityInsertionAdapter __insertionAdapterOfGroupMemberTable;

  /**
   * Deletes by uid alone, so the addresses on the passed object play no part in which row is
   * removed.
   */
  private final EntityDeletionOrUpdateAdapter __deletionAdapterOfGroupMemberTable;

  private final EntityDeletionOrUpdateAdapter __updateAdapterOfGroupMemberTable;

  /**
   * Shared statements are compiled once and lent out through acquire and release, so each one must
   * be handed back after use.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteByGroupAddress;

  private final SharedSQLiteStatement __preparedStmtOfDeleteByMemberAddress;

  private final SharedSQLiteStatement __preparedStmtOfRemoveAll;

  public GroupMemberDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfGroupMemberTable = new EntityInsertionAdapter<GroupMemberTable>(__db) {
      @Override
      public String createQuery() {
        // nullif turns a uid of 0 into NULL, which lets SQLite pick a fresh key. For example, new
        // GroupMemberTable(3, 9) still holds uid 0 and gets the next free uid, while an object
        // carrying uid 12 replaces any existing row 12.
        return "INSERT OR REPLACE INTO `group_member`(`uid`,`groupAddr`,`memberAddr`) VALUES (nullif(?, 0),?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, GroupMemberTable value) {
        stmt.bindLong(1, value.getUid());
        stmt.bindLong(2, value.getGroupAddr());
        stmt.bindLong(3, value.getMemberAddr());
      }
    };
    this.__deletionAdapterOfGroupMemberTable = new EntityDeletionOrUpdateAdapter<GroupMemberTable>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `group_member` WHERE `uid` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, GroupMemberTable value) {
        stmt.bindLong(1, value.getUid());
      }
    };
    this.__updateAdapterOfGroupMemberTable = new EntityDeletionOrUpdateAdapter<GroupMemberTable>(__db) {
      @Override
      public String createQuery() {
        // The uid is bound twice, once as the new value and once in the WHERE clause, so the row
        // keeps its key while both addresses are overwritten; OR ABORT makes a constraint failure
        // abort the statement.
        return "UPDATE OR ABORT `group_member` SET `uid` = ?,`groupAddr` = ?,`memberAddr` = ? WHERE `uid` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, GroupMemberTable value) {
        stmt.bindLong(1, value.getUid());
        stmt.bindLong(2, value.getGroupAddr());
        stmt.bindLong(3, value.getMemberAddr());
        stmt.bindLong(4, value.getUid());
      }
    };
    this.__preparedStmtOfDeleteByGroupAddress = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        String _query = "DELETE FROM group_member WHERE groupAddr = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteByMemberAddress = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        String _query = "DELETE FROM group_member WHERE memberAddr = ?";
        return _query;
      }
    };
    this.__preparedStmtOfRemoveAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        String _query = "DELETE FROM group_member";
        return _query;
      }
    };
  }

  @Override
  public void insert(GroupMemberTable groupMember) {
    // The transaction wraps a single insert; if it throws, setTransactionSuccessful is skipped and
    // endTransaction rolls the write back.
    __db.beginTransaction();
    try {
      __insertionAdapterOfGroupMemberTable.insert(groupMember);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void insertGroupMembers(List<GroupMemberTable> members) {
    __db.beginTransaction();
    try {
      // All rows of the list go in under one transaction, so a failure partway rolls back the
      // whole batch, and an empty list writes nothing.
      __insertionAdapterOfGroupMemberTable.insert(members);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(GroupMemberTable groupMember) {
    __db.beginTransaction();
    try {
      // handle returns the number of affected rows, which is ignored here, so deleting an object
      // whose uid matches no row completes without error.
      __deletionAdapterOfGroupMemberTable.handle(groupMember);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(GroupMemberTable groupMember) {
    __db.beginTransaction();
    try {
      // As with delete, an object whose uid matches no row changes nothing and raises no error.
      __updateAdapterOfGroupMemberTable.handle(groupMember);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteByGroupAddress(int groupAddress) {
    // The statement is acquired before the transaction opens and released in finally after it
    // ends, so it is returned even if execution throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteByGroupAddress.acquire();
    __db.beginTransaction();
    try {
      int _argIndex = 1;
      _stmt.bindLong(_argIndex, groupAddress);
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteByGroupAddress.release(_stmt);
    }
  }

  @Override
  public void deleteByMemberAddress(int memberAddress) {
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteByMemberAddress.acquire();
    __db.beginTransaction();
    try {
      int _argIndex = 1;
      _stmt.bindLong(_argIndex, memberAddress);
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteByMemberAddress.release(_stmt);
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
  public List<GroupMemberTable> getAll() {
    final String _sql = "select * from group_member";
    // Takes a pooled query with zero arguments, which goes back to the pool through release in the
    // finally block.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      // Column indexes are looked up by name once before the loop; a missing column throws
      // IllegalArgumentException instead of reading the wrong field.
      final int _cursorIndexOfUid = _cursor.getColumnIndexOrThrow("uid");
      final int _cursorIndexOfGroupAddr = _cursor.getColumnIndexOrThrow("groupAddr");
      final int _cursorIndexOfMemberAddr = _cursor.getColumnIndexOrThrow("memberAddr");
      // The list is pre-sized from the row count, and an empty table yields an empty list, never
      // null.
      final List<GroupMemberTable> _result = new ArrayList<GroupMemberTable>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final GroupMemberTable _item;
        final int _tmpGroupAddr;
        _tmpGroupAddr = _cursor.getInt(_cursorIndexOfGroupAddr);
        final int _tmpMemberAddr;
        _tmpMemberAddr = _cursor.getInt(_cursorIndexOfMemberAddr);
        // The constructor takes only the two addresses, so uid is copied in afterwards with setUid
        // to keep the key for later update or delete calls.
        _item = new GroupMemberTable(_tmpGroupAddr,_tmpMemberAddr);
        final int _tmpUid;
        _tmpUid = _cursor.getInt(_cursorIndexOfUid);
        _item.setUid(_tmpUid);
        _result.add(_item);
      }
      return _result;
    } finally {
      // Closing the cursor and then releasing the statement frees both, even when reading a row
      // throws.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<GroupMemberTable> getMembersOfGroup(int groupAddress) {
    final String _sql = "select * from group_member where groupAddr= ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, groupAddress);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfUid = _cursor.getColumnIndexOrThrow("uid");
      final int _cursorIndexOfGroupAddr = _cursor.getColumnIndexOrThrow("groupAddr");
      final int _cursorIndexOfMemberAddr = _cursor.getColumnIndexOrThrow("memberAddr");
      final List<GroupMemberTable> _result = new ArrayList<GroupMemberTable>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final GroupMemberTable _item;
        final int _tmpGroupAddr;
        _tmpGroupAddr = _cursor.getInt(_cursorIndexOfGroupAddr);
        final int _tmpMemberAddr;
        _tmpMemberAddr = _cursor.getInt(_cursorIndexOfMemberAddr);
        _item = new GroupMemberTable(_tmpGroupAddr,_tmpMemberAddr);
        final int _tmpUid;
        _tmpUid = _cursor.getInt(_cursorIndexOfUid);
        _item.setUid(_tmpUid);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public GroupMemberTable getMemberTable(int groupAddress, int memberAddress) {
    final String _sql = "select * from group_member where groupAddr= ? and memberAddr= ? ";
    // Two arguments are reserved in the pooled query and bound in order, group first and then
    // member.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, groupAddress);
    _argIndex = 2;
    _statement.bindLong(_argIndex, memberAddress);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfUid = _cursor.getColumnIndexOrThrow("uid");
      final int _cursorIndexOfGroupAddr = _cursor.getColumnIndexOrThrow("groupAddr");
      final int _cursorIndexOfMemberAddr = _cursor.getColumnIndexOrThrow("memberAddr");
      final GroupMemberTable _result;
      // Only the first matching row is read; when nothing matches, the result is null and the
      // caller must check for it.
      if(_cursor.moveToFirst()) {
        final int _tmpGroupAddr;
        _tmpGroupAddr = _cursor.getInt(_cursorIndexOfGroupAddr);
        final int _tmpMemberAddr;
        _tmpMemberAddr = _cursor.getInt(_cursorIndexOfMemberAddr);
        _result = new GroupMemberTable(_tmpGroupAddr,_tmpMemberAddr);
        final int _tmpUid;
        _tmpUid = _cursor.getInt(_cursorIndexOfUid);
        _result.setUid(_tmpUid);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<GroupMemberTable> getMembersByMemberAddress(int memberAddress) {
    final String _sql = "select * from group_member where memberAddr= ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // Matches across all groups, so a member that belongs to groups 3 and 4 yields two rows, one
    // for each group.
    _statement.bindLong(_argIndex, memberAddress);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfUid = _cursor.getColumnIndexOrThrow("uid");
      final int _cursorIndexOfGroupAddr = _cursor.getColumnIndexOrThrow("groupAddr");
      final int _cursorIndexOfMemberAddr = _cursor.getColumnIndexOrThrow("memberAddr");
      final List<GroupMemberTable> _result = new ArrayList<GroupMemberTable>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final GroupMemberTable _item;
        final int _tmpGroupAddr;
        _tmpGroupAddr = _cursor.getInt(_cursorIndexOfGroupAddr);
        final int _tmpMemberAddr;
        _tmpMemberAddr = _cursor.getInt(_cursorIndexOfMemberAddr);
        _item = new GroupMemberTable(_tmpGroupAddr,_tmpMemberAddr);
        final int _tmpUid;
        _tmpUid = _cursor.getInt(_cursorIndexOfUid);
        _item.setUid(_tmpUid);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
