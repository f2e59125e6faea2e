/*
 * Room data access interface for timer_table rows. It offers single and batch inserts, delete and
 * update by primary key id, deletes by target address, by name and address, or of all rows, and a
 * full read.
 */
package tw.com.alvovik.light.DataBase;

import android.arch.persistence.room.Dao;
import android.arch.persistence.room.Delete;
import android.arch.persistence.room.Insert;
import android.arch.persistence.room.OnConflictStrategy;
import android.arch.persistence.room.Query;
import android.arch.persistence.room.Update;

import java.util.List;

@Dao
public interface TimerDao {

    /**
     * With the replace strategy, saving a timer whose id already exists overwrites that row
     * instead of failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    public void insert(TimerTable timerTable);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    public void insertTimers(List<TimerTable> timerTables);

    @Delete
    public void delete(TimerTable timerTable);

    @Update
    public void update(TimerTable timerTable);

    @Query("DELETE FROM timer_table WHERE targetMeshAddr = :targetMeshAddress")
    public void deleteByTarget(int targetMeshAddress);

    @Query("DELETE FROM timer_table WHERE name = :name AND targetMeshAddr = :targetMeshAddress")
    public void deleteByNameAndTargetAddr(String name, int targetMeshAddress);

    @Query("DELETE FROM timer_table")
    public void removeAll();

    @Query("select * from timer_table")
    public List<TimerTable> getAll();
}
