/*
 * Models one alarm entry of a device. update decodes a raw record into an id, validity, the enable
 * flag, the action, the type, a scene id, a total count and a Calendar holding the date and time.
 * The getters and setters then read and change that same Calendar and the weekSelected array.
 * getDetailString renders everything as a multi-line text summary. Week days are indexed from
 * SUN=0 to SAT=6.
 */
package tw.com.alvovik.light.model;

import android.util.Log;

import com.telink.bluetooth.light.GetAlarmNotificationParser;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Calendar;

public class BltcAlarmInfo implements Serializable, Cloneable {
    public static final int SUN = 0;
    public static final int MON = 1;
    public static final int TUS = 2;
    public static final int WED = 3;
    public static final int THU = 4;
    public static final int FRI = 5;
    public static final int SAT = 6;

    public String TAG = getClass().getSimpleName();
    public int id;
    public boolean valid = false;
    public boolean enable;
    public GetAlarmNotificationParser.AlarmAction action;
    public GetAlarmNotificationParser.AlarmType type;
    public boolean[] weekSelected = new boolean[7];
    public int sceneId;
    public int totalCount;
    public Calendar cal = Calendar.getInstance();

    /**
     * Reads byte 0 as the marker (0xa5 means valid), 1 as the id, and 2 as the flags: the low 4
     * bits are the action, bits 4-6 the type and bit 7 the enable flag. Byte 3 is the 1-based
     * month, 4 the day or a week bitmask, 5 the hour, 6 the minute, 8 the scene id and 9 the
     * count. The array needs at least 10 bytes, or an ArrayIndexOutOfBoundsException is thrown.
     */
    public void update(byte[] data) {
        if (data[0] == (byte) 0xa5) {
            valid = true;
        } else {
            valid = false;
        }

        // Java bytes are signed, so a raw value above 127 arrives negative; for example 0x90
        // becomes -112.
        id = data[1];
        action = GetAlarmNotificationParser.AlarmAction.valueOf(data[2] & 0x0F);
        // For example, with data[2]=0x92: action = 0x92 & 0x0F = 2, type = (-110 >> 4) & 0x07 = 1,
        // and enable is true.
        type = GetAlarmNotificationParser.AlarmType.valueOf((data[2] >> 4) & 0x07);
        sceneId = data[8];
        totalCount = data[9];
        // The byte is sign-extended first, but masking with 0x80 keeps only bit 7, so the flag is
        // still correct for negative bytes.
        enable = (data[2] & 0x80) > 0;

        if (type == GetAlarmNotificationParser.AlarmType.DAY) {
            // Calendar months are 0-based, so device month 1 becomes 0 (January); getMonth and
            // getDetailString report that 0-based value.
            cal.set(Calendar.MONTH, data[3] - 1);
            cal.set(Calendar.DAY_OF_MONTH, data[4]);
            Arrays.fill(weekSelected, false);
        } else {
            // Bit i of byte 4 sets weekSelected[i], with bit 0 for Sunday; for example 0x41
            // selects SUN and SAT. In this branch the month and day already in cal are left
            // unchanged.
            for (int i = 0; i < 7; i++) {
                int mask = 1 << i;
                weekSelected[i] = ((byte) mask & data[4]) > 0;
            }
        }
        cal.set(Calendar.HOUR_OF_DAY, data[5]);
        cal.set(Calendar.MINUTE, data[6]);
        cal.set(Calendar.SECOND, 0);

        sceneId = data[8];
        totalCount = data[9];


        Log.d(TAG, "Alarm:" + Integer.toString(id) + " updated");
        String calTime = String.format("calendar time=%d:%d", cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE));
        Log.d(TAG, calTime);
    }

    /**
     * Writes one mark per day from SUN to SAT, with divideMark between them; for example, Sunday
     * and Saturday selected give "1_0_0_0_0_0_1".
     */
    private String getWeekSelectString(String selectOnMark, String selectOffMark, String divideMark) {
        StringBuilder builder = new StringBuilder();
        for (int i = SUN; i <= SAT; i++) {
            if (weekSelected[i]) {
                builder.append(selectOnMark);
            } else {
                builder.append(selectOffMark);
            }
            if (i < SAT) {
                builder.append(divideMark);
            }
        }
        return builder.toString();
    }

    /**
     * action and type must be non-null, as update or setWeekMode leave them, or the toString calls
     * throw a NullPointerException. A type other than WEEK or DAY prints only "type:" before the
     * Time line.
     */
    public String getDetailString() {
        StringBuilder builder = new StringBuilder();
        builder.append("AlarmId=" + Integer.toString(id));

        if (valid) {
            builder.append(",valid,");
        } else {
            builder.append(",invalid,");
        }

        if (enable) {
            builder.append("Enable\n");
        } else {
            builder.append("Disable\n");
        }

        builder.append("Action=" + action.toString() + "\n");
        if (action == GetAlarmNotificationParser.AlarmAction.SCENE) {
            builder.append("SceneId=" + Integer.toString(sceneId) + "\n");
        }

        builder.append( type.toString() + ":");
        if (type == GetAlarmNotificationParser.AlarmType.WEEK) {
            builder.append(getWeekSelectString("1", "0", "_") + "\n");
        } else if (type == GetAlarmNotificationParser.AlarmType.DAY) {
            builder.append(Integer.toString(cal.get(Calendar.MONTH)) + "/" + cal.get(Calendar.DAY_OF_MONTH) + "\n");
        }


        builder.append("Time=" + Integer.toString(cal.get(Calendar.HOUR_OF_DAY)) + ":" + Integer.toString(cal.get(Calendar.MINUTE)) + ":" + Integer.toString(cal.get(Calendar.SECOND)) + "\n");

        builder.append("Total Alarm conut=" + Integer.toString(totalCount) + "\n");


        return builder.toString();
    }

    /**
     * Returns the live array, so changes made by the caller show up here; setWeekSelected likewise
     * keeps the caller's array itself.
     */
    public boolean[] getWeekSelected() {
        return weekSelected;
    }

    public int getMonth() {
        return cal.get(Calendar.MONTH);
    }

    public int getDay() {
        return cal.get(Calendar.DAY_OF_MONTH);
    }

    public int getHour() {
        return cal.get(Calendar.HOUR_OF_DAY);
    }

    public int getMinute() {
        return cal.get(Calendar.MINUTE);
    }

    /**
     * month uses the 0-based Calendar numbering, as getMonth does.
     */
    public void setMonth(int month) {
        cal.set(Calendar.MONTH, month);
    }

    public void setDay(int day) {
        cal.set(Calendar.DAY_OF_MONTH, day);
    }

    public void setHour(int hour) {
        cal.set(Calendar.HOUR_OF_DAY, hour);
    }

    public void setMinute(int minute) {
        cal.set(Calendar.MINUTE, minute);
    }

    public void setWeekSelected(boolean[] weekSelected) {
        this.weekSelected = weekSelected;
    }

    public boolean isWeekMode() {
        return type == GetAlarmNotificationParser.AlarmType.WEEK;
    }

    /**
     * false always selects DAY, replacing whatever type update decoded.
     */
    public void setWeekMode(boolean weekMode) {
        if (weekMode) {
            type = GetAlarmNotificationParser.AlarmType.WEEK;
        } else {
            type = GetAlarmNotificationParser.AlarmType.DAY;
        }
    }
}
