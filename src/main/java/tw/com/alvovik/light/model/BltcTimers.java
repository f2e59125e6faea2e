/*
 * Keeps the app's in-memory list of timers, each tied to a light or group mesh address, and keeps
 * their schedule sets on lights, groups and group member lights in step. A lazily created
 * singleton points the static list mTimers at the list held in timersCoreData. As a result,
 * instance methods, the static load() callback and getTimersOfTarget all read and write one shared
 * list, and getInstance() must run before the methods that use mTimers or bltcTimers. Every branch
 * splits targets the same way: addresses below 0x8000 are lights and the rest are groups.
 * updateFromShareSetting turns imported Setting data into timers and schedule sets, while
 * convertToTimerSettingArray and convertToTimerData go the other way, grouping timers by target
 * for export.
 */
package tw.com.alvovik.light.model;

import android.content.Context;
import android.util.Log;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import tw.com.alvovik.light.DataBase.DatabaseController;
import tw.com.alvovik.light.DataBase.TimerHelper;
import tw.com.alvovik.light.DataBase.TimerTable;
import tw.com.alvovik.light.R;
import tw.com.alvovik.light.ShareSetting.ParserSettingData.Setting;
import tw.com.alvovik.light.ShareSetting.ParserSettingData.Timer;
import tw.com.alvovik.light.ShareSetting.ParserSettingData.TimerData;
import tw.com.alvovik.light.util.BltcDebug;
import tw.com.alvovik.light.util.BltcUtil;

import static tw.com.alvovik.light.ShareSetting.ParserSettingData.addTimerData;
import static tw.com.alvovik.light.ShareSetting.ParserSettingData.alarmInfoToTimerSettingString;
import static tw.com.alvovik.light.ShareSetting.ParserSettingData.timerDataSettingToAlarmInfo;

public class BltcTimers implements Serializable {

    /**
     * Double-checked singleton reference, volatile so other threads see a fully built instance.
     * The static getTimersOfTarget also reads it directly.
     */
    private static volatile BltcTimers bltcTimers;
    /**
     * Alias of timersCoreData.mTimers, set only inside getInstance(). It stays null until the
     * first getInstance() call, so the instance methods depend on that call having happened.
     */
    private static ArrayList<BltcTimer> mTimers;
    public static final String fileName = "welcome.timers";
    /**
     * Per-target cap used by getFreeTimerId(int): a single light or group can use ids 1 to 4.
     */
    public static final int TARGET_TIMER_COUNT_MAX = 4;
    /**
     * Upper end of the id range scanned by getFreeTimerId() across all targets, ids 1 to 8.
     */
    public static final int TIMER_COUNT_MAX = 8;
    /**
     * Owns the actual list and is created when the class loads, so load() can fill it even before
     * getInstance() runs.
     */
    private static BltcTimersCoreData timersCoreData = new BltcTimersCoreData();

    private String TAG = this.getClass().getSimpleName();

    /**
     * Builds the instance once and points mTimers at the core list. The second null check inside
     * the lock stops two threads that both passed the first check from building two instances.
     */
    public static BltcTimers getInstance() {
        if(bltcTimers == null) {
            synchronized (BltcLights.class) {
                if(bltcTimers == null) {
                    bltcTimers = new BltcTimers();
                    mTimers = timersCoreData.mTimers;
                }
            }
        }
        return bltcTimers;
    }

    /**
     * Appends with no duplicate check on name or id.
     */
    public void add(BltcTimer timer) {
        mTimers.add(timer);
        Log.d("BltcTimers", "add timer, name="+timer.name+", id="+timer.id);
    }


    /**
     * Removes by position; an index outside the list throws from ArrayList.
     */
    public void remove(int index) {
        mTimers.remove(index);
    }

    /**
     * Matches are collected into a second list and removed afterwards, because removing from
     * mTimers while the for-each loop walks it would throw ConcurrentModificationException.
     */
    public void removeByTarget(int targetMeshAddr) {
        List<BltcTimer> removeTimers = new ArrayList<>();
        for(BltcTimer timer: mTimers) {
            if(timer.targetMeshAddr == targetMeshAddr) {
                removeTimers.add(timer);
            }
        }

        for (BltcTimer timer: removeTimers) {
            mTimers.remove(timer);
        }
    }

    /**
     * Removes the first element equal to timer. BltcTimer does not override equals, so this
     * matches by identity.
     */
    public void removeBltcTimer(BltcTimer timer) {
        mTimers.remove(timer);
    }

    /**
     * Finds the timer by name within the target and drops its schedule set through the light or
     * group path chosen by the 0x8000 split. It then removes the timer itself, and it expects the
     * named timer to exist.
     */
    public void removeTimerAndScheduleSet(String name, int targetMeshAddr) {
        BltcScheduleSetController scheduleSetController = BltcScheduleSetController.getInstance();
        BltcTimer bltcTimer = getTimer(name,targetMeshAddr);

        if(bltcTimer.targetMeshAddr < 0x8000)
            scheduleSetController.removeLightScheduleSet(targetMeshAddr, bltcTimer);
        else
            scheduleSetController.removeGroupScheduleSet(targetMeshAddr, bltcTimer);
        mTimers.remove(bltcTimer);
    }

    public int size() {
        return mTimers.size();
    }

    public BltcTimer getTimer(int index) {
        return mTimers.get(index);
    }

    /**
     * Linear search that returns the first timer of that target whose name matches, or null.
     */
    public BltcTimer getTimer(String name, int meshAddress) {
        for(BltcTimer timer: mTimers) {
            if (timer.targetMeshAddr == meshAddress && timer.name.equals(name))
                return timer;
        }

        return null;
    }

    /**
     * Matches on alarmIdStart, not on the short id, and returns null when nothing matches.
     * updateFromShareSetting uses this to decide whether an imported entry is new.
     */
    public BltcTimer getTimer(int targetMeshAddr, int idStart) {
        for(BltcTimer timer: mTimers) {
            if (timer.targetMeshAddr == targetMeshAddr && timer.alarmIdStart == idStart)
                return timer;
        }

        return null;
    }

    public String getName(int index) {
        return mTimers.get(index).name;
    }

    public int getTargetMeshAddr(int index) {
        return mTimers.get(index).targetMeshAddr;
    }

    /**
     * Checks names across every target, unlike isTimerNameDuplicateInTarget, which looks at one
     * mesh address. The comparison is case-sensitive.
     */
    public boolean isTimerNameDuplicate(String name) {
        for(BltcTimer timer: mTimers) {
            if(timer.name.equals(name))
                return true;
        }
        return false;
    }

    /**
     * Goes through getTimersOfTarget, so getInstance() must have been called first.
     */
    public boolean isTimerNameDuplicateInTarget(String name, int targetMeshAddr) {
        ArrayList<BltcTimer> targetTimers = getTimersOfTarget(targetMeshAddr);

        for(BltcTimer timer: targetTimers) {
            if(timer.name.equals(name))
                return true;
        }
        return false;
    }

    /**
     * Accepts any non-null, non-empty name whose first character is not a space. Only the leading
     * character is checked, so " Night" is rejected while "Night " passes.
     */
    public boolean isTimerNameLegal(String name) {
        if(name == null) {
            return false;
        }

        if(name.isEmpty()) {
            return false;
        }

        if(name.charAt(0) == ' ') {
            return false;
        }

        return true;
    }

    /**
     * Only the name is set; targetMeshAddr, id and alarmIdStart stay 0 for the caller to fill in.
     */
    public BltcTimer createBltcTimer(String name) {
        BltcTimer bltcTimer = new BltcTimer();

        bltcTimer.name = name;


        return bltcTimer;
    }

    /**
     * Unlike the BltcTimer(TimerTable) constructor, this also copies alarmIdStart.
     */
    public BltcTimer createBltcTimer(TimerTable timerTable) {
        BltcTimer bltcTimer = new BltcTimer();

        bltcTimer.name = timerTable.name;
        bltcTimer.targetMeshAddr = timerTable.targetMeshAddr;
        bltcTimer.id = timerTable.timerId;
        bltcTimer.alarmIdStart = timerTable.alarmIdStart;

        return bltcTimer;
    }


    public boolean save() {
        return true;
    }

    /**
     * Asynchronous; timers arrive in the callback, and any whose target and id are already in the
     * list are skipped, so repeated loads do not duplicate entries.
     */
    public static void load() {
        // Duplicates are judged by the short id together with the target address, not by
        // alarmIdStart or name. The callback appends to the same list that mTimers aliases.
        DatabaseController.getInstance().loadTimers(new TimerHelper.LoadTimerCompleteCallback() {
            @Override
            public void onComplete(List<BltcTimer> loadedTimers) {
                for(BltcTimer timer: loadedTimers) {
                    boolean duplicated = false;

                    for(BltcTimer itTimer: timersCoreData.mTimers) {
                        if(itTimer.id == timer.id && itTimer.targetMeshAddr == timer.targetMeshAddr) {
                            duplicated = true;
                            break;
                        }
                    }

                    if(duplicated == false) {
                        timersCoreData.mTimers.add(timer);
                    }
                }
            }
        });
    }


    public int getTimersCount() {
        return mTimers.size();
    }

    /**
     * Returns the lowest id from 1 to 8 not used by any timer on any target, or -1 when all eight
     * are taken. For example, with ids {1,2,4} in use it returns 3.
     */
    public int getFreeTimerId() {
        final int maxId = BltcTimers.TIMER_COUNT_MAX;
        boolean timerExist = false;
        int id;
        for(id=1; id<=maxId; id++) {
            timerExist = false;
            for(BltcTimer timer: mTimers) {
                if (timer.id == id) {
                    timerExist = true;
                    break;
                }
            }

            if(timerExist == false) {
                return id;
            }
        }

        return -1;
    }

    /**
     * Per-target variant that returns the lowest unused id from 1 to 4 for that address. It
     * returns 0, not -1, when the target already holds 4 or more timers or no gap exists. For
     * example, a target using ids 1 and 3 gets 2.
     */
    public int getFreeTimerId(int targetMeshAddr) {
        ArrayList<BltcTimer> targetTimers = getTimersOfTarget(targetMeshAddr);

        int maxId = BltcTimers.TARGET_TIMER_COUNT_MAX;
        if(targetTimers.size() >= maxId) {
            return 0;
        }

        int id = 0;

        for(id=1; id<=maxId; id++) {
            if(isTimerIdExist(targetTimers, id) == false)
                return id;
        }

        return 0;
    }

    private boolean isTimerIdExist(ArrayList<BltcTimer> timers, int id) {
        for(BltcTimer timer: timers) {
            if(timer.id == id) {
                return true;
            }
        }

        return false;
    }

    /**
     * Static, so it reaches the list through the bltcTimers instance, which is null until
     * getInstance() has run. The returned list is new, but the timers in it are the shared
     * objects.
     */
    public static ArrayList<BltcTimer> getTimersOfTarget(int targetMeshAddr) {
        ArrayList<BltcTimer> targetTimers = new ArrayList<>();

        for(int index = 0; index< bltcTimers.size(); index++) {
            BltcTimer timer = bltcTimers.getTimer(index);
            if(timer.targetMeshAddr == targetMeshAddr) {
                targetTimers.add(timer);
            }
        }

        return targetTimers;
    }

    /**
     * Appends the number to the localized base string with no separator; 3 gives the resource text
     * followed by "3".
     */
    public String getDefaultTimerName(int commonNumber) {
        String name = BltcUtil.getStringResource(R.string.default_timer_name);
        name += Integer.toString(commonNumber);

        return name;
    }

    /**
     * Looks up the schedule set on the target light or group by the timer's alarmIdStart. It logs
     * and returns null when the target itself is not found.
     */
    public BltcScheduleSet getScheduleSet(BltcTimer timer) {
        BltcScheduleSetController scheduleSetController = BltcScheduleSetController.getInstance();
        if(timer.targetMeshAddr < 0x8000) {
            BltcLight bltcLight = BltcLights.getInstance().getByMeshAddress(timer.targetMeshAddr);
            if(bltcLight == null) {
                Log.e(TAG, "abnormal, timer can't get light target");
                return null;
            }
            return scheduleSetController.getScheduleSetByAlarmIdStart(bltcLight.scheduleSets, timer.alarmIdStart);
        }
        else {
            BltcGroup bltcGroup = BltcGroups.getInstance().getByMeshAddress(timer.targetMeshAddr);
            if(bltcGroup == null) {
                Log.e(TAG, "abnormal, timer can't get group target");
                return null;
            }
            BltcScheduleSetController.getInstance().converToGroupMemberScheduleName(timer.name);
            return scheduleSetController.getScheduleSetByAlarmIdStart(bltcGroup.scheduleSets, timer.alarmIdStart);
        }

    }

    /**
     * Uses the class's 0x8000 split: addresses at or above it are groups.
     */
    public boolean isTargetToGroup(BltcTimer timer) {
        return (timer.targetMeshAddr >= 0x8000);
    }

    /**
     * Calendar.MONTH is zero-based, so January (0) picks the first entry of the short month array.
     */
    public String getMonthString(Context context, Calendar calendar) {
        String str = "";
        str += context.getResources().getStringArray(R.array.array_month_simple)[calendar.get(Calendar.MONTH)];
        return str;
    }

    public String getFullMonthString(Context context, Calendar calendar) {
        String str = "";
        str += context.getResources().getStringArray(R.array.array_month)[calendar.get(Calendar.MONTH)];
        return str;
    }


    /**
     * The " dd" pattern gives a leading space and a two-digit day, so the 5th becomes " 05"
     * followed by the day suffix resource.
     */
    public String getDayString(Context context, Calendar calendar) {
        String str = "";
        SimpleDateFormat simpleDataFormat = new SimpleDateFormat(" dd");
        str += simpleDataFormat.format(calendar.getTime());
        str += context.getResources().getString(R.string.timer_day_suffix);
        return str;
    }


    /**
     * Gives the same figure as getTimersOfTarget(targetMeshAddr).size() without building a list.
     */
    public int getTargetTimerCount(int targetMeshAddr) {
        int count = 0;

        for(BltcTimer timer: mTimers) {
            if(timer.targetMeshAddr == targetMeshAddr) {
                count++;
            }
        }

        return count;
    }

    /**
     * A timer whose schedule set cannot be found reports as disabled instead of failing.
     */
    public boolean getEnable(BltcTimer timer) {
        BltcScheduleSet scheduleSet = getScheduleSet(timer);
        if(scheduleSet == null) {
            BltcDebug.DbgLog(TAG, timer.name+",targetAddr="+timer.targetMeshAddr+", get null scheduleSet");
            return false;
        }
        else {
            return scheduleSet.enable;
        }
    }

    /**
     * Each Setting.timer entry carries the target mesh address in its id, and each TimerData id is
     * used as alarmIdStart. A (target, alarmIdStart) pair with no matching timer creates a timer
     * plus a schedule set. A known pair gets its name and schedule refreshed, then copied to the
     * light, or to the group and each member light.
     */
    public void updateFromShareSetting(Setting setting) {
        Log.d(TAG, "updateFromShareSetting start");

       for(int timerIndex = 0; timerIndex< setting.timer.length; timerIndex++) {
           int targetMeshAddr = setting.timer[timerIndex].id;
            TimerData[] timerDatas = setting.timer[timerIndex].timer;
            for(int data=0; data< timerDatas.length; data++) {
                TimerData timerData = timerDatas[data];
                int timerId = timerData.id;
                BltcTimer timer = getTimer(targetMeshAddr, timerId);
                BltcScheduleSet scheduleSet;
                if(timer == null) {
                    timer = new BltcTimer();
                    timer.targetMeshAddr = targetMeshAddr;
                    timer.name = timerData.name;
                    timer.alarmIdStart = timerData.id;
                    // Example: alarmIdStart 13 gives short id 5.
                    timer.id = timer.alarmIdStart%8;

                    if(targetMeshAddr < 0x8000) {
                        scheduleSet = new BltcScheduleSet();
                        scheduleSet.alarmIdStart = timer.alarmIdStart;
                        // The stop alarm always takes the alarm id right after the start one.
                        scheduleSet.alarmIdStop = timer.alarmIdStart+1;
                        updateScheduleSetByTimerData(scheduleSet, timerData);

                        BltcLight light = BltcLights.getInstance().getByMeshAddress(targetMeshAddr);
                        // As in the existing-timer path, a missing light or group here is only
                        // logged.
                        if (light != null) {
                            light.scheduleSets.add(scheduleSet);
                        } else {
                            Log.e(TAG, "updateFromShareSetting, target light is null, targetAddress=" + targetMeshAddr + ",timerData=" + timerData);
                        }
                    }
                    else {
                        BltcGroup group = BltcGroups.getInstance().getByMeshAddress(targetMeshAddr);
                        // An empty member list lets the member loop below do nothing when the
                        // group is missing.
                        ArrayList<Integer> members = (group != null) ? group.getMembersAddresses() : new ArrayList<Integer>();

                        scheduleSet = new BltcScheduleSet();
                        scheduleSet.alarmIdStart = timer.alarmIdStart;
                        scheduleSet.alarmIdStop = timer.alarmIdStart+1;
                        updateScheduleSetByTimerData(scheduleSet, timerData);
                        // The same schedule set object goes into the group and into every member
                        // light found, so a change made through any of them is visible through
                        // all.
                        if (group != null) {
                            group.scheduleSets.add(scheduleSet);
                        } else {
                            Log.e(TAG, "updateFromShareSetting, target group is null, targetAddress=" + targetMeshAddr + ",timerData=" + timerData);
                        }
                        for(int member=0; member< members.size(); member++) {
                            BltcLight memberLight = BltcLights.getInstance().getByMeshAddress(members.get(member));
                            if (memberLight != null) {
                                memberLight.scheduleSets.add(scheduleSet);
                            } else {
                                Log.e(TAG, "updateFromShareSetting, member light is null, targetAddress=" + targetMeshAddr + ",timerData=" + timerData);
                            }
                        }
                    }
                    getInstance().add(timer);
                }
                else {
                    // For an existing timer, the schedule set is looked up through its light or
                    // group. If none is found, a fresh one with the imported ids is attached to
                    // the target, and to group members, before it is filled below.
                    scheduleSet = getScheduleSet(timer);
                    if(scheduleSet == null) {
                        scheduleSet = new BltcScheduleSet();
                        scheduleSet.alarmIdStart = timerId;
                        scheduleSet.alarmIdStop = timerId+1;

                        if (targetMeshAddr < 0x8000) {
                            BltcLight light = BltcLights.getInstance().getByMeshAddress(targetMeshAddr);
                            if (light != null) {
                                light.scheduleSets.add(scheduleSet);
                            } else {
                                Log.d(TAG, "updateFromShareSetting, target light is null, targetAddress=" + targetMeshAddr + ",timerData=" + timerData);
                            }
                        } else {
                            BltcGroup group = BltcGroups.getInstance().getByMeshAddress(targetMeshAddr);

                            if (group != null) {
                                group.scheduleSets.add(scheduleSet);
                                ArrayList<Integer> members = group.getMembersAddresses();
                                for (int member = 0; member < members.size(); member++) {
                                    BltcLight memberLight = BltcLights.getInstance().getByMeshAddress(members.get(member));

                                    if (memberLight != null) {
                                        memberLight.scheduleSets.add(scheduleSet);
                                    } else {
                                        Log.e(TAG, "updateFromShareSetting, member light is null, targetAddress=" + targetMeshAddr + ",timerData=" + timerData);
                                    }
                                }
                            } else {
                                Log.e(TAG, "updateFromShareSetting, target group is null, targetAddress=" + targetMeshAddr + ",timerData=" + timerData);
                            }
                        }
                    }

                    //exist
                    timer.name = timerData.name;
                    // Runs after the lookup so a newly created set is filled too; it also resets
                    // the set's alarm ids from timerData.id.
                    updateScheduleSetByTimerData(scheduleSet, timerData);

                    //set schedule set data
                    if (targetMeshAddr < 0x8000) {
                        BltcLight light = BltcLights.getInstance().getByMeshAddress(targetMeshAddr);
                        // Looks up the light's set by alarmIdStart. When the light or the set is
                        // missing, the values are copied into a new set that is not added to the
                        // light.
                        BltcScheduleSet lightScheduleSet = (light != null) ? BltcScheduleSetController.getInstance().getScheduleSet(light.scheduleSets, scheduleSet.alarmIdStart) : null;
                        if(lightScheduleSet == null) {
                            lightScheduleSet = new BltcScheduleSet();
                            lightScheduleSet.alarmIdStart = scheduleSet.alarmIdStart;
                            lightScheduleSet.alarmIdStop = scheduleSet.alarmIdStart+1;
                        }
                        copyScheduleSetContent(scheduleSet, lightScheduleSet);
                    }
                    else {
                        BltcGroup group = BltcGroups.getInstance().getByMeshAddress(targetMeshAddr);
                        // Copies into the group's set matched by alarmIdStart, then into each
                        // member light's set. A member lacking a set gets one created and
                        // attached, and missing member lights are logged and skipped.
                        BltcScheduleSet groupScheduleSet = BltcScheduleSetController.getInstance().getScheduleSetByAlarmIdStart(group.scheduleSets, scheduleSet.alarmIdStart);
                        copyScheduleSetContent(scheduleSet, groupScheduleSet);

                        for(int member=0; member<group.getMemberSize(); member++) {
                            int addr = group.getMemberAddr(member);
                            BltcLight light = BltcLights.getInstance().getByMeshAddress(addr);
                            if (light == null) {
                                Log.e(TAG, "updateFromShareSetting, member light is null, targetAddress=" + targetMeshAddr + ",timerData=" + timerData);
                                continue;
                            }
                            BltcScheduleSet lightScheduleSet = BltcScheduleSetController.getInstance().getScheduleSet(light.scheduleSets, scheduleSet.alarmIdStart);

                            if(lightScheduleSet == null) {
                                lightScheduleSet = new BltcScheduleSet();
                                light.scheduleSets.add(lightScheduleSet);
                                lightScheduleSet.alarmIdStart = scheduleSet.alarmIdStart;
                                lightScheduleSet.alarmIdStop = scheduleSet.alarmIdStart+1;

                            }

                            copyScheduleSetContent(scheduleSet, lightScheduleSet);
                        }
                    }
                }
            }
        }

        Log.d(TAG, "updateFromShareSetting end");


    }

    /**
     * Copies mode, enable flag, week selections and start/stop date and time, but not the alarm
     * ids, so dst keeps its own alarmIdStart and alarmIdStop.
     */
    private void copyScheduleSetContent(BltcScheduleSet src, BltcScheduleSet dst) {
        dst.isWeekMode = src.isWeekMode;

        dst.enable = src.enable;

        dst.weekSelectStart = src.weekSelectStart;
        dst.startMonth = src.startMonth;
        dst.startDay = src.startDay;
        dst.startHour = src.startHour;
        dst.startMinute = src.startMinute;

        dst.weekSelectStop = src.weekSelectStop;
        dst.stopMonth = src.stopMonth;
        dst.stopDay = src.stopDay;
        dst.stopHour = src.stopHour;
        dst.stopMinute = src.stopMinute;
    }

    /**
     * The date flag picks the mode: true fills month and day, false fills week selections, and
     * hour and minute are set in both cases. An exception thrown inside the try block is logged,
     * which leaves the set partly updated.
     */
    private void updateScheduleSetByTimerData(BltcScheduleSet scheduleSet, TimerData timerData) {
        BltcAlarmInfo start = timerDataSettingToAlarmInfo(timerData.start);
        BltcAlarmInfo stop = timerDataSettingToAlarmInfo(timerData.end);

        try {
            scheduleSet.enable = timerData.enable;
            scheduleSet.alarmIdStart = timerData.id;
            scheduleSet.alarmIdStop = timerData.id + 1;
            if (timerData.date) {
                scheduleSet.isWeekMode = false;
                scheduleSet.startMonth = start.getMonth();
                scheduleSet.startDay = start.getDay();
                scheduleSet.stopMonth = stop.getMonth();
                scheduleSet.stopDay = stop.getDay();
            } else {
                scheduleSet.isWeekMode = true;
                scheduleSet.weekSelectStart = start.weekSelected;
                scheduleSet.weekSelectStop = stop.weekSelected;
            }
            scheduleSet.startHour = start.getHour();
            scheduleSet.startMinute = start.getMinute();
            scheduleSet.stopHour = stop.getHour();
            scheduleSet.stopMinute = stop.getMinute();
        }
        catch (Exception exp) {
            Log.e(TAG, "updateScheduleSetByTimerData,"+exp.toString());
        }
    }

    /**
     * Builds one Timer entry per distinct target address, in the order each target first appears,
     * and adds each timer's TimerData to it. A timer without a schedule set is left out, but its
     * target entry is still created.
     */
    public Timer[] convertToTimerSettingArray() {
        ArrayList<Timer> timerArrayList = new ArrayList<>();

        for(int timerIndex=0; timerIndex<getTimersCount(); timerIndex++) {
            BltcTimer timer = getTimer(timerIndex);
            Timer timerSetting = getTimerSetting(timerArrayList, timer.targetMeshAddr);

            if(timerSetting == null) {
                timerSetting = new Timer();
                timerSetting.id = timer.targetMeshAddr;
                timerArrayList.add(timerSetting);
            }

            TimerData timerData = convertToTimerData(timer);
            if(timerData != null) {
                addTimerData(timerSetting, timerData);
            }
        }

        Timer[] timerArray = timerArrayList.toArray(new Timer[timerArrayList.size()]);

        return timerArray;
    }

    /**
     * Reverse of updateScheduleSetByTimerData: the id carries alarmIdStart and date is the
     * negation of isWeekMode. Start and stop are encoded as setting strings holding either week
     * selections or month and day, plus hour and minute. Returns null when the schedule set is
     * missing.
     */
    private TimerData convertToTimerData(BltcTimer timer) {
        BltcScheduleSetController scheduleSetController = BltcScheduleSetController.getInstance();
        BltcScheduleSet scheduleSet = scheduleSetController.getSchebuleSet(timer);

        if(scheduleSet == null) {
            String targetName = "";
            if(timer.targetMeshAddr < 0x8000) {
                targetName = BltcLights.getInstance().getByMeshAddress(timer.targetMeshAddr).name;
            }
            else {
                targetName = BltcGroups.getInstance().getByMeshAddress(timer.targetMeshAddr).name;
            }
            Log.d(TAG, "Timer "+timer.name+" of "+targetName+" abnormal");
            return null;
        }

        TimerData timerData = new TimerData();
        timerData.name = timer.name;
        timerData.id = timer.alarmIdStart;
        timerData.enable = scheduleSet.enable;
        timerData.date = !scheduleSet.isWeekMode;

        BltcAlarmInfo start = new BltcAlarmInfo();
        start.setHour(scheduleSet.startHour);
        start.setMinute(scheduleSet.startMinute);
        start.setWeekMode(scheduleSet.isWeekMode);
        if(start.isWeekMode()) {
            start.setWeekSelected(scheduleSet.weekSelectStart);
        }
        else {
            start.setMonth(scheduleSet.startMonth);
            start.setDay(scheduleSet.startDay);
        }

        BltcAlarmInfo stop = new BltcAlarmInfo();
        stop.setHour(scheduleSet.stopHour);
        stop.setMinute(scheduleSet.stopMinute);
        stop.setWeekMode(scheduleSet.isWeekMode);
        if(stop.isWeekMode()) {
            stop.setWeekSelected(scheduleSet.weekSelectStop);
        }
        else {
            stop.setMonth(scheduleSet.stopMonth);
            stop.setDay(scheduleSet.stopDay);
        }

        timerData.start = alarmInfoToTimerSettingString(start);
        timerData.end = alarmInfoToTimerSettingString(stop);

        return timerData;
    }

    /**
     * Linear search of the entries built so far, by target address; null means the target has no
     * entry yet.
     */
    private Timer getTimerSetting(ArrayList<Timer> timerArrayList, int targetMeshAddr) {
        for(Timer timer: timerArrayList) {
            if(timer.id == targetMeshAddr) {
                return timer;
            }
        }

        return null;
    }

    /**
     * Timer record holding the target address, first alarm id, display name and short id.
     */
    public static class BltcTimer implements Serializable {
        public int targetMeshAddr;
        public int alarmIdStart;    //timerId is (alarmIdStart % 8)
        public String name;
        public int id;  //for ble to identify this timer

        public BltcTimer() {

        }

        public BltcTimer(TimerTable timerTable) {

            name = timerTable.name;
            targetMeshAddr = timerTable.targetMeshAddr;
            id = timerTable.timerId;
        }
    }

    /**
     * Holder of the list; mTimers is pointed at this list, so both names refer to one ArrayList.
     */
    private static class BltcTimersCoreData implements Serializable {
        ArrayList<BltcTimer> mTimers = new ArrayList<BltcTimer>();
    }
}
