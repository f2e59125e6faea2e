/*
 * Declares the queries on app_scene_table, whose rows belong to an owner address and carry an id.
 * Both insert methods replace a conflicting row instead of failing. deleteByOwner and getByOwner
 * act on all of one owner's rows, and getAppScene looks up one row by owner and id together.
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
public interface AppSceneDao
{
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(AppSceneTable appScene);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertAppScenes(List<AppSceneTable> appScene);

    @Delete
    void delete(AppSceneTable appScene);

    @Update
    void update(AppSceneTable appScene);

    @Query("DELETE FROM app_scene_table WHERE ownerAddress = :ownerAddress")
    void deleteByOwner(int ownerAddress);

    @Query("DELETE FROM app_scene_table")
    void removeAll();

    @Query("select * from app_scene_table")
    List<AppSceneTable> getAll();

    @Query("select * from app_scene_table where ownerAddress= :ownerAddress")
    List<AppSceneTable> getByOwner(int ownerAddress);

    /**
     * Returns null when no row matches.
     */
    @Query("select * from app_scene_table where ownerAddress = :ownerAddress and id = :id")
    AppSceneTable getAppScene(int ownerAddress, int id);
}
