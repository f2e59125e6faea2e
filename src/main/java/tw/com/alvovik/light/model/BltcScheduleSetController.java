/*
 * Keeps the schedule sets of lights and groups in step with the mesh. Each schedule set pairs a
 * start alarm and a stop alarm with consecutive IDs: lights use IDs 1 to 8, and each group address
 * gets its own block of eight. Free ID pairs are found by scanning the timers held by BltcTimers,
 * and schedule sets are rebuilt from alarm info read back from devices. Edits and removals first
 * find the stored set by the timer's start alarm ID, then change the local copies and send
 * alarmChange or alarmRemove through BltcMeshCommand. Group operations also update the copy that
 * each member light holds.
 */
package tw.com.alvovik.light.model;

import android.util.Log;

import java.util.ArrayList;

import tw.com.alvovik.light.MeshCommand.BltcMeshCommand;

/**
 * A single shared instance, obtained through getInstance. It holds no schedule data itself; it
 * reads and writes the registries BltcLights, BltcGroups and BltcTimers.
 */
public class BltcScheduleSetController {
    /**
     * volatile so the double-checked locking in getInstance publishes a fully constructed instance
     * to other threads.
     */
    private volatile static BltcScheduleSetController scheduleSetController;
    String TAG = getClass().getSimpleName();

    private BltcScheduleSetController(){

    }
    /**
     * Checks once without the lock for the common case, then again inside the class lock, so two
     * threads racing on first use create only one instance.
     */
    public static BltcScheduleSetController getInstance(){
        if(scheduleSetController == null){
            synchronized (BltcScheduleSetController.class){
                if(scheduleSetController == null){
                    scheduleSetController = new BltcScheduleSetController();
                }
            }
        }
        return scheduleSetController;
    }

    /**
     * Returns the lowest free start/stop pair in the target's block of eight IDs, stepping by two
     * so pairs stay aligned as (odd, even). A light address below 0x8000 searches 1 to 8, group
     * 0x8001 searches 9 to 16 and 0x8002 searches 17 to 24. Address 0x8000 itself, or a block
     * whose four pairs are all taken, yields null.
     */
    public int[] getTwoFreeAlarmIdForTimer(int meshAddr){
        int timerCount = 8;
        int startAlrmId = 1;
        int stopAlrmId = 8;

        if(meshAddr<0x8000){
            startAlrmId = 1;
            stopAlrmId = timerCount;
        }else if(meshAddr>=0x8001){//group
            // Eight IDs per group, placed after the light block: (0x8003 - 0x8001) * 8 + 9 = 25,
            // so 0x8003 searches 25 to 32, with the stop bound exclusive.
            startAlrmId = 9 + (meshAddr-0x8001)*8;
            stopAlrmId = startAlrmId + timerCount;
        }else{
            return null;
        }
        for(int i=startAlrmId; i< stopAlrmId; i+=2){
            // Both IDs of the pair must be free; a half-used pair is skipped rather than split.
            if( !isAlarmIdUsed(meshAddr,i) ){
                if( !isAlarmIdUsed(meshAddr,i+1) ){
                    return new int[]{i,i+1};
                }
            }
        }
        return null;
    }

    /**
     * An ID counts as used when any timer aimed at the same mesh address has a schedule set whose
     * start or stop ID equals it; timers without a schedule set are ignored. Each probe scans
     * every timer, and getTwoFreeAlarmIdForTimer probes up to eight times.
     */
    private boolean isAlarmIdUsed(int meshAddr, int alarmId){
        BltcTimers timers = BltcTimers.getInstance();
        int size = timers.size();
        for(int i=0; i < size ; i++){
            BltcTimers.BltcTimer timer = timers.getTimer(i);
            if( timer.targetMeshAddr == meshAddr){
                BltcScheduleSet scheduleSet = timers.getScheduleSet(timer);
                if(scheduleSet != null){
                    if(alarmId == scheduleSet.alarmIdStart){
                        return true;
                    }else if(alarmId == scheduleSet.alarmIdStop){
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Copies every field, giving the name and both weekday arrays new objects, so editing the
     * clone leaves the source unchanged.
     */
    public BltcScheduleSet cloneBltcScheculeSet(BltcScheduleSet source){
        BltcScheduleSet scheduleSet = new BltcScheduleSet();
        scheduleSet.name = new String(source.name);
        scheduleSet.enable = source.enable;
        scheduleSet.isWeekMode = source.isWeekMode;
        scheduleSet.alarmIdStart = source.alarmIdStart;
        scheduleSet.alarmIdStop = source.alarmIdStop;
        scheduleSet.sceneId = source.sceneId;
        scheduleSet.weekSelectStart = source.weekSelectStart.clone();
        scheduleSet.weekSelectStop = source.weekSelectStop.clone();
        scheduleSet.startMonth = source.startMonth;
        scheduleSet.startDay = source.startDay;
        scheduleSet.startHour= source.startHour;
        scheduleSet.startMinute= source.startMinute;
        scheduleSet.stopMonth=source.stopMonth;
        scheduleSet.stopDay=source.stopDay;
        scheduleSet.stopHour=source.stopHour;
        scheduleSet.stopMinute=source.stopMinute;


        return scheduleSet;
    }

    /**
     * Returns the first set matching both name and start ID, or null when none does. Every name in
     * the list must be non-null, since equals is called on it.
     */
    public BltcScheduleSet getScheduleSetByNameAndAlarmIdStart(ArrayList<BltcScheduleSet> scheduleSets,
                                                               String name, int alarmIdStart){
        BltcScheduleSet scheduleSet = null;
        for(BltcScheduleSet schedule: scheduleSets){
            if (schedule.name.equals(name) && schedule.alarmIdStart==alarmIdStart){
                scheduleSet = schedule;
                break;
            }
        }
        return scheduleSet;
    }

    /**
     * Matches on start ID alone and returns the first match in list order, or null.
     */
    public BltcScheduleSet getScheduleSetByAlarmIdStart(ArrayList<BltcScheduleSet> scheduleSets,
                                                               int alarmIdStart){
        BltcScheduleSet scheduleSet = null;
        for(BltcScheduleSet schedule: scheduleSets){
            if (schedule.alarmIdStart==alarmIdStart){
                scheduleSet = schedule;
                break;
            }
        }
        return scheduleSet;
    }


    /**
     * Builds multi-line debug text. Week mode lists each weekday flag followed by a comma,
     * including the last one, and prints times unpadded, so 7:05 appears as 7:5. Date mode puts
     * start and stop on one line as month/day, hour:minute.
     */
    public String schedulerSetToString(BltcScheduleSet schedule){
        StringBuilder sb = new StringBuilder();
        sb.append("BltcScheduleSet, Name="+ schedule.name);
        if(schedule.enable){
            sb.append(", enable\n");
        }else{
            sb.append(", disable\n");
        }
        if(schedule.isWeekMode){
            sb.append("week mode\n");
            sb.append(String.format("Start, Alarm ID=%d,weekSelect[7]={", schedule.alarmIdStart));
            for (int i=0; i<schedule.weekSelectStart.length;++i){
                sb.append(Boolean.toString(schedule.weekSelectStart[i])+",");
            }
            sb.append(String.format("}\nTime %d:%d", schedule.startHour,
                    schedule.startMinute));
            sb.append(String.format("\nStop, Alarm ID=%d,weekSelect[7]={",schedule.alarmIdStop));
            for (int i=0; i<schedule.weekSelectStop.length;++i){
                sb.append(Boolean.toString(schedule.weekSelectStop[i])+",");
            }
            sb.append(String.format("}\nTime %d:%d",schedule.stopHour, schedule.stopMinute) );
        }else{
            sb.append("date mode");
            sb.append(String.format(",Start, AlarmId=%d, date= %d/%d, %d:%d",
                    schedule.alarmIdStart, schedule.startMonth,
                    schedule.startDay,schedule.startHour,schedule.startMinute));

            sb.append(String.format(",Stop, AlarmId=%d, date= %d/%d, %d:%d",
                    schedule.alarmIdStop, schedule.stopMonth,
                    schedule.stopDay,schedule.stopHour,schedule.stopMinute));
        }
        return sb.toString();
    }

    /**
     * Does nothing when no light has the address. The alarm pair is matched by the timer's start
     * ID, not by name; when found, alarmRemove goes to the light before the set is dropped from
     * its list.
     */
    public void removeLightScheduleSet(int meshAddress, BltcTimers.BltcTimer timer) {
        BltcLights lights = BltcLights.getInstance();
        BltcLight light = lights.getByMeshAddress(meshAddress);
        BltcScheduleSet scheduleSet = null;

        if(light != null){
            ArrayList<BltcScheduleSet> scheduleSets = light.scheduleSets;
            scheduleSet = getScheduleSetByAlarmIdStart(scheduleSets,timer.alarmIdStart);

            if(scheduleSet == null ){
                Log.d(TAG,"remove schedule, scheduleSet not found "+timer.name);
                return ;
            }

            BltcMeshCommand.getInstance().alarmRemove(light.meshAddress,scheduleSet);
            light.scheduleSets.remove(scheduleSet);

        }
        return ;
    }

    public void removeGroupScheduleSet(int meshAddress, BltcTimers.BltcTimer timer) {

        BltcGroups bltcGroups = BltcGroups.getInstance();
        BltcGroup group = bltcGroups.getByMeshAddress(meshAddress);

        // Used only in the member log message below.
        String name   = converToGroupMemberScheduleName(timer.name);
        BltcScheduleSet scheduleSet = null;

        if(group != null){
            ArrayList<BltcScheduleSet> scheduleSets = group.scheduleSets;
            scheduleSet = getScheduleSetByAlarmIdStart(scheduleSets,timer.alarmIdStart);

            if(scheduleSet == null ){
                Log.d(TAG,"removeTimerByTarget, group scheduleSet not found "+timer.name);
                return ;
            }

            // Member copies are dropped first, matched by the same start ID. A member lacking one
            // is logged and skipped, so the remaining members are still cleaned up.
            for(int i=0; i< group.getMemberSize(); i++){
                BltcLight light = group.getMemberLight(i);
                BltcScheduleSet lightSet = getScheduleSetByAlarmIdStart(light.scheduleSets,timer.alarmIdStart);
                if(lightSet == null){
                    Log.d(TAG,"remove schedule, group member scheduleSet not found "+name);
                    continue ;
                }
                light.scheduleSets.remove(lightSet);
            }

            // Only the group address is sent alarmRemove; members get no command of their own.
            BltcMeshCommand.getInstance().alarmRemove(group.meshAddress,scheduleSet);
            group.scheduleSets.remove(scheduleSet);

        }

        return ;
    }

    /**
     * Addresses below 0x8000 are looked up among lights, and all others, 0x8000 included, among
     * groups. The target must already be registered, because the lookup result is dereferenced
     * without a check. Returns null when the target holds no set with the timer's start ID.
     */
    public BltcScheduleSet getSchebuleSet(final BltcTimers.BltcTimer timer){
        BltcScheduleSet scheduleSet = null;
        if(timer.targetMeshAddr < 0x8000){
            BltcLight targetLight = BltcLights.getInstance().getByMeshAddress(timer.targetMeshAddr);
            scheduleSet = getScheduleSetByAlarmIdStart(targetLight.scheduleSets ,timer.alarmIdStart);
        }else{
            BltcGroup targetGroup = BltcGroups.getInstance().getByMeshAddress(timer.targetMeshAddr);
            scheduleSet = getScheduleSetByAlarmIdStart(targetGroup.scheduleSets,timer.alarmIdStart);
        }
        return scheduleSet;
    }

    /**
     * Updates the stored set in place, so the light's or group's list sees the change without
     * re-adding it. Name and alarm IDs are left as they were, so the edit stays on the same ID
     * pair. Weekday arrays are cloned so the stored set does not share them with the caller's
     * object. Member copies of a group are not touched here; modifyGroupScheduleSet handles those.
     */
    public void modifyLightScheduleSet(final BltcTimers.BltcTimer timer, final BltcScheduleSet modifiedScheduleSet){
        BltcScheduleSet scheduleSet = getSchebuleSet(timer);


        scheduleSet.enable = modifiedScheduleSet.enable;
        scheduleSet.isWeekMode = modifiedScheduleSet.isWeekMode;
        scheduleSet.sceneId = modifiedScheduleSet.sceneId;
        scheduleSet.weekSelectStart = modifiedScheduleSet.weekSelectStart.clone();
        scheduleSet.weekSelectStop = modifiedScheduleSet.weekSelectStop.clone();
        scheduleSet.startMonth = modifiedScheduleSet.startMonth;
        scheduleSet.startDay = modifiedScheduleSet.startDay;
        scheduleSet.startHour =modifiedScheduleSet.startHour;
        scheduleSet.startMinute = modifiedScheduleSet.startMinute;
        scheduleSet.stopMonth = modifiedScheduleSet.stopMonth;
        scheduleSet.stopDay =  modifiedScheduleSet.stopDay;
        scheduleSet.stopHour =  modifiedScheduleSet.stopHour;
        scheduleSet.stopMinute =  modifiedScheduleSet.stopMinute;

        // Sent after the local edit, so the command carries the updated values.
        BltcMeshCommand.getInstance().alarmChange(timer.targetMeshAddr, scheduleSet);
    }

    /**
     * The group copy and each member's copy get the same values. Only the group address is sent an
     * alarmChange, and a member without a schedule with the timer's start ID is logged and
     * skipped.
     */
    public void modifyGroupScheduleSet(final BltcTimers.BltcTimer timer, final BltcScheduleSet modifiedScheduleSet){
        BltcGroups bltcGroups = BltcGroups.getInstance();
        // The group is looked up separately because its member list and address are needed after
        // the group's own set is updated.
        BltcGroup group       = bltcGroups.getByMeshAddress(timer.targetMeshAddr);
        BltcScheduleSet groupScheduleSet = getSchebuleSet(timer);
        // update schedule set in group
        groupScheduleSet.enable = modifiedScheduleSet.enable;
        groupScheduleSet.isWeekMode = modifiedScheduleSet.isWeekMode;
        groupScheduleSet.sceneId = modifiedScheduleSet.sceneId;
        groupScheduleSet.weekSelectStart = modifiedScheduleSet.weekSelectStart.clone();
        groupScheduleSet.weekSelectStop = modifiedScheduleSet.weekSelectStop.clone();
        groupScheduleSet.startMonth = modifiedScheduleSet.startMonth;
        groupScheduleSet.startDay =  modifiedScheduleSet.startDay;
        groupScheduleSet.startHour =  modifiedScheduleSet.startHour;
        groupScheduleSet.startMinute =  modifiedScheduleSet.startMinute;
        groupScheduleSet.stopMonth =  modifiedScheduleSet.stopMonth;
        groupScheduleSet.stopDay =  modifiedScheduleSet.stopDay;
        groupScheduleSet.stopHour =  modifiedScheduleSet.stopHour;
        groupScheduleSet.stopMinute =  modifiedScheduleSet.stopMinute;

        // update the schedule set of each member light
        for(int i=0; i< group.getMemberSize(); i++){
            BltcLight light = group.getMemberLight(i);
            BltcScheduleSet lightScheduleSet = getScheduleSetByAlarmIdStart(light.scheduleSets, timer.alarmIdStart);
            if(lightScheduleSet == null){
                Log.d(TAG,"modify schedule, group member scheduleSet not found "+timer.name);
                continue ;
            }
            // update scheduleset in group member
            lightScheduleSet.enable = modifiedScheduleSet.enable;
            lightScheduleSet.isWeekMode = modifiedScheduleSet.isWeekMode;
            lightScheduleSet.sceneId = modifiedScheduleSet.sceneId;
            // Each member gets its own cloned arrays, so no two copies share a weekday array.
            lightScheduleSet.weekSelectStart = modifiedScheduleSet.weekSelectStart.clone();
            lightScheduleSet.weekSelectStop = modifiedScheduleSet.weekSelectStop.clone();
            lightScheduleSet.startMonth = modifiedScheduleSet.startMonth;
            lightScheduleSet.startDay =  modifiedScheduleSet.startDay;
            lightScheduleSet.startHour =  modifiedScheduleSet.startHour;
            lightScheduleSet.startMinute =  modifiedScheduleSet.startMinute;
            lightScheduleSet.stopMonth =  modifiedScheduleSet.stopMonth;
            lightScheduleSet.stopDay =  modifiedScheduleSet.stopDay;
            lightScheduleSet.stopHour =  modifiedScheduleSet.stopHour;
            lightScheduleSet.stopMinute =  modifiedScheduleSet.stopMinute;
        }

        // Sent once, after every local copy has been updated.
        BltcMeshCommand.getInstance().alarmChange(group.meshAddress,groupScheduleSet);
    }

    /**
     * Rebuilds the target's schedule sets from alarm info read from it by visiting the start IDs
     * of its block. These are 1, 3, 5, 7 for a light or for any address outside 0x8001 to 0x8010,
     * and 9, 11, 13, 15 for group 0x8001. A pair becomes a set only when both the start alarm and
     * its stop alarm (start + 1) are present; a lone alarm is dropped.
     */
    public ArrayList<BltcScheduleSet> getScheduleSets(ArrayList<BltcAlarmInfo> alarmInfos, int targetMeshAddr){
        int stopAlrmId = getAlarmIdMax(targetMeshAddr);
        int startAlrmId= getAlarmIdMin(targetMeshAddr);
        ArrayList<BltcScheduleSet> scheduleSets = new ArrayList<>();

        for(int i=startAlrmId; i <= stopAlrmId; i+=2){
            BltcAlarmInfo startAlarm = getBltcAlarmInfo(alarmInfos, i);
            BltcAlarmInfo stopAlarm  = getBltcAlarmInfo(alarmInfos, i+1);
            if(startAlarm != null && stopAlarm != null ){
                BltcScheduleSet scheduleSet = getScheduleSet(startAlarm,stopAlarm,targetMeshAddr);
                scheduleSets.add(scheduleSet);
            }
        }


        return scheduleSets;
    }

    /**
     * Linear search returning the first alarm with the ID, or null.
     */
    private BltcAlarmInfo getBltcAlarmInfo(ArrayList<BltcAlarmInfo> alramInfos, int id){
        for(BltcAlarmInfo alramInfo : alramInfos){
            if(alramInfo.id == id)
                return alramInfo;
        }

        return null;
    }

    /**
     * Enable flag and mode come from the start alarm only. The weekday arrays are assigned by
     * reference, so they stay shared with the alarm info objects. The name is numbered from the
     * stop ID: stop 2 gives Timer_1, stop 8 gives Timer_4 and group 0x8001's stop 10 gives
     * Timer_5.
     */
    public BltcScheduleSet getScheduleSet(BltcAlarmInfo startAlarm, BltcAlarmInfo stopAlarm, int targetMeshAddr){

        BltcScheduleSet scheduleSet = new BltcScheduleSet();
        scheduleSet.enable = startAlarm.enable;
        scheduleSet.alarmIdStart = startAlarm.id;
        scheduleSet.isWeekMode = startAlarm.isWeekMode();
        scheduleSet.weekSelectStart = startAlarm.weekSelected;
        scheduleSet.startMonth = startAlarm.getMonth();
        scheduleSet.startDay   = startAlarm.getDay();
        scheduleSet.startHour = startAlarm.getHour();
        scheduleSet.startMinute=  startAlarm.getMinute();

        scheduleSet.alarmIdStop = stopAlarm.id;
        scheduleSet.weekSelectStop = stopAlarm.weekSelected;
        scheduleSet.stopMonth = stopAlarm.getMonth();
        scheduleSet.stopDay   = stopAlarm.getDay();
        scheduleSet.stopHour = stopAlarm.getHour();
        scheduleSet.stopMinute=  stopAlarm.getMinute();
        scheduleSet.name = "Timer_"+(scheduleSet.alarmIdStop)/2;

        // Group addresses 0x8001 to 0x8010 pass the name through converToGroupMemberScheduleName,
        // which returns it unchanged.
        if(targetMeshAddr<=0x8010 && targetMeshAddr >=0x8001){
            scheduleSet.name = converToGroupMemberScheduleName(scheduleSet.name);
        }

        return scheduleSet;
    }

    /**
     * Same lookup as getScheduleSetByAlarmIdStart: the first set whose start ID matches, or null.
     */
    public BltcScheduleSet getScheduleSet(ArrayList<BltcScheduleSet> scheduleSets, int alarmId){
        for(BltcScheduleSet scheduleSet: scheduleSets){
            if(scheduleSet.alarmIdStart == alarmId){
                return scheduleSet;
            }
        }
        return null;
    }

    public String converToGroupMemberScheduleName(String name) {
        return name;
    }

    /**
     * Last ID of the target's block, k * 8 + 8 with k = addr - 0x8001 + 1, so 0x8001 gives 16 and
     * 0x8010 gives 136. All other addresses, including those above 0x8010, fall back to the light
     * block ending at 8.
     */
    public int getAlarmIdMax(int targetMeshAddr){
        int stopAlrmId = 8;
        if(targetMeshAddr>=0x8001 && targetMeshAddr<=0x8010){
            stopAlrmId = targetMeshAddr - 0x8001 + 1;
            stopAlrmId = stopAlrmId*8 + 8;
        }

        return stopAlrmId;
    }

    /**
     * First ID of the block, k * 8 + 1 with the same k, so 0x8001 gives 9 and 0x8010 gives 129.
     * These match the starts that getTwoFreeAlarmIdForTimer uses for those groups.
     */
    public int getAlarmIdMin(int targetMeshAddr){
        int startAlrmId = 1;
        if(targetMeshAddr>=0x8001 && targetMeshAddr<=0x8010){
            startAlrmId = targetMeshAddr - 0x8001 + 1;
            startAlrmId = startAlrmId*8 + 1;
        }

        return startAlrmId;
    }
}
