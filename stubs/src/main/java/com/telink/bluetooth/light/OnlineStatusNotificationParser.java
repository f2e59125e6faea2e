// Stand-in for the mesh library's online-status parser. Payload: 4 bytes per light, [mesh address,
// online (0 = offline), brightness (0 = off), type code].
package com.telink.bluetooth.light;

import java.util.ArrayList;
import java.util.List;

public class OnlineStatusNotificationParser {
    public static class DeviceNotificationInfo {
        public int meshAddress;
        public int brightness;
        public ConnectionStatus connectionStatus;
        public int reserve;
    }

    public static List<DeviceNotificationInfo> parse(byte[] params) {
        List<DeviceNotificationInfo> list = new ArrayList<>();
        for (int i = 0; i + 3 < params.length; i += 4) {
            DeviceNotificationInfo info = new DeviceNotificationInfo();
            info.meshAddress = params[i] & 0xFF;
            info.brightness = params[i + 2] & 0xFF;
            info.connectionStatus = params[i + 1] == 0 ? ConnectionStatus.OFFLINE
                    : info.brightness == 0 ? ConnectionStatus.OFF : ConnectionStatus.ON;
            info.reserve = params[i + 3] & 0xFF;
            list.add(info);
        }
        return list;
    }
}
