/*
 * Implements AppSceneDao on top of a RoomDatabase. The constructor prepares the insert, delete and
 * update adapters and two reusable delete statements once. Each write method then runs inside its
 * own transaction. Each read binds its arguments to a pooled query and copies cursor columns into
 * new AppSceneTable objects. Delete and update match rows by uid, while the queries match by
 * ownerAddress and id.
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

public class AppSceneDao_Impl implements AppSceneDao
{
    private final RoomDatabase __db;

    /**
     * Binds uid, ownerAddress, name and id in that order to the four placeholders; INSERT OR
     * REPLACE removes any row that clashes on a primary or unique key before inserting.
     */
    private final EntityInsertionAdapter __insertionAdapterOfAppSceneTable;

    /**
     * Deletes by uid alone; the object's other fields are ignored, and a uid with no row removes
     * nothing.
     */
    private final EntityDeletionOrUpdateAdapter __deletionAdapterOfAppSceneTable;

    /**
     * Rewrites all four columns of the row whose uid equals the object's uid; OR ABORT makes a
     * constraint violation throw instead of being resolved.
     */
    private final EntityDeletionOrUpdateAdapter __updateAdapterOfAppSceneTable;

    /**
     * Shared statements are acquired for each call and must be released afterwards so the compiled
     * statement can be reused.
     */
    private final SharedSQLiteStatement __preparedStmtOfDeleteByOwner;

    private final SharedSQLiteStatement __preparedStmtOfRemoveAll;

    public AppSceneDao_Impl(RoomDatabase __db)
    {
        this.__db = __db;
        this.__insertionAdapterOfAppSceneTable = new EntityInsertionAdapter<AppSceneTable>(__db)
        {
            @Override
            public String createQuery()
            {
                return "INSERT OR REPLACE INTO `app_scene_table`(`uid`,`ownerAddress`,`name`,`id`) VALUES (?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, AppSceneTable value)
            {
                stmt.bindLong(1, value.uid);
                stmt.bindLong(2, value.ownerAddress);
                // name is the only column that may be bound as SQL NULL; the three int fields are
                // always bound as longs.
                if (value.name == null)
                {
                    stmt.bindNull(3);
                }
                else
                {
                    stmt.bindString(3, value.name);
                }
                stmt.bindLong(4, value.id);
            }
        };
        this.__deletionAdapterOfAppSceneTable = new EntityDeletionOrUpdateAdapter<AppSceneTable>(__db)
        {
            @Override
            public String createQuery()
            {
                return "DELETE FROM `app_scene_table` WHERE `uid` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, AppSceneTable value)
            {
                stmt.bindLong(1, value.uid);
            }
        };
        this.__updateAdapterOfAppSceneTable = new EntityDeletionOrUpdateAdapter<AppSceneTable>(__db)
        {
            @Override
            public String createQuery()
            {
                return "UPDATE OR ABORT `app_scene_table` SET `uid` = ?,`ownerAddress` = ?,`name` = ?,`id` = ? WHERE `uid` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, AppSceneTable value)
            {
                stmt.bindLong(1, value.uid);
                stmt.bindLong(2, value.ownerAddress);
                if (value.name == null)
                {
                    stmt.bindNull(3);
                }
                else
                {
                    stmt.bindString(3, value.name);
                }
                stmt.bindLong(4, value.id);
                // The fifth placeholder is the WHERE uid, taken from the same object, so uid is
                // written back unchanged and the row updated is the one with that uid.
                stmt.bindLong(5, value.uid);
            }
        };
        this.__preparedStmtOfDeleteByOwner = new SharedSQLiteStatement(__db)
        {
            @Override
            public String createQuery()
            {
                return "DELETE FROM app_scene_table WHERE ownerAddress = ?";
            }
        };
        this.__preparedStmtOfRemoveAll = new SharedSQLiteStatement(__db)
        {
            @Override
            public String createQuery()
            {
                return "DELETE FROM app_scene_table";
            }
        };
    }

    @Override
    public void insert(AppSceneTable appScene)
    {
        // If the insert throws, setTransactionSuccessful is skipped and endTransaction in finally
        // rolls the write back.
        __db.beginTransaction();
        try
        {
            __insertionAdapterOfAppSceneTable.insert(appScene);
            __db.setTransactionSuccessful();
        }
        finally
        {
            __db.endTransaction();
        }
    }

    @Override
    public void insertAppScenes(List<AppSceneTable> appScene)
    {
        // The whole list is written in one transaction: if the third of three rows fails, the
        // first two are rolled back as well.
        __db.beginTransaction();
        try
        {
            __insertionAdapterOfAppSceneTable.insert(appScene);
            __db.setTransactionSuccessful();
        }
        finally
        {
            __db.endTransaction();
        }
    }

    @Override
    public void delete(AppSceneTable appScene)
    {
        __db.beginTransaction();
        try
        {
            // handle runs the DELETE for this object; the number of affected rows is not returned
            // to the caller.
            __deletionAdapterOfAppSceneTable.handle(appScene);
            __db.setTransactionSuccessful();
        }
        finally
        {
            __db.endTransaction();
        }
    }

    @Override
    public void update(AppSceneTable appScene)
    {
        __db.beginTransaction();
        try
        {
            __updateAdapterOfAppSceneTable.handle(appScene);
            __db.setTransactionSuccessful();
        }
        finally
        {
            __db.endTransaction();
        }
    }

    @Override
    public void deleteByOwner(int ownerAddress)
    {
        // The statement is acquired before the transaction and released in finally after
        // endTransaction, so it goes back to the pool even when execution fails.
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteByOwner.acquire();
        __db.beginTransaction();
        try
        {
            int _argIndex = 1;
            // Index 1 is the only placeholder; e.g. ownerAddress 7 removes every row with
            // ownerAddress 7, and the deleted count is not used.
            _stmt.bindLong(_argIndex, ownerAddress);
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
        }
        finally
        {
            __db.endTransaction();
            __preparedStmtOfDeleteByOwner.release(_stmt);
        }
    }

    @Override
    public void removeAll()
    {
        final SupportSQLiteStatement _stmt = __preparedStmtOfRemoveAll.acquire();
        __db.beginTransaction();
        try
        {
            // Empties the whole table in one statement; there are no arguments to bind.
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
        }
        finally
        {
            __db.endTransaction();
            __preparedStmtOfRemoveAll.release(_stmt);
        }
    }

    @Override
    public List<AppSceneTable> getAll()
    {
        final String _sql = "select * from app_scene_table";
        // Pooled query with zero bind arguments; it is released in finally together with the
        // cursor.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        final Cursor _cursor = __db.query(_statement);
        try
        {
            // getColumnIndexOrThrow throws if a column is missing, so a schema mismatch fails
            // before any row is read.
            final int _cursorIndexOfUid = _cursor.getColumnIndexOrThrow("uid");
            final int _cursorIndexOfOwnerAddress = _cursor.getColumnIndexOrThrow("ownerAddress");
            final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
            final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
            // Sized by the cursor's row count; an empty table gives an empty list rather than
            // null.
            final List<AppSceneTable> _result = new ArrayList<AppSceneTable>(_cursor.getCount());
            while (_cursor.moveToNext())
            {
                final AppSceneTable _item;
                _item = new AppSceneTable();
                _item.uid = _cursor.getInt(_cursorIndexOfUid);
                _item.ownerAddress = _cursor.getInt(_cursorIndexOfOwnerAddress);
                // getString returns null for a NULL name, matching the null that the adapters bind
                // when name is missing.
                _item.name = _cursor.getString(_cursorIndexOfName);
                _item.id = _cursor.getInt(_cursorIndexOfId);
                _result.add(_item);
            }
            return _result;
        }
        finally
        {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public List<AppSceneTable> getByOwner(int ownerAddress)
    {
        final String _sql = "select * from app_scene_table where ownerAddress= ?";
        // One argument, the owner address, bound at index 1; e.g. getByOwner(7) returns all rows
        // with ownerAddress 7, or an empty list.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        _statement.bindLong(_argIndex, ownerAddress);
        final Cursor _cursor = __db.query(_statement);
        try
        {
            final int _cursorIndexOfUid = _cursor.getColumnIndexOrThrow("uid");
            final int _cursorIndexOfOwnerAddress = _cursor.getColumnIndexOrThrow("ownerAddress");
            final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
            final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
            final List<AppSceneTable> _result = new ArrayList<AppSceneTable>(_cursor.getCount());
            while (_cursor.moveToNext())
            {
                final AppSceneTable _item;
                _item = new AppSceneTable();
                _item.uid = _cursor.getInt(_cursorIndexOfUid);
                _item.ownerAddress = _cursor.getInt(_cursorIndexOfOwnerAddress);
                _item.name = _cursor.getString(_cursorIndexOfName);
                _item.id = _cursor.getInt(_cursorIndexOfId);
                _result.add(_item);
            }
            return _result;
        }
        finally
        {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public AppSceneTable getAppScene(int ownerAddress, int id)
    {
        final String _sql = "select * from app_scene_table where ownerAddress = ? and id = ?";
        // Two arguments, bound in placeholder order: ownerAddress at 1, id at 2.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
        int _argIndex = 1;
        _statement.bindLong(_argIndex, ownerAddress);
        _argIndex = 2;
        _statement.bindLong(_argIndex, id);
        final Cursor _cursor = __db.query(_statement);
        try
        {
            final int _cursorIndexOfUid = _cursor.getColumnIndexOrThrow("uid");
            final int _cursorIndexOfOwnerAddress = _cursor.getColumnIndexOrThrow("ownerAddress");
            final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
            final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
            final AppSceneTable _result;
            // Only the first matching row is read; if several rows share this owner and id, the
            // rest are ignored, and with no match the result is null.
            if (_cursor.moveToFirst())
            {
                _result = new AppSceneTable();
                _result.uid = _cursor.getInt(_cursorIndexOfUid);
                _result.ownerAddress = _cursor.getInt(_cursorIndexOfOwnerAddress);
                _result.name = _cursor.getString(_cursorIndexOfName);
                _result.id = _cursor.getInt(_cursorIndexOfId);
            }
            else
            {
                _result = null;
            }
            return _result;
        }
        finally
        {
            _cursor.close();
            _statement.release();
        }
    }
}
