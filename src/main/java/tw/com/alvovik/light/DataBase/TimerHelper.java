/*
 * Keeps timer_table and schedule_set_table in step with the in-memory BltcTimers, BltcLights and
 * BltcGroups singletons. Saving writes each timer row, then the matching schedule set for its
 * light or group, and for a group also a copy under the member-form name for each member address.
 * Loading turns timer rows back into BltcTimer objects, and checkLoadTimers compares such a list
 * with the singleton. Removal deletes timer rows together with their schedule set rows, including
 * group member copies. Only saveTimers leaves the calling thread; the other methods hit the
 * database where they are called.
 */
package tw.com.alvovik.light.DataBase;

import android.os.AsyncTask;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import tw.com.alvovik.light.model.BltcGroup;
import tw.com.alvovik.light.model.BltcGroups;
import tw.com.alvovik.light.model.BltcLight;
import tw.com.alvovik.light.model.BltcLights;
import tw.com.alvovik.light.model.BltcScheduleSet;
import tw.com.alvovik.light.model.BltcScheduleSetController;
import tw.com.alvovik.light.model.BltcTimers;

public class TimerHelper {
    private String TAG = getClass().getSimpleName();
    private BtLightDatabase btLightDatabase;

    public TimerHelper(BtLightDatabase db){
        btLightDatabase = db;
    }

    public interface SaveTimerCompleteCallback{
        void onComplete();
    }

    /**
     * The whole loop runs as one background task through AsyncTask.execute, so callback.onComplete
     * fires on that background thread after every timer is written. Timer inserts commit one by
     * one, so an exception mid-loop leaves earlier timers saved and the callback is never reached.
     */
    public void saveTimers(final List<BltcTimers.BltcTimer> timers, final SaveTimerCompleteCallback callback){
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                ScheduleSetDao scheduleSetDao = btLightDatabase.scheduleSetDao();
                for(BltcTimers.BltcTimer t : timers){
                    TimerTable timerTable = new TimerTable(t);
                    btLightDatabase.timerDao().insert(timerTable);

                    // When no in-memory schedule set matches, a default BltcScheduleSet is used
                    // and, with scheduleSetTable null, inserted as a new row.
                    BltcScheduleSet scheduleSet = getScheduleSet(t);
                    ScheduleSetTable scheduleSetTable;
                    if(scheduleSet != null) {
                        // The lookup is by owner address and schedule name; a hit is refreshed in
                        // place, a miss is inserted as a new row.
                        scheduleSetTable = scheduleSetDao.getScheduleSetTable(t.targetMeshAddr, scheduleSet.name);
                    }else{
                        Log.d(TAG, "saveTimers,timer=" + t.name + ",targetAddress=" + t.targetMeshAddr + ",get null scheduleSet");
                        scheduleSet = new BltcScheduleSet();
                        scheduleSetTable = null;
                    }
                    if(scheduleSetTable == null) {
                        scheduleSetTable = new ScheduleSetTable(t.targetMeshAddr, scheduleSet);
                        scheduleSetDao.insert(scheduleSetTable);
                    }else{
                        scheduleSetTable.update(t.targetMeshAddr, scheduleSet);
                        scheduleSetDao.update(scheduleSetTable);
                    }

                    // mesh addresses from 0x8000 up belong to groups
                    if(t.targetMeshAddr >= 32768){
                        // group comes back null when no group has this address, and the member
                        // copies are then skipped.
                        BltcGroup group = BltcGroups.getInstance().getByMeshAddress(t.targetMeshAddr);
                        if(group == null){
                            continue;
                        }

                        // Renames scheduleSet to the member form before the member loop, so member
                        // rows are both looked up and stored under that name, keyed by
                        // memberAddress times 100 plus the same alarm start id.
                        scheduleSet.name = BltcScheduleSetController.getInstance().converToGroupMemberScheduleName(scheduleSet.name);

                        for(int memberAddress : group.getMembersAddresses()){
                            scheduleSetTable = scheduleSetDao.getScheduleSetTable(memberAddress,scheduleSet.name);

                            if(scheduleSetTable == null) {
                                scheduleSetTable = new ScheduleSetTable(memberAddress, scheduleSet);
                                scheduleSetDao.insert(scheduleSetTable);
                            }else{
                                scheduleSetTable.update(memberAddress, scheduleSet);
                                scheduleSetDao.update(scheduleSetTable);
                            }
                        }
                    }
                }
                if (callback != null) {
                    callback.onComplete();
                }
            }
        });
    }

    /**
     * Resolves the in-memory schedule set for a timer: addresses below 32768 are looked up among
     * lights, the rest among groups, then matched by alarmIdStart. Returns null when the light or
     * group is unknown, otherwise whatever the controller returns for that alarm start id.
     */
    private BltcScheduleSet getScheduleSet(BltcTimers.BltcTimer timer){
        BltcScheduleSetController scheduleSetController = BltcScheduleSetController.getInstance();
        if(timer.targetMeshAddr < 32768){
            BltcLight light = BltcLights.getInstance().getByMeshAddress(timer.targetMeshAddr);
            if(light == null){
                return null;
            }
            return scheduleSetController.getScheduleSetByAlarmIdStart(light.scheduleSets,timer.alarmIdStart);
        }else{
            BltcGroup group = BltcGroups.getInstance().getByMeshAddress(timer.targetMeshAddr);
            if(group == null){
                return null;
            }
            return scheduleSetController.getScheduleSetByAlarmIdStart(group.scheduleSets, timer.alarmIdStart);
        }
    }

    public interface LoadTimerCompleteCallback{
        void onComplete(List<BltcTimers.BltcTimer> timers);
    }

    /**
     * Runs synchronously on the caller's thread and calls back before returning, unlike
     * saveTimers; timers keep the order getAll returns.
     */
    public void loadTimers(final LoadTimerCompleteCallback callback){
        List<TimerTable> timerTables = btLightDatabase.timerDao().getAll();
        List<BltcTimers.BltcTimer> timers = new ArrayList<BltcTimers.BltcTimer>();
        for(TimerTable table : timerTables){
            BltcTimers.BltcTimer timer = BltcTimers.getInstance().createBltcTimer(table);
            timers.add(timer);
        }
        if(callback != null){
            callback.onComplete(timers);
        }
    }

    /**
     * Compares timers with the BltcTimers singleton, not with the database. Returns false when the
     * counts differ, or when any timer has no singleton entry of the same name and address or has
     * a different id. Checking stops at the first mismatch.
     */
    public boolean checkLoadTimers(List<BltcTimers.BltcTimer> timers){
        BltcTimers allTimers = BltcTimers.getInstance();
        boolean status = true;

        if(timers.size() != allTimers.size()){
            Log.d(TAG,"size not match");
            return false;
        }

        for(BltcTimers.BltcTimer timer : timers){
            BltcTimers.BltcTimer dbTimer = allTimers.getTimer(timer.name,timer.targetMeshAddr);

            if(dbTimer == null)
                status = false;

            else if(timer.id != dbTimer.id)
                status = false;

            else if(timer.targetMeshAddr != dbTimer.targetMeshAddr)
                status = false;

            if(status == false) {
                Log.d(TAG, "load timers not correct");
                break;
            }
        }


        return status;
    }

    /**
     * For each timer on this group, looks up the member-form schedule set name under
     * memberAddress and deletes that row.
     */
    public void removeMemberScheduleSet(BltcGroup group, int memberAddress){
        BltcTimers allTimers = BltcTimers.getInstance();
        BltcScheduleSetController scheduleSetController = BltcScheduleSetController.getInstance();

        for(int i=0;i<allTimers.size();i++){
            BltcTimers.BltcTimer timer = allTimers.getTimer(i);

            if(timer.targetMeshAddr == group.meshAddress){
                String memberScheduleName = scheduleSetController.converToGroupMemberScheduleName(timer.name);

                ScheduleSetTable scheduleSetTable = btLightDatabase.scheduleSetDao().getScheduleSetTable(memberAddress,memberScheduleName);
                if(scheduleSetTable != null) {
                    btLightDatabase.scheduleSetDao().delete(scheduleSetTable);
                }
            }
        }
    }

    /**
     * Matches are gathered first and removed afterwards; this method changes only database rows,
     * never the BltcTimers list.
     */
    public void removeTimerByTarget(int targetMeshAddress){
        List<BltcTimers.BltcTimer> allTimers = new ArrayList<BltcTimers.BltcTimer>();
        BltcTimers bltcTimers = BltcTimers.getInstance();
        for(int i=0;i<bltcTimers.size();i++){
            BltcTimers.BltcTimer t = bltcTimers.getTimer(i);

            if(t.targetMeshAddr == targetMeshAddress)
                allTimers.add(t);
        }

        for(BltcTimers.BltcTimer t : allTimers){
            removeTimerAndScheduleSet(t);
        }
    }

    /**
     * Uses the same 32768 split as getScheduleSet: lights get owner-only cleanup, groups also lose
     * their member copies.
     */
    public void removeTimerAndScheduleSet(BltcTimers.BltcTimer timer) {
        if(timer.targetMeshAddr < 32768){
            removeLightTimer(timer);
        }else{
            removeGroupTimer(timer);
        }
    }

    private void removeLightTimer(BltcTimers.BltcTimer timer){
        List<TimerTable> allTimerTable = btLightDatabase.timerDao().getAll();

        // Timer rows go by name and target address, so each timer row of that name on this address
        // is removed, whatever its alarmIdStart.
        List<ScheduleSetTable> scheduleSetTables =  btLightDatabase.scheduleSetDao().getByNameAndOwner(timer.name, timer.targetMeshAddr);

        btLightDatabase.scheduleSetDao().deleteTables(scheduleSetTables);
        btLightDatabase.timerDao().deleteByNameAndTargetAddr(timer.name, timer.targetMeshAddr);
    }

    private void removeGroupTimer(BltcTimers.BltcTimer timer){
        BltcScheduleSetController scheduleSetController = BltcScheduleSetController.getInstance();
        //remove member schedule set
        String memberScheduleName = scheduleSetController.converToGroupMemberScheduleName(timer.name);
        // Member copies are found by member-form name and alarmIdStart rather than by owner, so
        // this needs no group member list.
        List<ScheduleSetTable> memberScheduleSetTables =  btLightDatabase.scheduleSetDao().getByNameAndAlarmIdStart(memberScheduleName, timer.alarmIdStart);
        btLightDatabase.scheduleSetDao().deleteTables(memberScheduleSetTables);

        List<ScheduleSetTable> scheduleSetTables =  btLightDatabase.scheduleSetDao().getByNameAndOwner(timer.name, timer.targetMeshAddr);
        btLightDatabase.scheduleSetDao().deleteTables(scheduleSetTables);
        btLightDatabase.timerDao().deleteByNameAndTargetAddr(timer.name, timer.targetMeshAddr);
    }
}
