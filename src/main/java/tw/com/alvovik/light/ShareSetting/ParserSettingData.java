/*
 * Converts the app's mesh settings to and from the JSON text that one phone sends to another.
 * getSettingString() gathers the mesh name and password and the arrays made by the light, group
 * and timer stores into a Setting and serialises it with Gson. parse() reads such text back and
 * fills in empty arrays, so callers can iterate without null checks. The static helpers convert
 * MAC and alarm notation between the shared text form and the app's own types.
 */
package tw.com.alvovik.light.ShareSetting;

import android.util.Log;

import com.google.gson.Gson;

import java.util.Arrays;
import java.util.Locale;

import tw.com.alvovik.light.TelinkLightApplication;
import tw.com.alvovik.light.model.BltcAlarmInfo;
import tw.com.alvovik.light.model.BltcGroups;
import tw.com.alvovik.light.model.BltcLights;
import tw.com.alvovik.light.model.BltcTimers;
import tw.com.alvovik.light.model.Mesh;

/**
 * The settings shared from one phone to another: mesh name and password, lights, groups, scenes
 * and timers, sent as Gson JSON. The field names are the JSON keys.
 */
public class ParserSettingData {
    private static final String TAG = ParserSettingData.class.getSimpleName();

    /**
     * Top-level JSON object; parse() requires name and pw and treats any other missing array as
     * empty.
     */
    public static class Setting {
        public String name;
        public String pw;
        public LightSetting[] light;
        public Group[] group;
        /** Light scenes (id below 0x8000) and group scenes (id from 0x8000) together. */
        public Scene[] scene;
        public Timer[] timer;
    }

    public static class LightSetting {
        public int id;
        public String name;
        /** Last 8 hex digits of the MAC, lower case, without ':'. */
        public String mac;
        public int type;
    }

    public static class Group {
        public int id;
        public String name;
        public Member[] list;
    }

    public static class Member {
        public int id;
    }

    public static class Scene {
        public int id;
        public SceneData[] scene;
    }

    public static class SceneData {
        public int scene_id;
        public String name;
    }

    public static class Timer {
        /** Target mesh address, a light or a group. */
        public int id;
        public TimerData[] timer;
    }

    public static class TimerData {
        /** alarmIdStart; the stop alarm is id + 1. */
        public int id;
        public String name;
        public boolean enable;
        /** true: date mode, false: week mode. */
        public boolean date;
        public String start;
        public String end;
    }

    /**
     * Builds the setting from the current mesh, lights, groups, scenes and timers.
     */
    public static String getSettingString() {
        // Depends on TelinkLightApplication.getApp() being set, which happens in the application's
        // onCreate().
        Mesh mesh = TelinkLightApplication.getApp().getMesh();
        Setting setting = new Setting();
        setting.name = mesh.name;
        setting.pw = mesh.password;
        setting.light = BltcLights.getInstance().convertToLightSettingArray();
        setting.group = BltcGroups.getInstance().convertToGroupSettingArray();
        Scene[] lightScenes = BltcLights.getInstance().convertToLightSceneArray();
        Scene[] groupScenes = BltcGroups.getInstance().convertToGroupSceneSettingArray();
        // Light scenes come first and group scenes after them: with 3 light scenes and 2 group
        // scenes the array has 5 entries, and the group scenes sit at 3 and 4.
        setting.scene = Arrays.copyOf(lightScenes, lightScenes.length + groupScenes.length);
        System.arraycopy(groupScenes, 0, setting.scene, lightScenes.length, groupScenes.length);
        setting.timer = BltcTimers.getInstance().convertToTimerSettingArray();
        return new Gson().toJson(setting);
    }

    /**
     * Reads a received setting back. Gives null when the text is not a setting. Missing arrays
     * come back empty, since the readers walk them without checks.
     */
    public static Setting parse(String settingString) {
        Setting setting;
        try {
            // Malformed JSON makes Gson throw, which is logged and turned into null; an empty
            // string makes Gson return null, which the next check catches.
            setting = new Gson().fromJson(settingString, Setting.class);
        } catch (Exception e) {
            Log.d(TAG, "parse, " + e.toString());
            return null;
        }
        // Without both a mesh name and a password the text is not taken as a setting.
        if (setting == null || setting.name == null || setting.pw == null) {
            return null;
        }
        if (setting.light == null) setting.light = new LightSetting[0];
        if (setting.group == null) setting.group = new Group[0];
        if (setting.scene == null) setting.scene = new Scene[0];
        if (setting.timer == null) setting.timer = new Timer[0];
        // The nested arrays get the same treatment, one level down.
        for (Group group : setting.group) {
            if (group.list == null) group.list = new Member[0];
        }
        for (Scene scene : setting.scene) {
            if (scene.scene == null) scene.scene = new SceneData[0];
        }
        for (Timer timer : setting.timer) {
            if (timer.timer == null) timer.timer = new TimerData[0];
        }
        return setting;
    }

    /**
     * "ccddeeff" to the app's notation "CC:DD:EE:FF".
     */
    public static String settingMacToLightMac(String mac) {
        if (mac == null) {
            return null;
        }
        // Colons already present are removed first, so "cc:dd:ee:ff" and "ccddeeff" give the same
        // result.
        mac = mac.replace(":", "").toUpperCase(Locale.US);
        StringBuilder builder = new StringBuilder();
        // Groups of two characters; an odd length leaves a final single character, e.g. "abc"
        // becomes "AB:C", and an empty string stays empty.
        for (int i = 0; i < mac.length(); i += 2) {
            if (i > 0) {
                builder.append(':');
            }
            builder.append(mac, i, Math.min(i + 2, mac.length()));
        }
        return builder.toString();
    }

    /**
     * Appends by copying into an array one longer, so each call costs the current length; a null
     * array becomes a one-element array.
     */
    public static void addTimerData(Timer timer, TimerData timerData) {
        if (timer.timer == null) {
            timer.timer = new TimerData[]{timerData};
        } else {
            timer.timer = Arrays.copyOf(timer.timer, timer.timer.length + 1);
            timer.timer[timer.timer.length - 1] = timerData;
        }
    }

    /**
     * Week mode: "W" and the flags Sun..Sat, e.g. "W0111110,07:30". Date mode: "D" and the 1-based
     * month / day, e.g. "D03/15,07:30".
     */
    public static String alarmInfoToTimerSettingString(BltcAlarmInfo alarmInfo) {
        StringBuilder builder = new StringBuilder();
        if (alarmInfo.isWeekMode()) {
            builder.append('W');
            // One flag per day from SUN to SAT in that order, '1' for a selected day.
            for (int i = BltcAlarmInfo.SUN; i <= BltcAlarmInfo.SAT; i++) {
                builder.append(alarmInfo.weekSelected[i] ? '1' : '0');
            }
        } else {
            // BltcAlarmInfo holds the month 0-based, hence the + 1 when written.
            builder.append(String.format(Locale.US, "D%02d/%02d", alarmInfo.getMonth() + 1, alarmInfo.getDay()));
        }
        // Both forms end in the same ",HH:MM" part, two digits each.
        builder.append(String.format(Locale.US, ",%02d:%02d", alarmInfo.getHour(), alarmInfo.getMinute()));
        return builder.toString();
    }

    /**
     * The inverse of alarmInfoToTimerSettingString; null when the text cannot be read.
     */
    public static BltcAlarmInfo timerDataSettingToAlarmInfo(String timerString) {
        // Any failure, such as a missing comma, a string too short or a non-number, is caught and
        // gives null.
        try {
            BltcAlarmInfo alarmInfo = new BltcAlarmInfo();
            String[] parts = timerString.split(",");
            String[] time = parts[1].split(":");
            // Only the first character picks the mode; anything other than 'W' is read as date
            // mode.
            boolean weekMode = parts[0].charAt(0) == 'W';
            alarmInfo.setWeekMode(weekMode);
            if (weekMode) {
                for (int i = BltcAlarmInfo.SUN; i <= BltcAlarmInfo.SAT; i++) {
                    // Flag i sits at position i + 1, just after the 'W'; in "W0111110,07:30" the
                    // flags are 0111110 and the time is 07:30.
                    alarmInfo.weekSelected[i] = parts[0].charAt(i + 1) == '1';
                }
            } else {
                // Example "D03/15,07:30": "03/15" gives month 3, stored as 2, and day 15.
                String[] date = parts[0].substring(1).split("/");
                alarmInfo.setMonth(Integer.parseInt(date[0]) - 1);
                alarmInfo.setDay(Integer.parseInt(date[1]));
            }
            alarmInfo.setHour(Integer.parseInt(time[0]));
            alarmInfo.setMinute(Integer.parseInt(time[1]));
            return alarmInfo;
        } catch (Exception e) {
            Log.d(TAG, "timerDataSettingToAlarmInfo, " + timerString + ", " + e.toString());
            return null;
        }
    }
}
