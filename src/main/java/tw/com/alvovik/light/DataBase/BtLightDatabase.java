/*
 * Room database for the light-control data, exposing one DAO per table and a single lazily built
 * instance. getInstance stores the latest Context in a static field that the file-copy and path
 * helpers read, so it must be called before them. Schema version 3 is reached through two
 * migrations. Each adds a column to timer_table with SQL, then queues a background job on
 * AsyncTask that rewrites the timer rows through the shared instance's DAOs. Backup and restore
 * helpers copy the database file byte by byte between the app's storage and the public Downloads
 * folder.
 */
package tw.com.alvovik.light.DataBase;

import android.arch.persistence.db.SupportSQLiteDatabase;
import android.arch.persistence.room.Database;
import android.arch.persistence.room.Room;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.migration.Migration;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

@Database(entities = {MeshTable.class, LightTable.class, GroupTable.class, GroupMemberTable.class, SceneTable.class, AppSceneTable.class, ScheduleSetTable.class, TimerTable.class}, version = 3)
public abstract class BtLightDatabase extends RoomDatabase {
    private static BtLightDatabase INSTANCE = null;
    // Overwritten on every getInstance call and read only by the static file helpers.
    private static Context mContext;
    private static final String dbFileName = "BtLight.db";
    private static final String dbFileNameV1 = "BtLight_V1.db";


    protected abstract MeshDao meshDao();

    protected abstract LightDao lightDao();

    protected abstract GroupTableDao groupTableDao();

    protected abstract GroupMemberDao groupMemberDao();

    protected abstract ScheduleSetDao scheduleSetDao();

    protected abstract TimerDao timerDao();

    protected abstract SceneDao sceneDao();

    protected abstract AppSceneDao appSceneDao();


    // Double-checked locking builds the database once, from the application context so that it
    // holds no Activity. Later calls return the same instance whatever context they pass.
    public static BtLightDatabase getInstance(final Context context) {
        mContext = context;
        if (INSTANCE == null) {
            synchronized (BtLightDatabase.class) {
                if (INSTANCE == null) {
                    INSTANCE = Room.databaseBuilder(context.getApplicationContext(),
                            BtLightDatabase.class, dbFileName)
                            .addMigrations(MIGRATION_1_2, MIGRATION_2_3)
                            .build();
                }
            }
        }
        return INSTANCE;
    }
    private static void test(){
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                List<TimerTable> timerTables = INSTANCE.timerDao().getAll();
                Log.d("test","timerTables.size()="+timerTables.size());
            }
        });
    }
    // Returns the app's data directory, or an empty string if the package lookup throws.
    private static String getAppDatapath() {
        try {
            PackageInfo pi = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
            return pi.applicationInfo.dataDir;
        } catch (Exception e) {
            Log.d("getAppDatapath", e.toString());
            return "";
        }
    }

    // Copies the live database file to the public Downloads folder under the V1 name in 1 KB
    // chunks. Any I/O failure is logged and the copy is abandoned.
    private static void backupDbV1() {
        try {
            File file = mContext.getDatabasePath(dbFileName).getAbsoluteFile();
            InputStream inputStream = new FileInputStream(file);
            String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/" + dbFileNameV1;
            OutputStream outputStream = new FileOutputStream(path);
            byte[] buffer = new byte[1024];
            int length;
            // read returns -1 at end of stream, which ends the loop; only the bytes actually read
            // are written.
            while ((length = inputStream.read(buffer)) > 0) {
                outputStream.write(buffer, 0, length);
            }
            outputStream.flush();
            outputStream.close();
            inputStream.close();
        } catch (Exception e) {
            Log.d("BackupDb", e.toString());
        }
    }

    // Reverse of backupDbV1: overwrites the database file under the app's data directory with the
    // copy from Downloads.
    private static void restoreDbV1() {
        try {
            String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/" + dbFileNameV1;
            File file = new File(path);
            InputStream inputStream = new FileInputStream(file);
            String outPath = getAppDatapath() + "/database/" + dbFileName;
            OutputStream outputStream = new FileOutputStream(outPath);
            byte[] buffer = new byte[1024];
            int length;
            while ((length = inputStream.read(buffer)) > 0) {
                outputStream.write(buffer, 0, length);
            }
            outputStream.flush();
            outputStream.close();
            inputStream.close();
        } catch (Exception e) {
            Log.d("BackupDb", e.toString());
        }
    }

    // For each timer, copies alarmIdStart from the first schedule set with the same name. Timers
    // with no match keep the column default of 0.
    private static void fillUpAlarmIdStart() {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                for (TimerTable t : INSTANCE.timerDao().getAll()) {
                    List<ScheduleSetTable> alias = INSTANCE.scheduleSetDao().getByName(t.name);
                    if (alias.size() > 0) {
                        t.alarmIdStart = alias.get(0).alarmIdStart;
                        INSTANCE.timerDao().update(t);
                    }
                }
                Log.d("Test", "test");
            }
        });
    }

    static final Migration MIGRATION_1_2 = new Migration(1, 2) {
        @Override
        public void migrate(final SupportSQLiteDatabase database) {
            // The default of 0 lets existing rows satisfy NOT NULL. The real values are filled in
            // afterwards on a background thread through INSTANCE.
            database.execSQL("ALTER TABLE timer_table ADD COLUMN alarmIdStart INTEGER NOT NULL DEFAULT 0");
            fillUpAlarmIdStart();
        }
    };

    static final Migration MIGRATION_2_3 = new Migration(2, 3) {
        @Override
        public void migrate(final SupportSQLiteDatabase database) {
            // timerId is added with default 0 and then set from each row's old id in the job
            // below.
            database.execSQL("ALTER TABLE timer_table ADD COLUMN timerId INTEGER NOT NULL DEFAULT 0");
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    List<TimerTable> timerTables = INSTANCE.timerDao().getAll();
                    // All rows are removed and reinserted because each row's id is recomputed. For
                    // example, targetMeshAddr 12 with alarmIdStart 4 gives id 1204, and the old id
                    // is kept in timerId.
                    INSTANCE.timerDao().removeAll();
                    for (TimerTable tt : timerTables) {
                        tt.timerId = tt.id;
                        tt.id = tt.targetMeshAddr * 100 + tt.alarmIdStart;
                        INSTANCE.timerDao().insert(tt);
                        Log.d("MIGRATION_2_3", tt.toString());
                    }
                }
            });
        }
    };
}
