// Stand-in for the mesh library's notification event: maps a notification's opcode to its event
// type and parses the payloads the app reads as objects; written from the app's calls only.
package com.telink.bluetooth.event;

import com.telink.bluetooth.light.NotificationInfo;
import com.telink.bluetooth.light.OnlineStatusNotificationParser;
import com.telink.bluetooth.light.Opcode;
import com.telink.util.Event;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NotificationEvent extends Event<String> {
    public static final String ONLINE_STATUS = "com.telink.bluetooth.light.EVENT_ONLINE_STATUS";
    private static final String GET_GROUP = "com.telink.bluetooth.light.EVENT_GET_GROUP";

    private static final Map<Integer, String> TYPES = new HashMap<>();

    static {
        TYPES.put(0xDC, ONLINE_STATUS);
        TYPES.put(0xD4, GET_GROUP);
        TYPES.put(0xC1, "com.telink.bluetooth.light.EVENT_GET_SCENE");
        TYPES.put(0xE7, "com.telink.bluetooth.light.EVENT_GET_ALARM");
        TYPES.put(0xE9, "com.telink.bluetooth.light.EVENT_GET_TIME");
        TYPES.put(0xEB, "com.telink.bluetooth.light.USER_ALL_NOTIFY");
        TYPES.put(0xC8, "com.telink.bluetooth.light.GET_DEVICE_STATE");
    }

    private final NotificationInfo args;

    private NotificationEvent(Object sender, String type, NotificationInfo args) {
        super(sender, type);
        this.args = args;
    }

    /** Routes notifications with this opcode to listeners of the given event type. */
    public static synchronized void register(Opcode opcode, String eventType) {
        TYPES.put(opcode.getValue() & 0xFF, eventType);
    }

    /** The event for a received notification, or null when no event type is bound to its opcode. */
    public static synchronized NotificationEvent of(Object sender, NotificationInfo info) {
        String type = TYPES.get(info.opcode);
        return type == null ? null : new NotificationEvent(sender, type, info);
    }

    public NotificationInfo getArgs() {
        return args;
    }

    /** Online status: a list of DeviceNotificationInfo; group reply: the little-endian group addresses. */
    public Object parse() {
        if (ONLINE_STATUS.equals(getType())) return OnlineStatusNotificationParser.parse(args.params);
        if (!GET_GROUP.equals(getType())) return null;
        List<Integer> groups = new ArrayList<>();
        for (int i = 0; i + 1 < args.params.length; i += 2) {
            groups.add((args.params[i] & 0xFF) | (args.params[i + 1] & 0xFF) << 8);
        }
        return groups;
    }
}
