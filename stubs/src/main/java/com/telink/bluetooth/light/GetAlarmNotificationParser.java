// Stand-in for the mesh library's alarm types; the app parses alarm bytes itself (BltcAlarmInfo),
// with the action in bits 0-3 and the type in bits 4-6 of the command byte.
package com.telink.bluetooth.light;

public class GetAlarmNotificationParser {
    public enum AlarmAction {
        OFF, ON, SCENE;

        public static AlarmAction valueOf(int value) {
            return value >= 0 && value < values().length ? values()[value] : null;
        }
    }

    public enum AlarmType {
        DAY, WEEK;

        public static AlarmType valueOf(int value) {
            return value >= 0 && value < values().length ? values()[value] : null;
        }
    }

    public static class AlarmInfo {
        public int index;
        public AlarmAction action;
        public AlarmType type;
        public Boolean status;
        public int month;

        public int getMonth() {
            return month;
        }
    }
}
