/*
 * Moves BltcGroup data between memory and the database tables for groups, members, schedule sets,
 * app scenes and scenes. updateGroups and loadGroups queue AsyncTask work and report through the
 * two callback interfaces on that background thread. checkLoadGroups and checkLoadGroup compare a
 * reloaded list against the BltcGroups singleton field by field using the other helpers.
 * removeGroup deletes a group's dependent rows before its member and group rows. Every helper it
 * builds shares the one BtLightDatabase passed to the constructor.
 */
package tw.com.alvovik.light.DataBase;

import android.os.AsyncTask;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import tw.com.alvovik.light.model.BltcAppScene;
import tw.com.alvovik.light.model.BltcGroup;
import tw.com.alvovik.light.model.BltcGroups;
import tw.com.alvovik.light.model.BltcScene;
import tw.com.alvovik.light.model.BltcSceneController;
import tw.com.alvovik.light.model.BltcScheduleSet;

/**
 * Save BltcGroup information to database / load database to BltcGroup information
 */
public class GroupHelper {
    private String TAG = getClass().getSimpleName();

    private BtLightDatabase btLightDatabase;

    /**
     * Holds only the database reference; all group state lives in the tables or in the BltcGroup
     * objects passed in.
     */
    public GroupHelper(BtLightDatabase btLightDatabase) {
        this.btLightDatabase = btLightDatabase;
    }

    public interface GroupOperationCompleteCallback{
        void onComplete();
    }

    public interface LoadGroupsCompleteCallback{
        void onComplete(List<BltcGroup> bltcGroups);
    }


    /**
     * check dabase table, and replace it if table already has one(has same group address)
     * @param groups
     * @param completeCallback
     */
    public void updateGroups( final List<BltcGroup> groups, final GroupOperationCompleteCallback completeCallback ){
        // Queued on AsyncTask's serial executor, so callers that already run in a task still wait
        // for the tasks ahead of this one.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                for( BltcGroup bltcGroup : groups ){                // 更新數值
                    // update or insert GroupTable
                    GroupTable oldGroupTable = btLightDatabase.groupTableDao().getGroupTable(bltcGroup.meshAddress);
                    if( oldGroupTable != null ){
                        oldGroupTable.updateTable( bltcGroup );
                        btLightDatabase.groupTableDao().update(oldGroupTable);
                    } else {
                        GroupTable newGroupTable = new GroupTable( bltcGroup );
                        btLightDatabase.groupTableDao().insert(newGroupTable);
                    }
                    GroupMemberHelper groupMemberHelper = new GroupMemberHelper(btLightDatabase);
                    // Member rows, schedule sets and app scenes are all keyed by the group's mesh
                    // address as owner.
                    groupMemberHelper.updateMemberTables(bltcGroup.meshAddress, bltcGroup.getMembersAddresses());

                    ScheduleSetHelper scheduleSetHelper = new ScheduleSetHelper(btLightDatabase);
                    scheduleSetHelper.updateScheduleSetTables(bltcGroup.meshAddress, bltcGroup.scheduleSets);

                    AppSceneHelper appSceneHelper = new AppSceneHelper(btLightDatabase);
                    appSceneHelper.updateAppScenTables(bltcGroup.meshAddress, bltcGroup.appScenes);

                    SceneHelper sceneHelper = new SceneHelper(btLightDatabase);
                    // For each member, one scene per app scene is built with
                    // BltcSceneController.getScene, so a group with 3 members and 2 app scenes
                    // produces 3 lists of 2 scenes.
                    for( int memberAddress : bltcGroup.getMembersAddresses() ){
                        List<BltcScene> sceneList = new ArrayList<>();
                        for( BltcAppScene bltcAppScene : bltcGroup.appScenes ){
                            BltcScene scene = BltcSceneController.getScene(memberAddress,bltcAppScene);
                            sceneList.add(scene);
                        }
                        sceneHelper.updateSceneTables( memberAddress, sceneList );
                    }

                }

                // The callback may be null; when set it fires once after every group in the list
                // is written, on this background thread.
                if( completeCallback != null ){
                    completeCallback.onComplete();
                }
            }
        });
    }

    public void loadGroups( final LoadGroupsCompleteCallback completeCallback ){
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                // Rebuilds each group only from name, address, members, schedule sets and app
                // scenes (name and id); other BltcGroup fields keep their constructor defaults.
                List<BltcGroup> bltcGroups = new ArrayList<>();
                List<GroupTable> groupTableList = btLightDatabase.groupTableDao().getAll();
                for( GroupTable groupTable : groupTableList ){
                    BltcGroup bltcGroup = new BltcGroup();
                    // group defaultSetting
                    bltcGroup.meshAddress = groupTable.groupAddr;
                    bltcGroup.name = groupTable.name;
                    // member table
                    List<GroupMemberTable> groupMemberTables = btLightDatabase.groupMemberDao().getMembersOfGroup(bltcGroup.meshAddress);
                    ArrayList<Integer> memberList = new ArrayList<>();
                    for( GroupMemberTable memberTable : groupMemberTables ){
                        memberList.add(memberTable.getMemberAddr());
                    }
                    bltcGroup.setMembersAddresses( memberList );
                    // scheduleset table
                    List<ScheduleSetTable> scheduleSetTableList = btLightDatabase.scheduleSetDao().getByOwner(bltcGroup.meshAddress);
                    ArrayList<BltcScheduleSet> bltcScheduleSetList = new ArrayList<>();
                    for( ScheduleSetTable scheduleSetTable : scheduleSetTableList ){
                        BltcScheduleSet bltcScheduleSet = new BltcScheduleSet(scheduleSetTable);
                        bltcScheduleSetList.add(bltcScheduleSet);
                    }
                    bltcGroup.scheduleSets = bltcScheduleSetList;
                    // appScene table
                    List<AppSceneTable> appSceneTables = btLightDatabase.appSceneDao().getByOwner(bltcGroup.meshAddress);
                    ArrayList<BltcAppScene> bltcAppSceneList = new ArrayList<>();
                    for( AppSceneTable appSceneTable : appSceneTables ){
                        BltcAppScene bltcAppScene = new BltcAppScene(appSceneTable.name, appSceneTable.id);
                        bltcAppSceneList.add(bltcAppScene);
                    }
                    bltcGroup.appScenes = bltcAppSceneList;

                    bltcGroups.add(bltcGroup);
                }
                // A null callback means the loaded list is built and then dropped.
                if( completeCallback != null ){
                    completeCallback.onComplete(bltcGroups);
                }
            }
        });
    }

    public boolean checkLoadGroups( List<BltcGroup> loadGroups ){
        BltcGroups bltcGroups = BltcGroups.getInstance();
        // A size mismatch fails fast; otherwise each loaded group is matched to the singleton's
        // group with the same mesh address, and the first failing group ends the check.
        if( loadGroups.size() != bltcGroups.size() ){
            Log.d(TAG,"Load groups size not correct");
            return false;
        }
        for( BltcGroup loadGroup : loadGroups ){
            BltcGroup sourceGroup = bltcGroups.getByMeshAddress(loadGroup.meshAddress );
            if( !checkLoadGroup( loadGroup, sourceGroup )){
                Log.d(TAG,"Load group not correct");
                return false;
            }
        }
        return true;
    }

    /**
     * matching group data with databse, data must be sync
     * @param loadGroup
     * @param sourceGroup
     * @return
     */
    public boolean checkLoadGroup( BltcGroup loadGroup, BltcGroup sourceGroup ){
        // A loaded group with no matching source group fails, which covers groups present in the
        // database but missing from memory.
        if( sourceGroup == null ){
            Log.d(TAG,"can't get source group");
            return false;
        }
        if( !loadGroup.name.equals(sourceGroup.name )){
            Log.d(TAG,"load group not correct");
            return false;
        }
        GroupMemberHelper groupMemberHelper = new GroupMemberHelper(btLightDatabase);
        // Members, schedule sets and app scenes are compared in that order by each helper's
        // checkLoadCorrect, and the first mismatch returns false after logging.
        if( !groupMemberHelper.checkLoadCorrect(loadGroup.getMembersAddresses(), sourceGroup.getMembersAddresses())){
            Log.d(TAG,"load group member addresses not correct");
            return false;
        }
        ScheduleSetHelper scheduleSetHelper = new ScheduleSetHelper(btLightDatabase);
        if( !scheduleSetHelper.checkLoadCorrect(loadGroup.scheduleSets, sourceGroup.scheduleSets)){
            Log.d(TAG,"load scheduleset not correct");
            return false;
        }

        AppSceneHelper appSceneHelper = new AppSceneHelper(btLightDatabase);
        if( !appSceneHelper.checkLoadCorrect(loadGroup.appScenes, sourceGroup.appScenes)){
            Log.d(TAG,"load appScene not correct");
            return false;
        }
        return true;
    }

    /**
     * remove group and all it's related table( DeviceMemberTable, AppSceneTable, ScheduleSetTable, TimerTable)
     * @param groupToRemove
     */
    public void removeGroup( final BltcGroup groupToRemove ){
        // Runs as its own queued task, so a caller on the task queue returns before these
        // deletions happen.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                // delete scene using this group
                SceneHelper sceneHelper = new SceneHelper(btLightDatabase);
                // Scenes are removed per member address taken from the passed group object, not
                // from the member table.
                for( int memberAddress : groupToRemove.getMembersAddresses() ){
                    sceneHelper.deleteMemberScene(groupToRemove, memberAddress );
                }
                AppSceneHelper appSceneHelper = new AppSceneHelper(btLightDatabase);
                appSceneHelper.deleteByOwner(groupToRemove.meshAddress);

                // delete timer, scheduleset using this group
                TimerHelper timerHelper = new TimerHelper(btLightDatabase);
                // Timers and schedule sets aimed at this group's address are removed before the
                // member and group rows are deleted.
                timerHelper.removeTimerByTarget(groupToRemove.meshAddress);

                // delete member table
                btLightDatabase.groupMemberDao().deleteByGroupAddress(groupToRemove.meshAddress);
                // delete group table
                btLightDatabase.groupTableDao().delete(groupToRemove.meshAddress);
            }
        });
    }

}
