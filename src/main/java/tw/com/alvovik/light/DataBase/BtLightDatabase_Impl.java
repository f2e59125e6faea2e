/*
 * Defines the SQLite schema of eight tables for groups, group members, schedules, scenes, lights,
 * meshes and timers, and hands out one DAO object per table. createOpenHelper wraps the schema in
 * a RoomOpenHelper delegate that creates, drops and checks the tables, and passes the open
 * callback to the configured SQLite helper factory. When a database opens, onOpen stores the
 * connection and starts the invalidation tracker, which watches the same eight tables. The DAO
 * accessors build each DAO lazily, at most once per database instance, and pass it this database
 * so they all share its connection.
 */
package tw.com.alvovik.light.DataBase;

import android.arch.persistence.db.SupportSQLiteDatabase;
import android.arch.persistence.db.SupportSQLiteOpenHelper;
import android.arch.persistence.room.DatabaseConfiguration;
import android.arch.persistence.room.InvalidationTracker;
import android.arch.persistence.room.RoomOpenHelper;
import android.arch.persistence.room.util.TableInfo;

import java.util.HashMap;
import java.util.HashSet;

/**
 * Concrete database behind BtLightDatabase: it supplies the open helper, the invalidation tracker
 * and the eight DAO accessors that the abstract base declares.
 */
@SuppressWarnings("unchecked")
public class BtLightDatabase_Impl extends BtLightDatabase {
  /**
   * Each DAO field starts null and is filled on first use by its accessor; volatile lets the
   * unlocked first read in those accessors see a fully built DAO set by another thread.
   */
  private volatile GroupTableDao _groupTableDao;

  private volatile GroupMemberDao _groupMemberDao;

  private volatile ScheduleSetDao _scheduleSetDao;

  private volatile AppSceneDao _appSceneDao;

  private volatile SceneDao _sceneDao;

  private volatile LightDao _lightDao;

  private volatile MeshDao _meshDao;

  private volatile TimerDao _timerDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // The 3 passed to the delegate is the schema version. The same key string is passed again
    // after the delegate, and RoomOpenHelper checks it against the row that createAllTables writes
    // into room_master_table.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(3) {
      // Runs on a new database file. IF NOT EXISTS lets a table that is already there survive
      // without error.
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // groupAddr is the primary key and has no AUTOINCREMENT, so callers pick the address. A
        // second row with the same groupAddr breaks the key constraint.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `group_table` (`groupAddr` INTEGER NOT NULL, `name` TEXT, PRIMARY KEY(`groupAddr`))");
        // group_member numbers its own rows through AUTOINCREMENT. The schema has no unique
        // constraint over (groupAddr, memberAddr), so the same pair can be stored more than once.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `group_member` (`uid` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `groupAddr` INTEGER NOT NULL, `memberAddr` INTEGER NOT NULL)");
        // uid is an INTEGER PRIMARY KEY without AUTOINCREMENT, so the inserted value is used as
        // the rowid. Only name and the two weekSelect text columns accept NULL.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `schedule_set_table` (`uid` INTEGER NOT NULL, `ownerAddress` INTEGER NOT NULL, `name` TEXT, `enable` INTEGER NOT NULL, `isWeekMode` INTEGER NOT NULL, `alarmIdStart` INTEGER NOT NULL, `alarmIdStop` INTEGER NOT NULL, `sceneId` INTEGER NOT NULL, `weekSelectStart` TEXT, `weekSelectStop` TEXT, `startMonth` INTEGER NOT NULL, `startDay` INTEGER NOT NULL, `startHour` INTEGER NOT NULL, `startMinute` INTEGER NOT NULL, `stopMonth` INTEGER NOT NULL, `stopDay` INTEGER NOT NULL, `stopHour` INTEGER NOT NULL, `stopMinute` INTEGER NOT NULL, PRIMARY KEY(`uid`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `app_scene_table` (`uid` INTEGER NOT NULL, `ownerAddress` INTEGER NOT NULL, `name` TEXT, `id` INTEGER NOT NULL, PRIMARY KEY(`uid`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `scene_table` (`uid` INTEGER NOT NULL, `ownerAddress` INTEGER NOT NULL, `id` INTEGER NOT NULL, `color` INTEGER NOT NULL, `brightness` INTEGER NOT NULL, `colorTemperature` INTEGER NOT NULL, `mode` INTEGER NOT NULL, `cycleTime` INTEGER NOT NULL, PRIMARY KEY(`uid`))");
        // Rows get an automatic uid. meshAddress and macAddress carry no unique constraint.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `light_table` (`uid` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `type` INTEGER NOT NULL, `name` TEXT, `meshAddress` INTEGER NOT NULL, `macAddress` TEXT)");
        // The mesh credentials are plain TEXT columns, and every column except uid may be NULL.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `mesh_table` (`uid` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `name` TEXT, `password` TEXT, `factoryName` TEXT, `factoryPassword` TEXT, `allocDeviceAddress` TEXT)");
        // The key is id, the third column. timerId is a separate NOT NULL column with no
        // uniqueness rule.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `timer_table` (`name` TEXT, `targetMeshAddr` INTEGER NOT NULL, `id` INTEGER NOT NULL, `alarmIdStart` INTEGER NOT NULL, `timerId` INTEGER NOT NULL, PRIMARY KEY(`id`))");
        // Bookkeeping table that is not in the invalidation tracker list; its single row with id
        // 42 holds the key string that is checked on open.
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"50344d98370fae9bc84c295561c455e0\")");
      }

      // Drops the eight data tables but keeps room_master_table; RoomOpenHelper calls this before
      // it rebuilds the schema when data may be discarded.
      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("DROP TABLE IF EXISTS `group_table`");
        _db.execSQL("DROP TABLE IF EXISTS `group_member`");
        _db.execSQL("DROP TABLE IF EXISTS `schedule_set_table`");
        _db.execSQL("DROP TABLE IF EXISTS `app_scene_table`");
        _db.execSQL("DROP TABLE IF EXISTS `scene_table`");
        _db.execSQL("DROP TABLE IF EXISTS `light_table`");
        _db.execSQL("DROP TABLE IF EXISTS `mesh_table`");
        _db.execSQL("DROP TABLE IF EXISTS `timer_table`");
      }

      // Runs once after createAllTables on a fresh file, so listeners see a complete schema. It
      // forwards to each registered callback in list order.
      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        // mCallbacks is null when the database was built without callbacks, so the loop is
        // skipped.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      // Runs on every open, after creation or migration and the schema check.
      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // mDatabase must be set before the tracker and the callbacks run, so that both can reach
        // the open connection through this database.
        mDatabase = _db;
        // Prepares change tracking on this connection for the tables named in
        // createInvalidationTracker.
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      // Runs after migrations, table by table in a fixed order. It throws on the first table whose
      // real shape differs from what the code expects, so a wrong migration stops the open and no
      // later table is checked.
      @Override
      protected void validateMigration(SupportSQLiteDatabase _db) {
        final HashMap<String, TableInfo.Column> _columnsGroupTable = new HashMap<String, TableInfo.Column>(2);
        // The arguments are name, SQL type, NOT NULL flag and place in the primary key: 1 marks
        // the one key column and 0 a plain column. groupAddr is therefore an INTEGER NOT NULL key.
        _columnsGroupTable.put("groupAddr", new TableInfo.Column("groupAddr", "INTEGER", true, 1));
        _columnsGroupTable.put("name", new TableInfo.Column("name", "TEXT", false, 0));
        // Empty foreign key and index sets mean the table on disk must have none of either.
        final HashSet<TableInfo.ForeignKey> _foreignKeysGroupTable = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesGroupTable = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoGroupTable = new TableInfo("group_table", _columnsGroupTable, _foreignKeysGroupTable, _indicesGroupTable);
        // Reads the live table's shape from the opened database. Any difference in a column's
        // name, type, nullability or key place makes the equals below false.
        final TableInfo _existingGroupTable = TableInfo.read(_db, "group_table");
        if (! _infoGroupTable.equals(_existingGroupTable)) {
          // The message prints both shapes, so a mismatch can be traced to the exact column.
          throw new IllegalStateException("Migration didn't properly handle group_table(tw.com.alvovik.light.DataBase.GroupTable).\n"
                  + " Expected:\n" + _infoGroupTable + "\n"
                  + " Found:\n" + _existingGroupTable);
        }
        final HashMap<String, TableInfo.Column> _columnsGroupMember = new HashMap<String, TableInfo.Column>(3);
        // uid is marked as key place 1 just like a plain key. AUTOINCREMENT is not part of the
        // comparison.
        _columnsGroupMember.put("uid", new TableInfo.Column("uid", "INTEGER", true, 1));
        _columnsGroupMember.put("groupAddr", new TableInfo.Column("groupAddr", "INTEGER", true, 0));
        _columnsGroupMember.put("memberAddr", new TableInfo.Column("memberAddr", "INTEGER", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysGroupMember = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesGroupMember = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoGroupMember = new TableInfo("group_member", _columnsGroupMember, _foreignKeysGroupMember, _indicesGroupMember);
        final TableInfo _existingGroupMember = TableInfo.read(_db, "group_member");
        if (! _infoGroupMember.equals(_existingGroupMember)) {
          throw new IllegalStateException("Migration didn't properly handle group_member(tw.com.alvovik.light.DataBase.GroupMemberTable).\n"
                  + " Expected:\n" + _infoGroupMember + "\n"
                  + " Found:\n" + _existingGroupMember);
        }
        // The capacity of 18 matches the column count of the CREATE statement for
        // schedule_set_table.
        final HashMap<String, TableInfo.Column> _columnsScheduleSetTable = new HashMap<String, TableInfo.Column>(18);
        _columnsScheduleSetTable.put("uid", new TableInfo.Column("uid", "INTEGER", true, 1));
        _columnsScheduleSetTable.put("ownerAddress", new TableInfo.Column("ownerAddress", "INTEGER", true, 0));
        _columnsScheduleSetTable.put("name", new TableInfo.Column("name", "TEXT", false, 0));
        _columnsScheduleSetTable.put("enable", new TableInfo.Column("enable", "INTEGER", true, 0));
        _columnsScheduleSetTable.put("isWeekMode", new TableInfo.Column("isWeekMode", "INTEGER", true, 0));
        _columnsScheduleSetTable.put("alarmIdStart", new TableInfo.Column("alarmIdStart", "INTEGER", true, 0));
        _columnsScheduleSetTable.put("alarmIdStop", new TableInfo.Column("alarmIdStop", "INTEGER", true, 0));
        _columnsScheduleSetTable.put("sceneId", new TableInfo.Column("sceneId", "INTEGER", true, 0));
        // The week-selection columns are the only nullable ones besides name, as in the CREATE
        // statement.
        _columnsScheduleSetTable.put("weekSelectStart", new TableInfo.Column("weekSelectStart", "TEXT", false, 0));
        _columnsScheduleSetTable.put("weekSelectStop", new TableInfo.Column("weekSelectStop", "TEXT", false, 0));
        _columnsScheduleSetTable.put("startMonth", new TableInfo.Column("startMonth", "INTEGER", true, 0));
        _columnsScheduleSetTable.put("startDay", new TableInfo.Column("startDay", "INTEGER", true, 0));
        _columnsScheduleSetTable.put("startHour", new TableInfo.Column("startHour", "INTEGER", true, 0));
        _columnsScheduleSetTable.put("startMinute", new TableInfo.Column("startMinute", "INTEGER", true, 0));
        _columnsScheduleSetTable.put("stopMonth", new TableInfo.Column("stopMonth", "INTEGER", true, 0));
        _columnsScheduleSetTable.put("stopDay", new TableInfo.Column("stopDay", "INTEGER", true, 0));
        _columnsScheduleSetTable.put("stopHour", new TableInfo.Column("stopHour", "INTEGER", true, 0));
        _columnsScheduleSetTable.put("stopMinute", new TableInfo.Column("stopMinute", "INTEGER", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysScheduleSetTable = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesScheduleSetTable = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoScheduleSetTable = new TableInfo("schedule_set_table", _columnsScheduleSetTable, _foreignKeysScheduleSetTable, _indicesScheduleSetTable);
        final TableInfo _existingScheduleSetTable = TableInfo.read(_db, "schedule_set_table");
        if (! _infoScheduleSetTable.equals(_existingScheduleSetTable)) {
          throw new IllegalStateException("Migration didn't properly handle schedule_set_table(tw.com.alvovik.light.DataBase.ScheduleSetTable).\n"
                  + " Expected:\n" + _infoScheduleSetTable + "\n"
                  + " Found:\n" + _existingScheduleSetTable);
        }
        final HashMap<String, TableInfo.Column> _columnsAppSceneTable = new HashMap<String, TableInfo.Column>(4);
        // The app_scene_table key is uid. The separate id column is NOT NULL but not unique.
        _columnsAppSceneTable.put("uid", new TableInfo.Column("uid", "INTEGER", true, 1));
        _columnsAppSceneTable.put("ownerAddress", new TableInfo.Column("ownerAddress", "INTEGER", true, 0));
        _columnsAppSceneTable.put("name", new TableInfo.Column("name", "TEXT", false, 0));
        _columnsAppSceneTable.put("id", new TableInfo.Column("id", "INTEGER", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysAppSceneTable = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesAppSceneTable = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoAppSceneTable = new TableInfo("app_scene_table", _columnsAppSceneTable, _foreignKeysAppSceneTable, _indicesAppSceneTable);
        final TableInfo _existingAppSceneTable = TableInfo.read(_db, "app_scene_table");
        if (! _infoAppSceneTable.equals(_existingAppSceneTable)) {
          throw new IllegalStateException("Migration didn't properly handle app_scene_table(tw.com.alvovik.light.DataBase.AppSceneTable).\n"
                  + " Expected:\n" + _infoAppSceneTable + "\n"
                  + " Found:\n" + _existingAppSceneTable);
        }
        final HashMap<String, TableInfo.Column> _columnsSceneTable = new HashMap<String, TableInfo.Column>(8);
        // scene_table is keyed by uid. ownerAddress and id are ordinary NOT NULL integers.
        _columnsSceneTable.put("uid", new TableInfo.Column("uid", "INTEGER", true, 1));
        _columnsSceneTable.put("ownerAddress", new TableInfo.Column("ownerAddress", "INTEGER", true, 0));
        _columnsSceneTable.put("id", new TableInfo.Column("id", "INTEGER", true, 0));
        _columnsSceneTable.put("color", new TableInfo.Column("color", "INTEGER", true, 0));
        _columnsSceneTable.put("brightness", new TableInfo.Column("brightness", "INTEGER", true, 0));
        _columnsSceneTable.put("colorTemperature", new TableInfo.Column("colorTemperature", "INTEGER", true, 0));
        _columnsSceneTable.put("mode", new TableInfo.Column("mode", "INTEGER", true, 0));
        _columnsSceneTable.put("cycleTime", new TableInfo.Column("cycleTime", "INTEGER", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysSceneTable = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesSceneTable = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoSceneTable = new TableInfo("scene_table", _columnsSceneTable, _foreignKeysSceneTable, _indicesSceneTable);
        final TableInfo _existingSceneTable = TableInfo.read(_db, "scene_table");
        if (! _infoSceneTable.equals(_existingSceneTable)) {
          throw new IllegalStateException("Migration didn't properly handle scene_table(tw.com.alvovik.light.DataBase.SceneTable).\n"
                  + " Expected:\n" + _infoSceneTable + "\n"
                  + " Found:\n" + _existingSceneTable);
        }
        final HashMap<String, TableInfo.Column> _columnsLightTable = new HashMap<String, TableInfo.Column>(5);
        // The light_table expectation mirrors its CREATE statement: a uid key plus nullable name
        // and macAddress.
        _columnsLightTable.put("uid", new TableInfo.Column("uid", "INTEGER", true, 1));
        _columnsLightTable.put("type", new TableInfo.Column("type", "INTEGER", true, 0));
        _columnsLightTable.put("name", new TableInfo.Column("name", "TEXT", false, 0));
        _columnsLightTable.put("meshAddress", new TableInfo.Column("meshAddress", "INTEGER", true, 0));
        _columnsLightTable.put("macAddress", new TableInfo.Column("macAddress", "TEXT", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysLightTable = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesLightTable = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoLightTable = new TableInfo("light_table", _columnsLightTable, _foreignKeysLightTable, _indicesLightTable);
        final TableInfo _existingLightTable = TableInfo.read(_db, "light_table");
        if (! _infoLightTable.equals(_existingLightTable)) {
          throw new IllegalStateException("Migration didn't properly handle light_table(tw.com.alvovik.light.DataBase.LightTable).\n"
                  + " Expected:\n" + _infoLightTable + "\n"
                  + " Found:\n" + _existingLightTable);
        }
        final HashMap<String, TableInfo.Column> _columnsMeshTable = new HashMap<String, TableInfo.Column>(6);
        // Every mesh column except the uid key is expected to be nullable TEXT.
        _columnsMeshTable.put("uid", new TableInfo.Column("uid", "INTEGER", true, 1));
        _columnsMeshTable.put("name", new TableInfo.Column("name", "TEXT", false, 0));
        _columnsMeshTable.put("password", new TableInfo.Column("password", "TEXT", false, 0));
        _columnsMeshTable.put("factoryName", new TableInfo.Column("factoryName", "TEXT", false, 0));
        _columnsMeshTable.put("factoryPassword", new TableInfo.Column("factoryPassword", "TEXT", false, 0));
        _columnsMeshTable.put("allocDeviceAddress", new TableInfo.Column("allocDeviceAddress", "TEXT", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysMeshTable = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesMeshTable = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoMeshTable = new TableInfo("mesh_table", _columnsMeshTable, _foreignKeysMeshTable, _indicesMeshTable);
        final TableInfo _existingMeshTable = TableInfo.read(_db, "mesh_table");
        if (! _infoMeshTable.equals(_existingMeshTable)) {
          throw new IllegalStateException("Migration didn't properly handle mesh_table(tw.com.alvovik.light.DataBase.MeshTable).\n"
                  + " Expected:\n" + _infoMeshTable + "\n"
                  + " Found:\n" + _existingMeshTable);
        }
        final HashMap<String, TableInfo.Column> _columnsTimerTable = new HashMap<String, TableInfo.Column>(5);
        _columnsTimerTable.put("name", new TableInfo.Column("name", "TEXT", false, 0));
        _columnsTimerTable.put("targetMeshAddr", new TableInfo.Column("targetMeshAddr", "INTEGER", true, 0));
        // Key place 1 means id is the only key column, whatever its position in the table; a table
        // keyed on timerId would fail this check.
        _columnsTimerTable.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
        _columnsTimerTable.put("alarmIdStart", new TableInfo.Column("alarmIdStart", "INTEGER", true, 0));
        _columnsTimerTable.put("timerId", new TableInfo.Column("timerId", "INTEGER", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysTimerTable = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesTimerTable = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoTimerTable = new TableInfo("timer_table", _columnsTimerTable, _foreignKeysTimerTable, _indicesTimerTable);
        final TableInfo _existingTimerTable = TableInfo.read(_db, "timer_table");
        if (! _infoTimerTable.equals(_existingTimerTable)) {
          throw new IllegalStateException("Migration didn't properly handle timer_table(tw.com.alvovik.light.DataBase.TimerTable).\n"
                  + " Expected:\n" + _infoTimerTable + "\n"
                  + " Found:\n" + _existingTimerTable);
        }
      }
    }, "50344d98370fae9bc84c295561c455e0");
    // Builds the helper settings from the caller's configuration, using its context and file name,
    // with the callback above handling create, upgrade and open.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    // The configuration's factory decides which SQLite helper is used. The helper is returned
    // unopened, and the callback runs only when a connection is first requested.
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  /**
   * Only the eight tables listed here can be observed for changes. A new table has to be added to
   * this list as well as to the schema methods.
   */
  @Override
  protected InvalidationTracker createInvalidationTracker() {
    return new InvalidationTracker(this, "group_table","group_member","schedule_set_table","app_scene_table","scene_table","light_table","mesh_table","timer_table");
  }

  /**
   * Double-checked locking: the unlocked read serves every call after the first, and the second
   * null check under the lock stops two threads from each building a DAO.
   */
  @Override
  protected GroupTableDao groupTableDao() {
    if (_groupTableDao != null) {
      return _groupTableDao;
    } else {
      synchronized(this) {
        if(_groupTableDao == null) {
          _groupTableDao = new GroupTableDao_Impl(this);
        }
        return _groupTableDao;
      }
    }
  }

  /**
   * Same lazy, once-only creation as groupTableDao, for the group_member DAO.
   */
  @Override
  protected GroupMemberDao groupMemberDao() {
    if (_groupMemberDao != null) {
      return _groupMemberDao;
    } else {
      synchronized(this) {
        if(_groupMemberDao == null) {
          _groupMemberDao = new GroupMemberDao_Impl(this);
        }
        return _groupMemberDao;
      }
    }
  }

  /**
   * Locks on this database object, the same monitor the other accessors use, so only one DAO is
   * being built at a time.
   */
  @Override
  protected ScheduleSetDao scheduleSetDao() {
    if (_scheduleSetDao != null) {
      return _scheduleSetDao;
    } else {
      synchronized(this) {
        if(_scheduleSetDao == null) {
          _scheduleSetDao = new ScheduleSetDao_Impl(this);
        }
        return _scheduleSetDao;
      }
    }
  }

  /**
   * Returns the cached scene-name DAO, building it under the lock on first use.
   */
  @Override
  protected AppSceneDao appSceneDao() {
    if (_appSceneDao != null) {
      return _appSceneDao;
    } else {
      synchronized(this) {
        if(_appSceneDao == null) {
          _appSceneDao = new AppSceneDao_Impl(this);
        }
        return _appSceneDao;
      }
    }
  }

  /**
   * The DAO is given this database, so its queries run on the connection stored in onOpen.
   */
  @Override
  protected SceneDao sceneDao() {
    if (_sceneDao != null) {
      return _sceneDao;
    } else {
      synchronized(this) {
        if(_sceneDao == null) {
          _sceneDao = new SceneDao_Impl(this);
        }
        return _sceneDao;
      }
    }
  }

  /**
   * Builds the light DAO once, and later calls reuse it without locking.
   */
  @Override
  protected LightDao lightDao() {
    if (_lightDao != null) {
      return _lightDao;
    } else {
      synchronized(this) {
        if(_lightDao == null) {
          _lightDao = new LightDao_Impl(this);
        }
        return _lightDao;
      }
    }
  }

  /**
   * The mesh DAO follows the same once-only creation and shares this database's connection.
   */
  @Override
  protected MeshDao meshDao() {
    if (_meshDao != null) {
      return _meshDao;
    } else {
      synchronized(this) {
        if(_meshDao == null) {
          _meshDao = new MeshDao_Impl(this);
        }
        return _meshDao;
      }
    }
  }

  /**
   * Last accessor, for timer_table; it keeps the same double-checked pattern so each DAO exists
   * once per database instance.
   */
  @Override
  protected TimerDao timerDao() {
    if (_timerDao != null) {
      return _timerDao;
    } else {
      synchronized(this) {
        if(_timerDao == null) {
          _timerDao = new TimerDao_Impl(this);
        }
        return _timerDao;
      }
    }
  }
}
