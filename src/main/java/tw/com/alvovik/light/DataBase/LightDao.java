/*
 * Declares Room access to light_table: single and batch inserts that replace on conflict, update,
 * delete, clearing the table, and reads of every row or of one row by mesh address.
 */
package tw.com.alvovik.light.DataBase;

import android.arch.persistence.room.Dao;
import android.arch.persistence.room.Delete;
import android.arch.persistence.room.Insert;
import android.arch.persistence.room.Query;
import android.arch.persistence.room.Update;

import java.util.List;

import static android.arch.persistence.room.OnConflictStrategy.REPLACE;

@Dao
public interface LightDao {

    @Insert(onConflict = REPLACE)
    void insert(LightTable lightTable);

    @Insert(onConflict = REPLACE)
    void insertLightTables(List<LightTable> lightTables);

    @Delete
    void delete(LightTable lightTable);

    @Update
    void update(LightTable lightTable);

    @Query("DELETE FROM light_table")
    void removeAll();

    @Query("select * from light_table")
    List<LightTable> getAll();

    /**
     * Looks up a row by meshAddress, and Room returns null when no row matches.
     */
    @Query("select * from light_table where meshAddress=:meshAddr")
    LightTable getLightTable(int meshAddr);

}
