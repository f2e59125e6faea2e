/*
 * Keeps the stored app-scene rows and their per-device scene rows in step with the in-memory
 * BltcAppScene and BltcScene models, through the DAOs of the shared BtLightDatabase. App-scene
 * rows are looked up by owner address plus scene id. Updating or removing one also touches scene
 * rows: for the owner alone, or, when the owner address is 0x8000 or above, for each member of the
 * group found in BltcGroups. Room as built here rejects main-thread queries, so callers must run
 * every method except deleteByOwner on a background thread; deleteByOwner queues its own delete on
 * AsyncTask.
 */
package tw.com.alvovik.light.DataBase;

import android.os.AsyncTask;
import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import tw.com.alvovik.light.model.BltcAppScene;
import tw.com.alvovik.light.model.BltcGroup;
import tw.com.alvovik.light.model.BltcGroups;
import tw.com.alvovik.light.model.BltcScene;
import tw.com.alvovik.light.model.BltcSceneController;

public class AppSceneHelper {

    private String TAG = this.getClass().getSimpleName();
    private BtLightDatabase btLightDatabase;

    public AppSceneHelper(BtLightDatabase btLightDatabase) {
        this.btLightDatabase = btLightDatabase;
    }

    /**
     * Upserts each app scene: an existing row for (address, id) is refreshed in place, otherwise a
     * new row is inserted. An empty list writes nothing.
     */
    public void updateAppScenTables(int address, List<BltcAppScene> appScenes) {
        for (BltcAppScene appScene : appScenes) {
            AppSceneTable appSceneTable = btLightDatabase.appSceneDao().getAppScene(address, appScene.id);
            if (appSceneTable != null) {
                appSceneTable.update(address, appScene);
                btLightDatabase.appSceneDao().update(appSceneTable);
            } else {
                appSceneTable = new AppSceneTable(address, appScene);
                btLightDatabase.appSceneDao().insert(appSceneTable);
            }
        }
    }

    /**
     * A load counts as correct only when both lists have the same size and every entry of
     * appTables has a same-named entry in bltcAppScenes with an equal id. For example, two entries
     * on each side where one name matches but its ids are 3 and 4 gives false.
     */
    public boolean checkLoadCorrect(ArrayList<BltcAppScene> appTables, ArrayList<BltcAppScene> bltcAppScenes) {
        if (appTables.size() != bltcAppScenes.size()) return false;
        boolean ret = true;
        BltcAppScene ap2;
        for (BltcAppScene ap : appTables) {
            ap2 = BltcSceneController.getAppScene(bltcAppScenes, ap.name);
            if (ap2 == null || ap.id != ap2.id) {
                ret = false;
                break;
            }
        }
        if (!ret) Log.d(TAG, "load AppScene not correct");
        return ret;
    }

    /**
     * The delete runs on AsyncTask's serial executor, so this returns before the rows are gone.
     */
    public void deleteByOwner(final int meshAddress) {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                btLightDatabase.appSceneDao().deleteByOwner(meshAddress);
            }
        });
    }

    /**
     * Upserts the app-scene row the same way as updateAppScenTables, then writes the matching
     * scene rows through SceneHelper.
     */
    public void updateAppSceneAndScene(int address, BltcAppScene appScene) {
        AppSceneTable appSceneTable = btLightDatabase.appSceneDao().getAppScene(address, appScene.id);
        if (appSceneTable == null) {
            appSceneTable = new AppSceneTable(address, appScene);
            btLightDatabase.appSceneDao().insert(appSceneTable);
        } else {
            appSceneTable.update(address, appScene);
            btLightDatabase.appSceneDao().update(appSceneTable);
        }
        SceneHelper sceneHelper = new SceneHelper(btLightDatabase);
        // Addresses below 0x8000 are handled as one device that gets one scene; higher addresses
        // are looked up as groups, and each member gets its own scene row.
        if (address < 0x8000) {
            List<BltcScene> bltcScenes = new ArrayList<BltcScene>();
            bltcScenes.add(BltcSceneController.getScene(address, appScene.id));
            sceneHelper.updateSceneTables(address, bltcScenes);
        } else {
            BltcGroup bltcGroup = BltcGroups.getInstance().getByMeshAddress(address);
            for (int i = 0; i < bltcGroup.getMemberSize(); i++) {
                int memberAddr = bltcGroup.getMemberAddr(i);
                List<BltcScene> bltcScenes = new ArrayList<BltcScene>();

                // Each member's scene id comes from getSceneId on the group address and the
                // app-scene id, so all members share one id, which the removal path below derives
                // the same way.
                bltcScenes.add(BltcSceneController.getScene(memberAddr, BltcSceneController.getSceneId(bltcGroup.meshAddress, appScene.id)));
                sceneHelper.updateSceneTables(memberAddr, bltcScenes);
            }
        }
    }

    /**
     * Scene rows are removed before the app-scene row. A missing row on either side is skipped
     * rather than treated as an error.
     */
    public void removeAppSceneAndScene(int address, BltcAppScene appScene) {
        if (address < 0x8000) {
            int sceneId2 = BltcSceneController.getSceneId(address, appScene.id);
            SceneTable sceneTable2 = btLightDatabase.sceneDao().getSceneTable(address, sceneId2);
            if (sceneTable2 != null) {
                btLightDatabase.sceneDao().delete(sceneTable2);
            } else {
                List<SceneTable> all = btLightDatabase.sceneDao().getAll();
                Log.d(TAG, "sceneTable is null");
            }
        } else {
            BltcGroup bltcGroup = BltcGroups.getInstance().getByMeshAddress(address);
            for (int i = 0; i < bltcGroup.getMemberSize(); i++) {
                int memberAddr = bltcGroup.getMemberAddr(i);
                // The id is derived from the group address, not the member address, which matches
                // how updateAppSceneAndScene stored it.
                int sceneId = BltcSceneController.getSceneId(address, appScene.id);
                SceneTable sceneTable = btLightDatabase.sceneDao().getSceneTable(memberAddr, sceneId);
                if (sceneTable != null) {
                    btLightDatabase.sceneDao().delete(sceneTable);
                }
            }
        }
        AppSceneTable appSceneTable = btLightDatabase.appSceneDao().getAppScene(address, appScene.id);
        if (appSceneTable != null) {
            btLightDatabase.appSceneDao().delete(appSceneTable);
        }
    }

}
