/*
 * Opens the AllDB.db SQLite file at version 2 and keeps one writable handle in the static database
 * field, which every caller of getDatabase shares. On first creation the table is built from
 * AllDB.CREATE_TABLE, and onUpgrade either adds the meshAddress column or drops and rebuilds the
 * table.
 */
package tw.com.alvovik.light.DataBase;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class AllHelper extends SQLiteOpenHelper
{
    // 資料庫名稱
    public static final String DATABASE_NAME = "AllDB.db";
    // 資料庫版本，資料結構改變的時候要更改這個數字，通常是加一
    public static final int VERSION = 2;
    // 資料庫物件，固定的欄位變數
    public static SQLiteDatabase database;
    // 建構子，在一般的應用都不需要修改
    public AllHelper(Context context, String name,
                       SQLiteDatabase.CursorFactory factory, int version)
    {
        super(context, name, factory, version);
    }
    // 需要資料庫的元件呼叫這個方法，這個方法在一般的應用都不需要修改
    public static SQLiteDatabase getDatabase(Context context)
    {
        // A new handle is opened only when the cached one is null or was closed, e.g. after
        // AllDB.close(); otherwise the same object is returned.
        if (database == null || !database.isOpen())
        {
            database = new AllHelper(context,
                    DATABASE_NAME, null, VERSION).getWritableDatabase();
        }
        return database;
    }
    // 當資料庫第一次被建立的時候會執行這個方法，一般用來產生資料表格
    @Override
    public void onCreate(SQLiteDatabase db)
    {
        db.execSQL(AllDB.CREATE_TABLE);
    }
    // 當資料庫需要修改的時候執行這個方法
    @Override
    public void onUpgrade(SQLiteDatabase db,
                          int oldVersion, int newVersion)
    {
        if (newVersion > oldVersion)
        {
            // The added column is a plain INT without NOT NULL, so rows that already exist get
            // NULL in it.
            db.execSQL("ALTER TABLE " + AllDB.TABLE_NAME + " ADD COLUMN " + AllDB.MESHADDRESS + " INT");
        }
        else
        {
            // 刪除舊有的資料表
            db.execSQL("DROP TABLE IF EXISTS " + AllDB.TABLE_NAME);
            // 呼叫onCreate建立新版的資料表
            onCreate(db);
        }
    }
}
