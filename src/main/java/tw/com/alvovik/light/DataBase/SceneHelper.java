/*
 * Bridges in-memory BltcScene lists and scene_table rows through sceneDao, synchronously on the
 * caller's thread. updateSceneTables upserts each scene under one owner address. checkLoadCorrect
 * compares an expected scene list with a read-back one. deleteMemberScene removes the stored rows
 * for one user address that a group's app scenes map to.
 */
package tw.com.alvovik.light.DataBase;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import tw.com.alvovik.light.model.BltcAppScene;
import tw.com.alvovik.light.model.BltcGroup;
import tw.com.alvovik.light.model.BltcScene;
import tw.com.alvovik.light.model.BltcSceneController;
import tw.com.alvovik.light.util.BltcDebug;

public class SceneHelper {

	private BtLightDatabase btLightDatabase;
	private String TAG = getClass().getSimpleName();

	public SceneHelper(BtLightDatabase btLightDatabase){
		this.btLightDatabase = btLightDatabase;
	}

	public void updateSceneTables(int ownerAddress, List<BltcScene> scenes){
		for(BltcScene scene : scenes) {
			if(scene ==null){
				continue;
			}
			// The lookup by owner and scene id picks the path: no row inserts a new SceneTable,
			// while an existing row is overwritten in place and written back by uid.
			SceneTable sceneTable = btLightDatabase.sceneDao().getSceneTable(ownerAddress, scene.id);
			if(sceneTable ==null){
				sceneTable = new SceneTable(ownerAddress, scene);
				btLightDatabase.sceneDao().insert(sceneTable);
			}else{
				sceneTable.update(ownerAddress, scene);
				btLightDatabase.sceneDao().update(sceneTable);
			}
		}
	}

	public boolean checkLoadCorrect(ArrayList<BltcScene> scenes, ArrayList<BltcScene> scenesRd){
		boolean result = true;

		// Different sizes fail at once; with equal sizes, each expected scene must find a
		// read-back scene with the same id.
		if(scenes.size() != scenesRd.size()) {
			Log.d(TAG, "load scenes size not correct");
			return false;
		}

		for(BltcScene scene : scenes) {
			BltcScene sceneRd = BltcSceneController.getScene(scenesRd, scene.id);
			if (sceneRd!=null) {
				// Any difference in color, colorTemperature, brightness, mode or cycleTime, or a
				// missing id, stops the scan with false.
				if (scene.color != sceneRd.color) {
					result = false;
					break;
				}

				if (scene.colorTemperature != sceneRd.colorTemperature) {
					result = false;
					break;
				}

				if (scene.brightness != sceneRd.brightness) {
					result = false;
					break;
				}

				if (scene.mode != sceneRd.mode) {
					result = false;
					break;
				}

				if (scene.cycleTime != sceneRd.cycleTime) {
					result = false;
					break;
				}
			}else{
				result = false;
				break;
			}
		}

		if(result==false){
			Log.d(TAG, "load scene not correct");
		}

		return result;
	}


	public void deleteMemberScene(BltcGroup group, int userAddress){

		List<SceneTable> scenes = new ArrayList<>();
		btLightDatabase.appSceneDao().getAll();

        btLightDatabase.sceneDao().getAll();
        // A copy: the screen may clear the group's app scenes while this runs in the background.
        for(BltcAppScene appscene : new ArrayList<>(group.appScenes)) {
            // Each stored scene id is derived from the group's mesh address and the app scene id.
            // Rows are collected first and deleted after the loop.
            int sceneId = BltcSceneController.getSceneId(group.meshAddress, appscene.id);
            SceneTable sceneTable = btLightDatabase.sceneDao().getSceneTable(userAddress, sceneId);
            if(sceneTable!=null){
                scenes.add(sceneTable);
            }
        }
        for(SceneTable scene : scenes){
            btLightDatabase.sceneDao().delete(scene);
        }

        //Log
        btLightDatabase.appSceneDao().getAll();
        btLightDatabase.sceneDao().getAll();
        BltcDebug.DbgLog(TAG, "deleteMemberScene");
    }
}
