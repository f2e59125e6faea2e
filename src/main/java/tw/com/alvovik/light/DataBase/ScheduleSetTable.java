/*
 * Room entity holding one schedule set per row, keyed by owner mesh address and alarm start id. A
 * BltcScheduleSet is flattened into it through update. Booleans are stored as ints and week
 * selections as strings via BltcUtil, and the paired getters turn them back. TimerHelper builds
 * new rows with the constructor and refreshes fetched rows with update before passing them to
 * ScheduleSetDao.
 */
package tw.com.alvovik.light.DataBase;

import android.arch.persistence.room.Entity;
import android.arch.persistence.room.PrimaryKey;

import tw.com.alvovik.light.model.BltcScheduleSet;
import tw.com.alvovik.light.util.BltcUtil;

@Entity(tableName = ScheduleSetTable.TABLE_NAME)
public class ScheduleSetTable {
    public static final String TABLE_NAME ="schedule_set_table";

    @PrimaryKey public int uid;         //PrimaryKey
    /**
     * Holds a light, group or group-member address; TimerHelper finds rows by this address plus
     * the schedule name.
     */
    public int ownerAddress;    //外來key
    public String name;
    public int enable;
    public int isWeekMode;
    public int alarmIdStart;
    public int alarmIdStop;
    public int sceneId;
    public String weekSelectStart;
    public String weekSelectStop;
    public int startMonth;
    public int startDay;
    public int startHour;
    public int startMinute;
    public int stopMonth;
    public int stopDay;
    public int stopHour;
    public int stopMinute;

    public ScheduleSetTable(){}

    public ScheduleSetTable(int lightMeshAddress, BltcScheduleSet scheduleSet){
        update(lightMeshAddress, scheduleSet);
    }

    /**
     * Overwrites every column from scheduleSet, uid included. A null scheduleSet throws on the
     * first line and the catch absorbs it, so every field keeps its old value. An exception
     * further down leaves the earlier fields already set.
     */
    public void update(int lightMeshAddress, BltcScheduleSet scheduleSet){
        try {
            // Key is address times 100 plus alarm start id: owner 5 with alarmIdStart 3 gives 503,
            // the same value TimerTable computes for that timer.
            uid = lightMeshAddress * 100 + scheduleSet.alarmIdStart;
            ownerAddress = lightMeshAddress;
            name = scheduleSet.name;
            setEnableByBoolean(scheduleSet.enable);
            setIsWeekModeByBoolean(scheduleSet.isWeekMode);
            alarmIdStart = scheduleSet.alarmIdStart;
            alarmIdStop = scheduleSet.alarmIdStop;
            sceneId = scheduleSet.sceneId;
            setWeekSelectStartByBoolaen(scheduleSet.weekSelectStart);
            setWeekSelectStopByBoolaen(scheduleSet.weekSelectStop);
            startMonth = scheduleSet.startMonth;
            startDay = scheduleSet.startDay;
            startHour = scheduleSet.startHour;
            startMinute = scheduleSet.startMinute;
            stopMonth = scheduleSet.stopMonth;
            stopDay = scheduleSet.stopDay;
            stopHour = scheduleSet.stopHour;
            stopMinute = scheduleSet.stopMinute;
        }catch (Exception e){
        }
    }

    public void setEnableByBoolean(boolean b){
        enable = BltcUtil.booleanToInt(b);
    }

    public boolean getEnableOfBoolean(){
        return BltcUtil.intToBoolean(enable);
    }

    public void setIsWeekModeByBoolean(boolean b){
        isWeekMode = BltcUtil.booleanToInt(b);
    }

    public boolean getIsWeekModeOfBoolean(){
        return BltcUtil.intToBoolean(isWeekMode);
    }

    public void setWeekSelectStartByBoolaen(boolean[] startSelect){
        weekSelectStart = BltcUtil.booleanArrayToString(startSelect);
    }

    public boolean[] getWeekSelectStartOfBooleanArray(){
        return BltcUtil.stringToBooleanArray(weekSelectStart);
    }

    public void setWeekSelectStopByBoolaen(boolean[] startSelect){
        weekSelectStop = BltcUtil.booleanArrayToString(startSelect);
    }

    public boolean[] getWeekSelectStopOfBooleanArray(){
        return BltcUtil.stringToBooleanArray(weekSelectStop);
    }
}
