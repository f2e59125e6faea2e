/*
 * Stores light states (mesh address, color temperature and brightness) in a SQLite table and
 * converts rows to and from BltcLight objects. The database handle comes from
 * AllHelper.getDatabase, which gives every AllDB the same shared object, so close() on one
 * instance closes it for all of them. Writes match rows either by mesh address or by the
 * auto-increment _id. Every read goes through getRecord, which copies only the three value columns
 * into a new BltcLight.
 */
package tw.com.alvovik.light.DataBase;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import tw.com.alvovik.light.model.BltcLight;

public class AllDB
{
    // 表格及欄位名稱
    public static final String TABLE_NAME = "All_TABLE";
    /**
     * SQLite fills this in on insert; insert() never sets it and getRecord() never reads it, so it
     * is used only by updateWithId and getLightWithId.
     */
    public static final String KEY_ID = "_id";                      //自動遞增欄位
    public static final String BRIGHTNESS = "brightness";        // 亮度
    public static final String COLORTEMPERATURE = "colorTemperature";           // 色溫
    public static final String MESHADDRESS = "meshAddress";             // Mesh address
    // 使用上面宣告的變數建立表格的SQL指令
    public static final String CREATE_TABLE =
            " CREATE TABLE " + TABLE_NAME + "(" +
            KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    MESHADDRESS + " INT NOT NULL, " +
                    COLORTEMPERATURE + " INTEGER NOT NULL, " +
                    BRIGHTNESS + " INTEGER NOT NULL); ";
    // 資料庫物件
    private SQLiteDatabase db;
    // 建構子，一般的應用都不需要修改
    public AllDB(Context context)
    {
        db = AllHelper.getDatabase(context);
    }
    // 關閉資料庫，一般的應用都不需要修改
    public void close()
    {
        // Closes the handle shared with every other AllDB; AllHelper.getDatabase opens a new one
        // on its next call because it checks isOpen.
        db.close();
    }
    // 新增參數指定的物件
    public BltcLight insert(BltcLight bltcLight)
    {
        // 建立準備新增資料的ContentValues物件
        ContentValues cv = new ContentValues();
        // 加入ContentValues物件包裝的新增資料
        // 第一個參數是欄位名稱， 第二個參數是欄位的資料
        cv.put(MESHADDRESS, bltcLight.meshAddress);
        cv.put(COLORTEMPERATURE, bltcLight.colorTemperature);
        cv.put(BRIGHTNESS, bltcLight.brightness);

        // 新增一筆資料
        // 第一個參數是表格名稱
        // 第二個參數是沒有指定欄位值的預設值
        // 第三個參數是包裝新增資料的ContentValues物件
        db.insert(TABLE_NAME, null, cv);
        // The row id returned by db.insert is dropped, so the caller gets back the same object it
        // passed in, with nothing added.
        return bltcLight;
    }
    // 修改參數指定的物件
    public boolean update(BltcLight bltcLight)
    {
        // 建立準備修改資料的ContentValues物件
        ContentValues cv = new ContentValues();
        // 加入ContentValues物件包裝的修改資料
        // 第一個參數是欄位名稱， 第二個參數是欄位的資料
        cv.put(MESHADDRESS, bltcLight.meshAddress);
        cv.put(COLORTEMPERATURE, bltcLight.colorTemperature);
        // Every row with this mesh address is overwritten, e.g. meshAddress 5 gives the condition
        // meshAddress=5; when no row matches, nothing is inserted and the method returns false.
        cv.put(BRIGHTNESS, bltcLight.brightness);
        // 設定修改資料的條件為mesh address
        // 格式為「欄位名稱=資料」
        String where = MESHADDRESS + "=" + bltcLight.meshAddress;
        // 執行修改資料並回傳修改的資料數量是否成功
        return db.update(TABLE_NAME, cv, where, null) > 0;
    }

    /**
     * Same as update, but the row is matched by _id, so this can also change a row's mesh address;
     * returns false when no row has that id.
     */
    public boolean updateWithId(long id, BltcLight bltcLight)
    {
        // 建立準備修改資料的ContentValues物件
        ContentValues cv = new ContentValues();
        // 加入ContentValues物件包裝的修改資料
        // 第一個參數是欄位名稱， 第二個參數是欄位的資料
        cv.put(MESHADDRESS, bltcLight.meshAddress);
        cv.put(COLORTEMPERATURE, bltcLight.colorTemperature);
        cv.put(BRIGHTNESS, bltcLight.brightness);
        // 設定修改資料的條件為編號
        // 格式為「欄位名稱=資料」
        String where = KEY_ID + "=" + id;
        // 執行修改資料並回傳修改的資料數量是否成功
        return db.update(TABLE_NAME, cv, where, null) > 0;
    }
    // 刪除參數指定的物件
    public boolean delete(BltcLight bltcLight)
    {
        // 設定條件為mesh address，格式為「欄位名稱=資料」
        String where = MESHADDRESS + "=?";
        // 刪除指定編號資料並回傳刪除是否成功
        return db.delete(TABLE_NAME, where, new String[]{String.valueOf(bltcLight.meshAddress)}) > 0;
    }
    // 讀取所有資料
    public List<BltcLight> getAll()
    {
        List<BltcLight> result = new ArrayList<>();
        // No selection, order or limit, so every row comes back in SQLite's default order, and an
        // empty table gives an empty list.
        Cursor cursor = db.query(
                TABLE_NAME, null, null, null, null, null, null);
        while (cursor.moveToNext())
        {
            result.add(getRecord(cursor));
        }
        cursor.close();
        return result;
    }
    // 把Cursor目前的資料包裝為物件
    public BltcLight getRecord(Cursor cursor)
    {
        // 準備回傳結果用的物件
        BltcLight result = new BltcLight();
        // The cursor must be positioned on a row that has these columns; each value is read as an
        // int.
        result.meshAddress = cursor.getInt(cursor.getColumnIndex(MESHADDRESS));
        result.colorTemperature = cursor.getInt(cursor.getColumnIndex(COLORTEMPERATURE));
        result.brightness = cursor.getInt(cursor.getColumnIndex(BRIGHTNESS));
        // 回傳結果
        return result;
    }
    // 取得資料數量
    public int getCount()
    {
        int result = 0;
        Cursor cursor = db.rawQuery(
                "SELECT COUNT(*) FROM " + TABLE_NAME, null);
        // COUNT(*) always returns exactly one row, so for an empty table this branch still runs
        // and gives 0.
        if (cursor.moveToFirst())
        {
            result = cursor.getInt(0);
        }
        cursor.close();
        return result;
    }
    // 取得指定mesh address的資料物件
    public BltcLight getLightWithMesh(int meshAddress)
    {
        // If several rows share the mesh address, only the first row from the cursor is used; with
        // no match the result stays null.
        String where = MESHADDRESS + "=" + meshAddress;
        Cursor cursor = db.query(
                TABLE_NAME, null, where, null, null, null, null);
        // 沒有查詢結果時為null
        BltcLight result = null;
        // 如果有查詢結果
        if (cursor.moveToFirst())
        {
            // 讀取包裝一筆資料的物件
            result = getRecord(cursor);
        }
        cursor.close();
        return result;
    }
    // 取得指定編號的資料物件
    public BltcLight getLightWithId(long id)
    {
        String where = KEY_ID + "=" + id;
        Cursor cursor = db.query(
                TABLE_NAME, null, where, null, null, null, null);
        // 沒有查詢結果時為null
        BltcLight result = null;
        // 如果有查詢結果
        if (cursor.moveToFirst())
        {
            // 讀取包裝一筆資料的物件
            result = getRecord(cursor);
        }
        cursor.close();
        return result;
    }
}
