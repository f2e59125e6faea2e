/*
 * Declares the Room reads and writes for group_table, addressed by groupAddr; insert replaces any
 * existing row with the same address.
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
public interface GroupTableDao {
    @Insert(onConflict = REPLACE)
    void insert(GroupTable groupTable);

    @Delete
    void delete(GroupTable groupTable);

    @Update
    void update(GroupTable groupTable);

    /**
     * Returns null when no group has that address.
     */
    @Query("select * from group_table where groupAddr = :groupAddr")
    GroupTable getGroupTable(int groupAddr);

    /**
     * Deletes by address alone, without needing a GroupTable object.
     */
    @Query("DELETE FROM group_table WHERE groupAddr = :groupAddr")
    void delete(int groupAddr);

    @Query("DELETE FROM group_table")
    void removeAll();

    @Query("select * from group_table")
    List<GroupTable> getAll();

}
