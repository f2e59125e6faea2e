/*
 * Implements SceneDao on a RoomDatabase with hand-bound SQL against scene_table. Writes go through
 * adapters or shared statements built once in the constructor. Each write runs in a transaction
 * that commits only after setTransactionSuccessful, so a thrown exception rolls the change back.
 * Reads acquire a pooled RoomSQLiteQuery, bind arguments by 1-based index, and map each cursor row
 * into a new SceneTable. They close the cursor and release the query in finally. Every scene
 * column is stored as an integer through bindLong and read back with getInt.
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
public class SceneDao_Impl implements SceneDao {
	/**
	 * Database that every statement and transaction below runs on.
	 */
	private final RoomDatabase __db;

	/**
	 * Its SQL uses OR REPLACE, so inserting a row that conflicts with an existing one on a unique
	 * key replaces that row instead of failing.
	 */
	private final EntityInsertionAdapter __insertionAdapterOfSceneTable;

	private final EntityDeletionOrUpdateAdapter __deletionAdapterOfSceneTable;

	private final EntityDeletionOrUpdateAdapter __updateAdapterOfSceneTable;

	private final SharedSQLiteStatement __preparedStmtOfDeleteByOwner;

	private final SharedSQLiteStatement __preparedStmtOfRemoveAll;

	public SceneDao_Impl(RoomDatabase __db) {
		this.__db = __db;
		this.__insertionAdapterOfSceneTable = new EntityInsertionAdapter<SceneTable>(__db) {
			@Override
			public String createQuery() {
				return "INSERT OR REPLACE INTO `scene_table`(`uid`,`ownerAddress`,`id`,`color`,`brightness`,`colorTemperature`,`mode`,`cycleTime`) VALUES (?,?,?,?,?,?,?,?)";
			}

			@Override
			public void bind(SupportSQLiteStatement stmt, SceneTable value) {
				// Placeholders are 1-based and follow the column list in createQuery; reordering
				// only one side would write values into the wrong columns.
				stmt.bindLong(1, value.uid);
				stmt.bindLong(2, value.ownerAddress);
				stmt.bindLong(3, value.id);
				stmt.bindLong(4, value.color);
				stmt.bindLong(5, value.brightness);
				stmt.bindLong(6, value.colorTemperature);
				stmt.bindLong(7, value.mode);
				stmt.bindLong(8, value.cycleTime);
			}
		};
		this.__deletionAdapterOfSceneTable = new EntityDeletionOrUpdateAdapter<SceneTable>(__db) {
			@Override
			public String createQuery() {
				// Deletion matches on uid alone, so the other fields of the passed SceneTable are
				// ignored.
				return "DELETE FROM `scene_table` WHERE `uid` = ?";
			}

			@Override
			public void bind(SupportSQLiteStatement stmt, SceneTable value) {
				stmt.bindLong(1, value.uid);
			}
		};
		this.__updateAdapterOfSceneTable = new EntityDeletionOrUpdateAdapter<SceneTable>(__db) {
			@Override
			public String createQuery() {
				// OR ABORT makes a constraint violation throw from this statement, which then
				// rolls back the surrounding transaction in update.
				return "UPDATE OR ABORT `scene_table` SET `uid` = ?,`ownerAddress` = ?,`id` = ?,`color` = ?,`brightness` = ?,`colorTemperature` = ?,`mode` = ?,`cycleTime` = ? WHERE `uid` = ?";
			}

			@Override
			public void bind(SupportSQLiteStatement stmt, SceneTable value) {
				stmt.bindLong(1, value.uid);
				stmt.bindLong(2, value.ownerAddress);
				stmt.bindLong(3, value.id);
				stmt.bindLong(4, value.color);
				stmt.bindLong(5, value.brightness);
				stmt.bindLong(6, value.colorTemperature);
				stmt.bindLong(7, value.mode);
				stmt.bindLong(8, value.cycleTime);
				// uid is bound twice, as the new value and as the WHERE key. The row therefore
				// keeps its uid, and an object whose uid has no row updates nothing.
				stmt.bindLong(9, value.uid);
			}
		};
		// Compiled once and reused. acquire returns the cached statement when it is free, or a
		// fresh one otherwise, so callers do not rebind each other's arguments.
		this.__preparedStmtOfDeleteByOwner = new SharedSQLiteStatement(__db) {
			@Override
			public String createQuery() {
				final String _query = "DELETE FROM scene_table WHERE ownerAddress = ?";
				return _query;
			}
		};
		this.__preparedStmtOfRemoveAll = new SharedSQLiteStatement(__db) {
			@Override
			public String createQuery() {
				final String _query = "DELETE FROM scene_table";
				return _query;
			}
		};
	}

	/**
	 * endTransaction in finally commits only if setTransactionSuccessful was reached; if the
	 * adapter throws, the insert is rolled back.
	 */
	@Override
	public void insert(SceneTable sceneTable) {
		__db.beginTransaction();
		try {
			__insertionAdapterOfSceneTable.insert(sceneTable);
			__db.setTransactionSuccessful();
		} finally {
			__db.endTransaction();
		}
	}

	@Override
	public void insertScenes(List<SceneTable> sceneTables) {
		// The whole list is written in one transaction, so one failing row undoes the entire
		// batch.
		__db.beginTransaction();
		try {
			__insertionAdapterOfSceneTable.insert(sceneTables);
			__db.setTransactionSuccessful();
		} finally {
			__db.endTransaction();
		}
	}

	@Override
	public void delete(SceneTable sceneTable) {
		__db.beginTransaction();
		try {
			// The affected-row count from handle is discarded, so deleting a uid with no row
			// passes silently.
			__deletionAdapterOfSceneTable.handle(sceneTable);
			__db.setTransactionSuccessful();
		} finally {
			__db.endTransaction();
		}
	}

	@Override
	public void update(SceneTable sceneTable) {
		__db.beginTransaction();
		try {
			__updateAdapterOfSceneTable.handle(sceneTable);
			__db.setTransactionSuccessful();
		} finally {
			__db.endTransaction();
		}
	}

	@Override
	public void deleteByOwner(int address) {
		// Acquired before the transaction and released in finally after it ends, so the statement
		// goes back even when execution throws.
		final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteByOwner.acquire();
		__db.beginTransaction();
		try {
			int _argIndex = 1;
			// Example: address 3 deletes every scene whose ownerAddress is 3, whatever its id.
			_stmt.bindLong(_argIndex, address);
			_stmt.executeUpdateDelete();
			__db.setTransactionSuccessful();
		} finally {
			__db.endTransaction();
			__preparedStmtOfDeleteByOwner.release(_stmt);
		}
	}

	@Override
	public void removeAll() {
		final SupportSQLiteStatement _stmt = __preparedStmtOfRemoveAll.acquire();
		__db.beginTransaction();
		try {
			// Deletes every scene row regardless of owner.
			_stmt.executeUpdateDelete();
			__db.setTransactionSuccessful();
		} finally {
			__db.endTransaction();
			__preparedStmtOfRemoveAll.release(_stmt);
		}
	}

	@Override
	public List<SceneTable> getAll() {
		final String _sql = "select * from scene_table";
		// Takes zero arguments. The query object comes from a pool and must be released, which
		// finally does.
		final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
		final Cursor _cursor = __db.query(_statement);
		try {
			// Column positions are looked up by name once per query; a missing column throws
			// IllegalArgumentException before any row is read.
			final int _cursorIndexOfUid = _cursor.getColumnIndexOrThrow("uid");
			final int _cursorIndexOfOwnerAddress = _cursor.getColumnIndexOrThrow("ownerAddress");
			final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
			final int _cursorIndexOfColor = _cursor.getColumnIndexOrThrow("color");
			final int _cursorIndexOfBrightness = _cursor.getColumnIndexOrThrow("brightness");
			final int _cursorIndexOfColorTemperature = _cursor.getColumnIndexOrThrow("colorTemperature");
			final int _cursorIndexOfMode = _cursor.getColumnIndexOrThrow("mode");
			final int _cursorIndexOfCycleTime = _cursor.getColumnIndexOrThrow("cycleTime");
			// Sized from the row count; an empty table yields an empty list, not null.
			final List<SceneTable> _result = new ArrayList<SceneTable>(_cursor.getCount());
			while(_cursor.moveToNext()) {
				final SceneTable _item;
				_item = new SceneTable();
				_item.uid = _cursor.getInt(_cursorIndexOfUid);
				_item.ownerAddress = _cursor.getInt(_cursorIndexOfOwnerAddress);
				_item.id = _cursor.getInt(_cursorIndexOfId);
				_item.color = _cursor.getInt(_cursorIndexOfColor);
				_item.brightness = _cursor.getInt(_cursorIndexOfBrightness);
				_item.colorTemperature = _cursor.getInt(_cursorIndexOfColorTemperature);
				_item.mode = _cursor.getInt(_cursorIndexOfMode);
				_item.cycleTime = _cursor.getInt(_cursorIndexOfCycleTime);
				_result.add(_item);
			}
			return _result;
		} finally {
			_cursor.close();
			_statement.release();
		}
	}

	@Override
	public List<SceneTable> getByOwner(int address) {
		final String _sql = "select * from scene_table where ownerAddress= ?";
		// Has one argument slot, for ownerAddress.
		final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
		int _argIndex = 1;
		_statement.bindLong(_argIndex, address);
		final Cursor _cursor = __db.query(_statement);
		try {
			final int _cursorIndexOfUid = _cursor.getColumnIndexOrThrow("uid");
			final int _cursorIndexOfOwnerAddress = _cursor.getColumnIndexOrThrow("ownerAddress");
			final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
			final int _cursorIndexOfColor = _cursor.getColumnIndexOrThrow("color");
			final int _cursorIndexOfBrightness = _cursor.getColumnIndexOrThrow("brightness");
			final int _cursorIndexOfColorTemperature = _cursor.getColumnIndexOrThrow("colorTemperature");
			final int _cursorIndexOfMode = _cursor.getColumnIndexOrThrow("mode");
			final int _cursorIndexOfCycleTime = _cursor.getColumnIndexOrThrow("cycleTime");
			// An owner with no scenes yields an empty list.
			final List<SceneTable> _result = new ArrayList<SceneTable>(_cursor.getCount());
			while(_cursor.moveToNext()) {
				final SceneTable _item;
				_item = new SceneTable();
				_item.uid = _cursor.getInt(_cursorIndexOfUid);
				_item.ownerAddress = _cursor.getInt(_cursorIndexOfOwnerAddress);
				_item.id = _cursor.getInt(_cursorIndexOfId);
				_item.color = _cursor.getInt(_cursorIndexOfColor);
				_item.brightness = _cursor.getInt(_cursorIndexOfBrightness);
				_item.colorTemperature = _cursor.getInt(_cursorIndexOfColorTemperature);
				_item.mode = _cursor.getInt(_cursorIndexOfMode);
				_item.cycleTime = _cursor.getInt(_cursorIndexOfCycleTime);
				_result.add(_item);
			}
			return _result;
		} finally {
			_cursor.close();
			_statement.release();
		}
	}

	@Override
	public SceneTable getSceneTable(int address, int id) {
		// Looks up one scene by its owner address and scene id, the same pair SceneTable encodes
		// into uid.
		final String _sql = "select * from scene_table where ownerAddress= ? and id= ?";
		final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
		int _argIndex = 1;
		_statement.bindLong(_argIndex, address);
		_argIndex = 2;
		_statement.bindLong(_argIndex, id);
		final Cursor _cursor = __db.query(_statement);
		try {
			final int _cursorIndexOfUid = _cursor.getColumnIndexOrThrow("uid");
			final int _cursorIndexOfOwnerAddress = _cursor.getColumnIndexOrThrow("ownerAddress");
			final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
			final int _cursorIndexOfColor = _cursor.getColumnIndexOrThrow("color");
			final int _cursorIndexOfBrightness = _cursor.getColumnIndexOrThrow("brightness");
			final int _cursorIndexOfColorTemperature = _cursor.getColumnIndexOrThrow("colorTemperature");
			final int _cursorIndexOfMode = _cursor.getColumnIndexOrThrow("mode");
			final int _cursorIndexOfCycleTime = _cursor.getColumnIndexOrThrow("cycleTime");
			final SceneTable _result;
			// Only the first matching row is mapped. No match returns null, which SceneHelper uses
			// to choose insert over update.
			if(_cursor.moveToFirst()) {
				_result = new SceneTable();
				_result.uid = _cursor.getInt(_cursorIndexOfUid);
				_result.ownerAddress = _cursor.getInt(_cursorIndexOfOwnerAddress);
				_result.id = _cursor.getInt(_cursorIndexOfId);
				_result.color = _cursor.getInt(_cursorIndexOfColor);
				_result.brightness = _cursor.getInt(_cursorIndexOfBrightness);
				_result.colorTemperature = _cursor.getInt(_cursorIndexOfColorTemperature);
				_result.mode = _cursor.getInt(_cursorIndexOfMode);
				_result.cycleTime = _cursor.getInt(_cursorIndexOfCycleTime);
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
