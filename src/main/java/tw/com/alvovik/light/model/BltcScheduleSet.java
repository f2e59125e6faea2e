/*
 * Describes one on/off schedule entry with a start and a stop alarm, each identified by an alarm
 * id and either a set of weekdays (week mode) or a month and day (date mode), plus a time of day.
 * It can be filled from a ScheduleSetTable record, turned into Calendar values for the start and
 * stop moments, copied with clone and ordered by start alarm id. toString prints either the
 * weekday or the date fields depending on isWeekMode.
 */
package tw.com.alvovik.light.model;

import java.io.Serializable;
import java.util.Calendar;

import tw.com.alvovik.light.DataBase.ScheduleSetTable;
import tw.com.alvovik.light.util.BltcUtil;

public class BltcScheduleSet implements Serializable, Cloneable, Comparable<BltcScheduleSet>
{
    public String name;

    public boolean enable = true;

    //true:weekSelect, false:dateSelect
    public boolean isWeekMode;
    public static final int ACTION_OFF = 0;
    public static final int ACTION_ON = 1;
    public static final int ACTION_SCENE = 2;

    public int alarmIdStart;
    public int alarmIdStop;
    //scene id used for scene mode
    public int sceneId;

    public static final int SUNDAY = 0;
    public static final int MONDAY = 1;
    public static final int TUESDAY = 2;
    public static final int WEDNESDAT = 3;
    public static final int THURSDAY = 4;
    public static final int FRIDAY = 5;
    public static final int SATURDAY = 6;

    //index 0:Sunday, index 1: Monday...
    public boolean[] weekSelectStart = {false,false,false,false,false,false,false};
    //index 0:Sunday, index 1: Monday...
    public boolean[] weekSelectStop = {false,false,false,false,false,false,false};
    //for date mode only
    public int startMonth;
    public int startDay;
    //start time of day
    public int startHour;
    public int startMinute;

    //for date mode only
    public int stopMonth;
    public int stopDay;
    //stop time of day
    public int stopHour;
    public int stopMinute;

    public BltcScheduleSet() {}

    public BltcScheduleSet(ScheduleSetTable table)
    {
        this.name = table.name;
        this.enable = table.getEnableOfBoolean();
        this.isWeekMode = table.getIsWeekModeOfBoolean();
        this.alarmIdStart = table.alarmIdStart;
        this.alarmIdStop = table.alarmIdStop;
        this.sceneId = table.sceneId;

        // The weekday arrays are replaced by whatever arrays the table returns, not the default
        // all-false arrays.
        this.weekSelectStart = table.getWeekSelectStartOfBooleanArray();
        this.weekSelectStop = table.getWeekSelectStopOfBooleanArray();

        this.startMonth = table.startMonth;
        this.startDay = table.startDay;
        this.startHour = table.startHour;
        this.startMinute= table.startMinute;

        this.stopMonth = table.stopMonth;
        this.stopDay = table.stopDay;
        this.stopHour = table.stopHour;
        this.stopMinute = table.stopMinute;

    }

    public Calendar converStartToCalendar()
    {
        // The calendar starts at the current moment, so the year and the milliseconds stay those
        // of now; only month, day, hour, minute and second are overwritten.
        Calendar cal = Calendar.getInstance();

        // startMonth goes in unchanged, so it is read as a zero-based Calendar month where 0 is
        // January; with the default lenient calendar, out-of-range days roll over into the next
        // month.
        cal.set(Calendar.MONTH,startMonth);
        cal.set(Calendar.DAY_OF_MONTH,startDay);
        cal.set(Calendar.HOUR_OF_DAY,startHour);
        cal.set(Calendar.MINUTE,startMinute);
        cal.set(Calendar.SECOND,0);
        return cal;
    }


    public Calendar converStopToCalendar()
    {
        // Same steps as the start conversion, with the stop fields.
        Calendar cal = Calendar.getInstance();

        cal.set(Calendar.MONTH,stopMonth);
        cal.set(Calendar.DAY_OF_MONTH,stopDay);
        cal.set(Calendar.HOUR_OF_DAY,stopHour);
        cal.set(Calendar.MINUTE,stopMinute);
        cal.set(Calendar.SECOND,0);
        return cal;
    }
    @Override
    public Object clone() throws CloneNotSupportedException {
        // Object.clone copies fields shallowly, so the clone shares the two weekday arrays with
        // the original and changes to one show in the other.
        return super.clone();
    }

    @Override
    public int compareTo(BltcScheduleSet BltcScheduleSet) {

        // Orders sets by ascending start alarm id, e.g. 4 before 7.
        return (alarmIdStart - BltcScheduleSet.alarmIdStart);
    }

    @Override
    public String toString() {

        StringBuilder s =new StringBuilder();

        // Starts with Object.toString, the class name and hash code, before the schedule fields.
        s.append(super.toString() + ",");

        if(isWeekMode == true) {
            s.append(name + ",WeekMode");
            if (enable == true)
                s.append(",enable");
            else
                s.append(",disable");
            s.append("\nStart,alarmId=" + alarmIdStart);
            s.append(",weekSelect=" + BltcUtil.booleanArrayToString(weekSelectStart));
            // Hour and minute are not zero-padded, so 7:05 prints as 7:5.
            s.append(",time=" + startHour + ":" + startMinute);

            s.append("\nStop,alarmId=" + alarmIdStop);
            s.append(",weekSelect=" + BltcUtil.booleanArrayToString(weekSelectStop));
            s.append(",time=" + stopHour + ":" + stopMinute);
        }else
        {
            s.append(name + ",DateMode");
            if (enable == true)
                s.append(",enable");
            else
                s.append(",disable");

            s.append("\nStart,alarmId=" + alarmIdStart);
            s.append(",date,month=" + startMonth + ",day=" + startDay);
            s.append(",time=" + startHour + ":" + startMinute);

            s.append("\nStop,alarmId=" + alarmIdStop);
            s.append(",date,month=" + stopMonth + ",day=" + stopDay);
            s.append(",time=" + stopHour + ":" + stopMinute);
        }

        return s.toString();

    }
}
