/*
 * Persists the app's lighting data through one shared BtLightDatabase and derives mesh settings
 * from a password. init stores the Context and getInstance lazily builds the singleton that holds
 * the database, so init must run first or getInstance returns null. Each public save, load or
 * remove method wraps a helper call (GroupHelper, LightHelper, TimerHelper and others) in
 * AsyncTask.execute, so work runs off the calling thread and results come back only through the
 * callbacks. Several methods first copy the BltcGroups, BltcLights or BltcTimers singletons into
 * plain lists. The test methods chain a save, a reload and a helper check for each kind of data.
 */
package tw.com.alvovik.light.DataBase;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import tw.com.alvovik.light.TelinkLightApplication;
import tw.com.alvovik.light.model.BltcAppScene;
import tw.com.alvovik.light.model.BltcGroup;
import tw.com.alvovik.light.model.BltcGroups;
import tw.com.alvovik.light.model.BltcLight;
import tw.com.alvovik.light.model.BltcLights;
import tw.com.alvovik.light.model.BltcScheduleSet;
import tw.com.alvovik.light.model.BltcTimers;
import tw.com.alvovik.light.model.Mesh;
import tw.com.alvovik.light.util.BltcDebug;

/**
 * Control Database access
 */
public class DatabaseController {
    private final String TAG = getClass().getSimpleName();

    /**
     * Factory mesh credentials; createMeshByPassword copies both into every Mesh it builds, next
     * to the derived name and the user password.
     */
    public static final String FACTORY_MESH_NAME = "Smart_mesh";
    public static final String FACTORY_MESH_PASSWORD = "8888";


    /**
     * singleton class implementation
     */
    @SuppressLint("StaticFieldLeak")
    private static DatabaseController INSTANCE;
    /**
     * Static Context shared by init and getInstance; getInstance refuses to build the singleton
     * while this is still null.
     */
    @SuppressLint("StaticFieldLeak")
    private static Context mContext;
    /**
     * Stays null until getInstance fills it; isDataBaseReady reports exactly whether it is set,
     * and every background task dereferences it.
     */
    private BtLightDatabase btLightDatabase;


    /**
     * Must be called before any getInstance call; a later init replaces the stored Context, but an
     * instance that already exists keeps its database.
     */
    public static DatabaseController init(Context context) {
        mContext = context;
        return getInstance();
    }

    /**
     * Returns null and logs a warning when init has not run. Otherwise it uses double-checked
     * locking so only one instance is built under the class lock. Building the instance also runs
     * the field initializers, including new Handler(), so the first successful call must come from
     * a thread that has a Looper.
     */
    public static DatabaseController getInstance() {

        if( mContext == null ){
            Log.w("DatabaseController", "Call getInstance before init()");
            return null;
        }
        //Check if the object was already created.
        if (null == INSTANCE) {
            //Synchronize access to controller.
            synchronized (DatabaseController.class) {
                //Check again if the object was created.
                if (null == INSTANCE) {
                    //Create new Instance of the class and put in the field variable.
                    INSTANCE = new DatabaseController();
                    // The database is taken from BtLightDatabase.getInstance with the stored
                    // Context and kept for the life of this singleton.
                    INSTANCE.btLightDatabase = BtLightDatabase.getInstance(mContext);
                    INSTANCE.mContext = mContext;
                }
            }
        }
        return INSTANCE;
    }

    /**
     * save entire groups to Database
     * @param groups
     * @param completeCallback
     */
    public void saveGroups(final List<BltcGroup> groups, final GroupHelper.GroupOperationCompleteCallback completeCallback ){
        // AsyncTask.execute(Runnable) queues on AsyncTask's default serial executor, so tasks from
        // this class run one after another in the order they were queued, not in parallel.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                GroupHelper groupHelper = new GroupHelper( btLightDatabase );
                groupHelper.updateGroups(groups, completeCallback);
            }
        });
    }

    /**
     * save a group to Database
     * @param group
     * @param completeCallback
     */
    public void saveGroup(final BltcGroup group, final GroupHelper.GroupOperationCompleteCallback completeCallback ){
        // This runs a task that calls saveGroups, which queues a second task, and
        // GroupHelper.updateGroups queues a third, so the single group is written only after every
        // task already queued; the callback fires from the last one.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                List<BltcGroup> groups = new ArrayList<>();
                groups.add(group);
                saveGroups(groups, completeCallback);
            }
        });
    }

    /**
     * save BltcGroups singleton to Database
     * @param completeCallback
     */
    public void saveBltcGroups( final GroupHelper.GroupOperationCompleteCallback completeCallback ){
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                // Copies the singleton's groups by index into a new list inside the task, so the
                // saved list reflects BltcGroups at the moment this task runs, not at the moment
                // it was queued.
                BltcGroups bltcGroups = BltcGroups.getInstance();
                List<BltcGroup> bltcGroupsList = new ArrayList<>();
                for( int i = 0; i < bltcGroups.size(); i++ ){
                    bltcGroupsList.add(bltcGroups.get(i));
                }
                GroupHelper groupHelper = new GroupHelper( btLightDatabase );
                groupHelper.updateGroups(bltcGroupsList, completeCallback);
            }
        });
    }

    /**
     * save ScheduleSet to Database
     * @param objAddr
     * @param scheduleSet
     */
    public void saveScheduleset(final int objAddr, final BltcScheduleSet scheduleSet){
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                ScheduleSetHelper scheduleSetHelper = new ScheduleSetHelper( btLightDatabase );
                // Wraps the one schedule set in a list because updateScheduleSetTables takes a
                // list for the owner address objAddr.
                List<BltcScheduleSet> scheduleSets = new ArrayList<>();
                scheduleSets.add(scheduleSet);
                scheduleSetHelper.updateScheduleSetTables(objAddr, scheduleSets);
            }
        });
    }

    /**
     * save object member to Database
     * @param objAddr
     * @param memberAddr
     */
    public void saveMember(int objAddr, int memberAddr){
        // The parameters are copied into final locals so the anonymous Runnable can capture them.
        final int groupAddr = objAddr;
        final int memberAddress = memberAddr;
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                GroupMemberHelper memberHelper = new GroupMemberHelper(btLightDatabase);
                List<Integer> memberAddresses = new ArrayList<>();
                memberAddresses.add(memberAddress);
                memberHelper.updateMemberTables(groupAddr, memberAddresses);
            }
        });
    }


    /**
     * 將一個群組從database中刪除( and tables relate to this group )
     * @param oldGroup
     */
    public void removeGroup(final BltcGroup oldGroup ){
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                GroupHelper groupHelper = new GroupHelper(btLightDatabase);
                groupHelper.removeGroup(oldGroup);
                // Runs in the same task right after groupHelper.removeGroup returns; it only logs
                // table sizes when BltcGroups is empty.
                testAfterRemoveAllGroup();
            }
        });
    }

    /**
     * 將一個成員從Group中刪除
     * @param objAddr
     * @param memberAddr
     */
    public void removeMember( final int objAddr, final int memberAddr ){
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                // The group is looked up in the in-memory BltcGroups singleton by objAddr, so it
                // must still be there when this task runs.
                BltcGroup oldGroup = BltcGroups.getInstance().getByMeshAddress(objAddr);
                // remove member's scene
                SceneHelper sceneHelper = new SceneHelper(btLightDatabase);
                // Deletion order is member scenes, then the member's timer schedule-set links,
                // then the member row in the group-member table.
                sceneHelper.deleteMemberScene(oldGroup, memberAddr);
                // remove all timer/scheduleSet junction related to member
                TimerHelper timerHelper = new TimerHelper(btLightDatabase);
                timerHelper.removeMemberScheduleSet(oldGroup, memberAddr);

                // remove member table
                GroupMemberHelper groupMemberHelper = new GroupMemberHelper(btLightDatabase);
                groupMemberHelper.removeMemberTable(objAddr, memberAddr);
            }
        });
    }
    /**
     * The loaded list reaches completeCallback from GroupHelper's own background task, not on the
     * caller's thread.
     */
    public void loadGroups( final GroupHelper.LoadGroupsCompleteCallback completeCallback){
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                GroupHelper groupHelper = new GroupHelper(btLightDatabase );
                groupHelper.loadGroups( completeCallback );
            }
        });
    }

    /**
     * check database is created
     * @return
     */
    public boolean isDataBaseReady(){
        // True once getInstance has attached the database; runnableWaitDbReady polls this before
        // starting the tests.
        return ( btLightDatabase != null );
    }

    /**
     * Save mesh setting
     * @param mesh
     * @param completeCallback
     */
    public void saveMesh(final Mesh mesh, final MeshHelper.SaveMeshCompleteCallback completeCallback ){
        // MeshHelper does the write and calls completeCallback; this method only moves the call
        // onto the task queue.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                MeshHelper meshHelper= new MeshHelper(btLightDatabase);
                meshHelper.saveMesh(mesh, completeCallback);
            }
        });
    }

    /**
     * load mesh setting to app
     * @param completeCallback
     */
    public void loadMesh( final MeshHelper.LoadMeshCompleteCallback completeCallback ){
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                MeshHelper meshHelper= new MeshHelper(btLightDatabase);
                meshHelper.loadMesh( completeCallback );
            }
        });
    }

    /**
     * add bltcLight to database( will update this light if it already exists )
     * @param bltcLight
     * @param completeCallback
     */
    public void addLight(final BltcLight bltcLight, final LightHelper.SaveLightsCompleteCallback completeCallback ){
        // LightHelper.addLight decides between insert and update; this wrapper only queues it with
        // the callback.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                LightHelper lightHelper = new LightHelper(btLightDatabase);
                lightHelper.addLight(bltcLight, completeCallback);
            }
        });
    }

    /**
     * update an light's information to database
     * @param bltcLight
     * @param completeCallback
     */
    public void updateLight(final BltcLight bltcLight, final LightHelper.SaveLightsCompleteCallback completeCallback ){
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                LightHelper lightHelper = new LightHelper(btLightDatabase);
                lightHelper.updateLight(bltcLight, completeCallback);
            }
        });
    }

    /**
     * Copies BltcLights into a list and asks LightHelper.chcekLoadLights to compare it with the
     * database, logging only when the check returns false.
     */
    private void checkLoadLights(LightHelper lightHelper){
        BltcLights bltcLights = BltcLights.getInstance();
        List<BltcLight> bltcLightsList = new ArrayList<>();
        for( int i = 0; i < bltcLights.size(); i++ ){
            bltcLightsList.add(bltcLights.get(i));
        }
        if( !lightHelper.chcekLoadLights( bltcLightsList ) ){
            Log.d(TAG, "add light, load check fail");
        }
    }

    /**
     * Remove bltcLight's information to database
     * @param bltcLight
     */
    public void removeLight(final BltcLight bltcLight){
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                LightHelper lightHelper = new LightHelper(btLightDatabase);
                lightHelper.removeLight(bltcLight);
            }
        });
    }

    /**
     * save a list of light to database ( replace table, if old one exists)
     * @param lightList
     * @param completeCallback
     */
    public void saveLights(final List<BltcLight> lightList, final LightHelper.SaveLightsCompleteCallback completeCallback ){
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                // A fresh LightHelper is built per call; helpers in this class carry only the
                // shared database reference between them.
                LightHelper lightHelper = new LightHelper(btLightDatabase);
                lightHelper.saveLights(lightList, completeCallback);
            }
        });
    }

    /**
     * save whole BltcLights singleton, to database( will replace last one)
     * @param completeCallback
     */
    public void saveBltcLights( final LightHelper.SaveLightsCompleteCallback completeCallback){
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                // Snapshot of the BltcLights singleton taken inside the task, then handed to
                // saveLights, which queues yet another task to do the write.
                BltcLights bltcLights = BltcLights.getInstance();
                List<BltcLight> bltcLightsList = new ArrayList<>();
                for( int i = 0; i < bltcLights.size(); i++ ){
                    bltcLightsList.add(bltcLights.get(i));
                }
                saveLights(bltcLightsList, completeCallback);
            }
        });
    }

    /**
     * read lights information from database
     * @param completeCallback
     */
    public void loadLights( final LightHelper.LoadLightsCompleteCallback completeCallback ){
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                LightHelper lightHelper = new LightHelper(btLightDatabase);
                lightHelper.loadLights(completeCallback);
            }
        });
    }

    /**
     * save whole BltcTimers singleton to database ( will replace last one)
     * @param completeCallback
     */
    public void saveBltcTimers( final TimerHelper.SaveTimerCompleteCallback completeCallback ){
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                // BltcTimers is read with size and getTimer(i); an empty singleton yields an empty
                // list, which is still passed to saveTimers.
                BltcTimers bltcTimers = BltcTimers.getInstance();
                List<BltcTimers.BltcTimer> bltcTimerList = new ArrayList<>();
                for( int i = 0; i < bltcTimers.size(); i++ ){
                    bltcTimerList.add(bltcTimers.getTimer(i));
                }
                TimerHelper timerHelper = new TimerHelper(btLightDatabase);
                timerHelper.saveTimers(bltcTimerList, completeCallback);
            }
        });
    }

    /**
     * save a timer to database ( will replace last one)
     * @param timer
     * @param completeCallback
     */
    public void saveTimer( final BltcTimers.BltcTimer timer, final TimerHelper.SaveTimerCompleteCallback completeCallback ){
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                TimerHelper timerHelper = new TimerHelper(btLightDatabase);
                // A one-element list lets the single timer reuse TimerHelper.saveTimers, the same
                // path used for the whole BltcTimers set.
                List<BltcTimers.BltcTimer> timerList = new ArrayList<>();
                timerList.add(timer);
                timerHelper.saveTimers(timerList, completeCallback);
            }
        });
    }

    /**
     * Load timers and related set from database
     * @param completeCallback
     */
    public void loadTimers( final TimerHelper.LoadTimerCompleteCallback completeCallback ){
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                // TimerHelper.loadTimers delivers the rebuilt timer list to completeCallback once
                // it has read the timer and schedule-set tables.
                TimerHelper timerHelper = new TimerHelper(btLightDatabase);
                timerHelper.loadTimers( completeCallback );
            }
        });
    }

    /**
     * Remove database' timer and it's related element
     * @param timer
     */
    public void removeTimerAndScheduleSet( final BltcTimers.BltcTimer timer ){
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                TimerHelper timerHelper = new TimerHelper(btLightDatabase);
                // TimerHelper removes the timer together with its schedule-set rows in one
                // background task.
                timerHelper.removeTimerAndScheduleSet(timer);
            }
        });
    }

    /**
     * insert a bltcAppScene to database
     * @param objMeshAddress
     * @param bltcAppScene
     */
    public void saveAppSceneAndScene(final int objMeshAddress, final BltcAppScene bltcAppScene ){
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                // The app scene and its scenes are stored under objMeshAddress, the mesh address
                // of the owning group.
                AppSceneHelper appSceneHelper = new AppSceneHelper(btLightDatabase);
                appSceneHelper.updateAppSceneAndScene(objMeshAddress, bltcAppScene);
            }
        });
    }

    /**
     *  remove appScene( and scenes bind in this appScene )
     * @param objMeshAddress
     * @param bltcAppScene
     */
    public void removeAppSceneAndScene(final int objMeshAddress, final BltcAppScene bltcAppScene ){
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                // Removes the app scene stored under objMeshAddress together with the scenes bound
                // to it.
                AppSceneHelper appSceneHelper = new AppSceneHelper(btLightDatabase);
                appSceneHelper.removeAppSceneAndScene(objMeshAddress, bltcAppScene);
            }
        });
    }

    /**
     * Reads every table once and discards the results, then logs one debug line; it exercises each
     * DAO's getAll query.
     */
    public void testGetAllTables(){
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                btLightDatabase.lightDao().getAll();
                btLightDatabase.groupTableDao().getAll();
                btLightDatabase.groupMemberDao().getAll();
                btLightDatabase.appSceneDao().getAll();
                btLightDatabase.sceneDao().getAll();
                btLightDatabase.timerDao().getAll();
                btLightDatabase.scheduleSetDao().getAll();
                BltcDebug.DbgLog(TAG,"get all tables");
            }
        });
    }

    /**
     * Created when the singleton is built, so it posts to the Looper of the thread that first
     * called getInstance successfully.
     */
    Handler handler = new Handler();
    /**
     * Polls every 100 ms: if the database is ready it starts runTest, otherwise it reposts itself,
     * so it keeps retrying until btLightDatabase is set.
     */
    private Runnable runnableWaitDbReady = new Runnable() {
        @Override
        public void run() {
            if( isDataBaseReady() ){
                runTest();
            } else {
                handler.postDelayed( runnableWaitDbReady, 100);
            }
        }
    };

    /**
     * test functions
     */
    public void test(){
        // Starts the readiness polling on the handler's thread rather than running the tests
        // directly.
        handler.post(runnableWaitDbReady);
    }

    /**
     * Each test queues its own save task, and its reload only starts from that save's callback, so
     * the five chains interleave on the serial task queue rather than finishing one by one.
     */
    private void runTest(){
        testSaveAndLoadMesh();
        testSaveAndLoadLights();
        testSaveAndLoadGroups();
        testSaveAndLoadTimers();
        testGetAllTables();
    }

    /**
     * Saves the application's current Mesh, reloads it in the save callback and lets
     * MeshHelper.checkLoadMesh compare the loaded copy.
     */
    private void testSaveAndLoadMesh(){
        Mesh saveMesh = TelinkLightApplication.getApp().getMesh();
        saveMesh( saveMesh, new MeshHelper.SaveMeshCompleteCallback() {      // test1.save mesh
            @Override
            public void onComplete() {
                loadMesh( new MeshHelper.LoadMeshCompleteCallback(){          // test1.load mesh
                    @Override
                    public void onComplete(Mesh loadMesh) {
                        MeshHelper meshHelper = new MeshHelper(btLightDatabase);
                        meshHelper.checkLoadMesh(loadMesh);                             // test1.check load mesh
                    }
                });
            }
        });
    }

    /**
     * test1.add light to database, then read back to check if it's the same.
     */
    private void testSaveAndLoadLights(){
        // The source list is copied on the calling thread here, unlike saveBltcLights, which
        // copies inside the task.
        final BltcLights bltcLights = BltcLights.getInstance();
        List<BltcLight> bltcLightsList = new ArrayList<>();
        for( int i = 0; i < bltcLights.size(); i++ ){
            bltcLightsList.add(bltcLights.get(i));
        }
        saveLights( bltcLightsList, new LightHelper.SaveLightsCompleteCallback() {      // test1.save lights to database
            @Override
            public void onComplete() {
                loadLights(new LightHelper.LoadLightsCompleteCallback(){
                    @Override
                    public void onComplete(List<BltcLight> bltcLightList) {
                        LightHelper lightHelper = new LightHelper(btLightDatabase);
                        lightHelper.chcekLoadLights(bltcLightList );        // test1.read lights from database
                    }
                });
            }
        });
    }

    /**
     * test1.add group to database, then read back to check if it's the same.
     */
    private void testSaveAndLoadGroups(){
        // test1.add group to database
        BltcGroups bltcGroups = BltcGroups.getInstance();
        List<BltcGroup> bltcGroupList = new ArrayList<>();
        for( int i = 0; i < bltcGroups.size(); i++ ){
            bltcGroupList.add(bltcGroups.get(i));
        }
        // The reload starts only from the save callback, so loadGroups reads the tables after
        // updateGroups has finished its loop.
        saveGroups( bltcGroupList, new GroupHelper.GroupOperationCompleteCallback() {       // test1.save BltcGroups to database
            @Override
            public void onComplete() {
                loadGroups( new GroupHelper.LoadGroupsCompleteCallback() {                  // test1.load BltcGroups from database
                    @Override
                    public void onComplete(List<BltcGroup> bltcGroups) {
                        GroupHelper groupHelper = new GroupHelper(btLightDatabase);
                        groupHelper.checkLoadGroups(bltcGroups);                            // test1.check load group is the same as before
                    }
                });
            }
        });
    }

    /**
     *  test1.save timers to database, then read back to check if it's the same.
     */
    private void testSaveAndLoadTimers(){       // test1.save BltcTimers to database
        // Saves the whole BltcTimers singleton, then in the callback loads it back and checks it
        // with TimerHelper.checkLoadTimers.
        saveBltcTimers( new TimerHelper.SaveTimerCompleteCallback() {
            @Override
            public void onComplete() {
                loadTimers( new TimerHelper.LoadTimerCompleteCallback() {      // test1.load BltcTimers from database
                    @Override
                    public void onComplete(List<BltcTimers.BltcTimer> bltcTimers) {
                        TimerHelper timerHelper = new TimerHelper(btLightDatabase);
                        timerHelper.checkLoadTimers(bltcTimers);                // test1.check load set is the same as before
                    }
                });
            }
        });
    }

    /**
     *  check after delete all groups
     */
    private void testAfterRemoveAllGroup(){
        // check after delete all groups
        if( BltcGroups.getInstance().size() == 0 ){
            // These three queries run on the background thread of removeGroup's task; the logged
            // counts are the remaining schedule-set, scene and group-member rows.
            List<ScheduleSetTable> scheduleSetTables = btLightDatabase.scheduleSetDao().getAll();
            List<SceneTable> sceneTables = btLightDatabase.sceneDao().getAll();
            List<GroupMemberTable> groupMemberTables = btLightDatabase.groupMemberDao().getAll();
            Log.d(TAG,"size,scheduleSet=" + scheduleSetTables.size() + ",scene=" + sceneTables.size()  + ",memberTables=" + groupMemberTables.size());
        }
    }

    /**
     * remove all bltc device datas from database
     */
    public void removeAllDevices(){
        // Clears the device tables (lights, groups, members, app scenes, scenes, timers, schedule
        // sets) but keeps the mesh table.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                btLightDatabase.lightDao().removeAll();
                btLightDatabase.groupTableDao().removeAll();
                btLightDatabase.groupMemberDao().removeAll();
                btLightDatabase.appSceneDao().removeAll();
                btLightDatabase.sceneDao().removeAll();
                btLightDatabase.timerDao().removeAll();
                btLightDatabase.scheduleSetDao().removeAll();
            }
        });
    }

    /**
     * cleard all datas, restore to default status;
     */
    public void cleardDb(){
        // Same table list as removeAllDevices plus the mesh table, so the saved mesh settings are
        // cleared as well.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                btLightDatabase.meshDao().removeAll();
                btLightDatabase.lightDao().removeAll();
                btLightDatabase.groupTableDao().removeAll();
                btLightDatabase.groupMemberDao().removeAll();
                btLightDatabase.appSceneDao().removeAll();
                btLightDatabase.sceneDao().removeAll();
                btLightDatabase.timerDao().removeAll();
                btLightDatabase.scheduleSetDao().removeAll();
            }
        });
    }

    /**
     * Linear scan returning the first index whose byte equals val, or -1 for a null array or no
     * match; for bytes of "0a1" and '1' it returns 2.
     */
    public static int indexOf( byte[] bytes, byte val ){
        if( bytes == null )
            return -1;
        for (int i = 0; i < bytes.length; i++) {
            if (val == bytes[i]) {
                return i;
            }
        }
        return -1;
    }

    /**
     * 根據mesh密碼，有唯一性產生對應名稱。
     * @param password
     * @return
     */
    private String generateName( String password ){
        // Fixed key whose bytes at indexes 0 to 8 feed the name mix; its 9 bytes cover every index
        // used below.
        final String keyString = "BnCENc0De";
        // Alphabet of 62 characters: digits at 0–9, a–z at 10–35, A–Z at 36–61. Each name byte is
        // picked from it by index.
        final String randomString = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
        byte[] randomBytes = randomString.getBytes();
        byte[] keyBytes = keyString.getBytes();
        byte[] passBytes = password.getBytes();
        // Any password that is not exactly 4 chars returns null, which createMeshByPassword passes
        // on; password must also be non-null, since getBytes runs before this check.
        if( password.length() != 4 )
            return null;

        // each name character mixes fixed password and key characters
        byte[] uiBytes = new byte[4];
        // Each output byte sums four alphabet positions (two or three password bytes and key
        // bytes), takes the absolute value and reduces it modulo 62. For positions
        // 10+20+30+40=100, 100 % 62 = 38, giving 'C'. A byte missing from the alphabet adds -1,
        // and Math.abs keeps the index non-negative.
        uiBytes[0] = randomBytes[Math.abs(
                indexOf(randomBytes, passBytes[0]) +
                indexOf(randomBytes, passBytes[1]) +
                indexOf(randomBytes, keyBytes[1]) +
                indexOf(randomBytes, keyBytes[6])
        ) % randomBytes.length];
        uiBytes[1] = randomBytes[Math.abs(
                indexOf(randomBytes, passBytes[1]) +
                indexOf(randomBytes, passBytes[2]) +
                indexOf(randomBytes, keyBytes[3]) +
                indexOf(randomBytes, keyBytes[8])
        ) % randomBytes.length];
        uiBytes[2] = randomBytes[Math.abs(
                indexOf(randomBytes, passBytes[2]) +
                indexOf(randomBytes, keyBytes[0]) +
                indexOf(randomBytes, keyBytes[2]) +
                indexOf(randomBytes, keyBytes[5])
        ) % randomBytes.length];
        uiBytes[3] = randomBytes[Math.abs(
                indexOf(randomBytes, passBytes[3]) +
                indexOf(randomBytes, passBytes[2]) +
                indexOf(randomBytes, keyBytes[7]) +
                indexOf(randomBytes, keyBytes[4])
        ) % randomBytes.length];

        // All four bytes come from the ASCII alphabet, so the result is a 4-character name and the
        // same password always yields the same name.
        String nameString = new String( uiBytes );
        return nameString;
    }

    /**
     * Returns null when generateName rejects the password, so callers must null-check before using
     * the mesh.
     */
    public Mesh createMeshByPassword( String password ) {
        String nameString = generateName(password);
        if( nameString == null )
            return null;
        Mesh mesh = new Mesh();
        // Mesh name is the "Smart_" prefix plus the 4 derived characters, 10 characters in all.
        mesh.name = "Smart_" + nameString;
        mesh.password = password;
        mesh.factoryName = FACTORY_MESH_NAME;
        mesh.factoryPassword = FACTORY_MESH_PASSWORD;
        return mesh;
    }
}
