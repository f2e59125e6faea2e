/*
 * Room entity holding one app scene for an owner device or group; both constructors go through
 * update, so the key is always derived the same way.
 */
package tw.com.alvovik.light.DataBase;

import android.arch.persistence.room.Entity;
import android.arch.persistence.room.PrimaryKey;

import tw.com.alvovik.light.model.BltcAppScene;

@Entity(tableName = AppSceneTable.TABLE_NAME)
public class AppSceneTable {
    public static final String TABLE_NAME = "app_scene_table";

    @PrimaryKey
    public int uid;
    public int ownerAddress;
    public int id;
    public String name;

    public AppSceneTable() {
    }

    public AppSceneTable(int ownerAddress, BltcAppScene appScene) {
        update(ownerAddress, appScene);
    }


    public void update(int ownerAddress, BltcAppScene appScene) {
        // The key packs owner and scene id: owner 5 with id 3 gives 503. Keys stay distinct only
        // while id lies in 0..99, and a row whose owner changes gets a new key.
        this.uid = ownerAddress * 100 + appScene.id;
        this.ownerAddress = ownerAddress;
        this.name = appScene.name;
        this.id = appScene.id;
    }
}
