/*
 * Copies lights, and the schedule sets, app scenes and scenes attached to each, between
 * `BltcLight` model objects and the database. Every light is keyed by `meshAddress`. Saving looks
 * up the light row by that address, then updates the row or inserts a new one. It then hands each
 * child collection to its own helper under the same address. Loading reverses this and also
 * restores group addresses from group-member rows. Most work runs on `AsyncTask`'s default
 * executor, so completion callbacks arrive off the caller's thread. Check methods compare loaded
 * lights against the `BltcLights` singleton.
 */
package tw.com.alvovik.light.DataBase;

import android.os.AsyncTask;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import tw.com.alvovik.light.model.BltcAppScene;
import tw.com.alvovik.light.model.BltcLight;
import tw.com.alvovik.light.model.BltcLights;
import tw.com.alvovik.light.model.BltcScene;
import tw.com.alvovik.light.model.BltcScheduleSet;
import tw.com.alvovik.light.util.BltcUtil;

public class LightHelper {


    /**
     * Every DAO call and every child helper in this class goes through this one database.
     */
    private BtLightDatabase btLightDatabase;

    /**
     * Taken from the runtime class, so a subclass logs under its own name.
     */
    private String TAG = getClass().getSimpleName();

    /**
     * Called once the light and its child collections have been written. Which thread calls it
     * depends on the method; see `addLight`.
     */
    public interface SaveLightsCompleteCallback{
        void onComplete();
    }

    /**
     * Receives the rebuilt lights; the list is empty when the table has no rows.
     */
    public interface LoadLightsCompleteCallback{
        void onComplete(List<BltcLight> bltcLights);
    }

    public LightHelper(BtLightDatabase btLightDatabase){
        this.btLightDatabase = btLightDatabase;
    }

    /**
     * The lookup runs on the caller's thread. When no row exists, the insert, the child updates
     * and the callback all run on the caller's thread too.
     */
    public void addLight(BltcLight bltcLight, SaveLightsCompleteCallback completeCallback){
        LightTable lightTable = btLightDatabase.lightDao().getLightTable(bltcLight.meshAddress);

        if(lightTable == null) {
           LightTable newLightTable = new LightTable(bltcLight);
           btLightDatabase.lightDao().insert(newLightTable);
           ScheduleSetHelper scheduleSetHelper = new ScheduleSetHelper(btLightDatabase);
           scheduleSetHelper.updateScheduleSetTables(bltcLight.meshAddress, bltcLight.scheduleSets);
            AppSceneHelper appSceneHelper = new AppSceneHelper(btLightDatabase);
            appSceneHelper.updateAppScenTables(bltcLight.meshAddress, bltcLight.appScenes);
            SceneHelper sceneHelper = new SceneHelper(btLightDatabase);
            sceneHelper.updateSceneTables(bltcLight.meshAddress,bltcLight.scenes);
            if(completeCallback != null)
                completeCallback.onComplete();
        }else{
            // A MAC mismatch is only logged; the stored row is still overwritten with this light's
            // data.
            if(!BltcUtil.isMacMatch(lightTable.macAddress, bltcLight.macAddress)){
                Log.w(TAG,"Mac address not match, maybe mesh adddress duplicated");
            }
            lightTable.updateTable(bltcLight);
            // For an existing light, the work moves to `updateLight`, so the callback then runs on
            // the background thread instead.
            updateLight(bltcLight, completeCallback);
        }

    }

    /**
     *  the bltcLight which meshAddress is the same need update the details data
     * @param bltcLight
     * @param completeCallback
     */
    public void updateLight(final BltcLight bltcLight, final SaveLightsCompleteCallback completeCallback){

        // The row is read again inside the task, so the upsert acts on the database state at run
        // time, not at call time.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                LightTable lightTable = btLightDatabase.lightDao().getLightTable(bltcLight.meshAddress);

                // On the update path the `uid` comes from the stored row, which is what lets the
                // `uid`-keyed UPDATE find it. On the insert path `uid` stays 0 and is stored as
                // NULL.
                if(lightTable != null){
                    lightTable.updateTable(bltcLight);
                    btLightDatabase.lightDao().update(lightTable);
                }else{
                    LightTable newLightTable = new LightTable(bltcLight);
                    btLightDatabase.lightDao().insert(newLightTable);
                }

                // Child collections are passed to their helpers keyed by `meshAddress`. This
                // happens whether the light row was updated or inserted.
                ScheduleSetHelper scheduleSetHelper = new ScheduleSetHelper(btLightDatabase);
                scheduleSetHelper.updateScheduleSetTables(bltcLight.meshAddress,bltcLight.scheduleSets);
                AppSceneHelper appSceneHelper = new AppSceneHelper(btLightDatabase);
                appSceneHelper.updateAppScenTables(bltcLight.meshAddress,bltcLight.appScenes);
                SceneHelper sceneHelper = new SceneHelper(btLightDatabase);
                sceneHelper.updateSceneTables(bltcLight.meshAddress,bltcLight.scenes);


                if(completeCallback != null)
                    completeCallback.onComplete();

            }
        });
    }


    public void saveLights(final List<BltcLight> lights, final SaveLightsCompleteCallback completeCallback){

        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {

                // Each light is upserted in its own statements, not one transaction. If one light
                // throws, earlier lights stay saved and the callback is not reached.
                for(BltcLight bltcLight: lights) {
                    LightTable lightTable = btLightDatabase.lightDao().getLightTable(bltcLight.meshAddress);
                    if (lightTable != null) {
                        lightTable.updateTable(bltcLight);
                        btLightDatabase.lightDao().update(lightTable);
                    } else {
                        LightTable newLightTable = new LightTable(bltcLight);
                        btLightDatabase.lightDao().insert(newLightTable);
                    }

                    ScheduleSetHelper scheduleSetHelper = new ScheduleSetHelper(btLightDatabase);
                    scheduleSetHelper.updateScheduleSetTables(bltcLight.meshAddress, bltcLight.scheduleSets);
                    AppSceneHelper appSceneHelper = new AppSceneHelper(btLightDatabase);
                    appSceneHelper.updateAppScenTables(bltcLight.meshAddress, bltcLight.appScenes);
                    SceneHelper sceneHelper = new SceneHelper(btLightDatabase);
                    sceneHelper.updateSceneTables(bltcLight.meshAddress, bltcLight.scenes);

                }

                // Runs once after the whole list; for an empty list it fires immediately on the
                // background thread.
                if(completeCallback != null)
                    completeCallback.onComplete();

            }
        });
    }

    public void loadLights(final LoadLightsCompleteCallback completeCallback){

        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {

                List<LightTable> lightTables = btLightDatabase.lightDao().getAll();

                List<BltcLight> results = new ArrayList<>();

                for(LightTable lightTable : lightTables){
                    // Only the light's own columns come from the row; each child list below is
                    // queried by this light's `meshAddress` and replaces the field.
                    BltcLight bltcLight = new BltcLight(lightTable);

                    List<ScheduleSetTable> scheduleSetTables = btLightDatabase.scheduleSetDao().getByOwner(bltcLight.meshAddress);
                    ArrayList<BltcScheduleSet> scheduleSets = new ArrayList<>();
                    for(ScheduleSetTable scheduleSetTable : scheduleSetTables){
                        scheduleSets.add(new BltcScheduleSet(scheduleSetTable));
                    }
                    bltcLight.scheduleSets = scheduleSets;


                    List<AppSceneTable> appSceneTables = btLightDatabase.appSceneDao().getByOwner(bltcLight.meshAddress);
                    ArrayList<BltcAppScene> appScenes = new ArrayList<>();
                    for(AppSceneTable appSceneTable : appSceneTables){
                        appScenes.add(new BltcAppScene(appSceneTable.name, appSceneTable.id));
                    }
                    bltcLight.appScenes = appScenes;

                    List<SceneTable> sceneTables = btLightDatabase.sceneDao().getByOwner(bltcLight.meshAddress);
                    ArrayList<BltcScene> scenes = new ArrayList<>();
                    for(SceneTable sceneTable: sceneTables){
                        scenes.add(new BltcScene(sceneTable));
                    }
                    bltcLight.scenes = scenes;

                    List<GroupMemberTable> list = btLightDatabase.groupMemberDao().getMembersByMemberAddress(bltcLight.meshAddress);
                    // Cleared first so group addresses hold only those read from
                    // `GroupMemberTable` rows. Each `getGroupAddr` is added in row order.
                    bltcLight.groupTable.clear();
                    for(int i=0;i<list.size();i++) {
                        bltcLight.groupTable.add(list.get(i).getGroupAddr());
                    }

                    results.add(bltcLight);

                }
                if(completeCallback != null)
                    completeCallback.onComplete(results);
            }
        });
    }

    /**
     * Returns true only when the count equals the singleton's and every light passes
     * `checkLoadLight`. Two empty collections give true.
     */
    public boolean chcekLoadLights(List<BltcLight> lights){
        BltcLights bltcLights = BltcLights.getInstance();
        if(lights.size() != bltcLights.size()){
            Log.d(TAG,"Load lights size=" + lights.size() + ", BltcLights.size="+bltcLights.size()+", not correct");
            return false;
        }

        // Stops at the first light that fails, so later lights are not checked or logged.
        for(BltcLight light : lights){
            if(!checkLoadLight(light))
                return false;
        }
        return true;
    }

    public boolean checkLoadLight(final BltcLight loadLight){

        boolean correct = true;
        // The reference light is looked up in the singleton by `meshAddress`; with no match the
        // check fails at once.
        BltcLight source = BltcLights.getInstance().getByMeshAddress(loadLight.meshAddress);
        if(source == null){
            Log.d(TAG,"can't get source light");
            return false;
        }

        if(loadLight.type != source.type)
            correct = false;
        if(!loadLight.name.equals(source.name))
            correct = false;
        // A source without a MAC accepts a loaded MAC that is null or empty. A source with a MAC
        // needs a non-null loaded MAC that `isMacMatch` accepts. For example, source null and
        // loaded "" passes, but source set and loaded null fails.
        if(source.macAddress == null){
            if(loadLight.macAddress != null && loadLight.macAddress.length() > 0){
                correct = false;
            }
        }else{
            if(loadLight.macAddress != null){
                if(!BltcUtil.isMacMatch(loadLight.macAddress, source.macAddress)){
                    correct = false;
                }
            }else
                correct = false;
        }

        // Child collections are compared only after type, name and MAC agree.
        if(!correct){
            Log.d(TAG, "Load light not correct");
            return correct;
        }

        // Schedule sets, then app scenes, then scenes, each compared by its own helper; the first
        // mismatch returns false.
        ScheduleSetHelper scheduleSetHelper = new ScheduleSetHelper(btLightDatabase);
        correct= scheduleSetHelper.checkLoadCorrect(loadLight.scheduleSets, source.scheduleSets);
        if(!correct) {
            Log.d(TAG, "load scheduleset not correct");
            return correct;
        }
        AppSceneHelper appSceneHelper = new AppSceneHelper(btLightDatabase);
        correct= appSceneHelper.checkLoadCorrect(loadLight.appScenes, source.appScenes);
        if(!correct) {
            Log.d(TAG, "load appScene not correct");
            return correct;
        }
        SceneHelper sceneHelper = new SceneHelper(btLightDatabase);
        correct= sceneHelper.checkLoadCorrect(loadLight.scenes, source.scenes);
        if(!correct){
            Log.d(TAG,"load scene not correct");
            return false;
        }

        return correct;
    }

    public void removeLight(final BltcLight light){
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                //remove all light related tables
                btLightDatabase.groupMemberDao().deleteByMemberAddress(light.meshAddress);
                // Rows keyed by this address go first, then any timers targeting it, then the
                // light row. Each delete commits separately, so a failure partway leaves earlier
                // deletions in place.
                btLightDatabase.appSceneDao().deleteByOwner(light.meshAddress);
                btLightDatabase.sceneDao().deleteByOwner(light.meshAddress);
                btLightDatabase.scheduleSetDao().deleteByOwner(light.meshAddress);
                btLightDatabase.timerDao().deleteByTarget(light.meshAddress);
                //remove self
                LightTable lightTable = btLightDatabase.lightDao().getLightTable(light.meshAddress);
                // The light row is fetched first because `delete` matches on `uid`, which the
                // `BltcLight` doesn't carry. If no row exists, only the related rows are removed.
                if(lightTable != null) {
                    btLightDatabase.lightDao().delete(lightTable);
                }
            }
        });
    }
}
