// Stand-in for the mesh library's parameter sets (scan, login, update, notify refresh): values by key.
package com.telink.bluetooth.light;

import java.util.HashMap;
import java.util.Map;

public class Parameters {
    public static final String PARAM_MESH_NAME = "com.telink.bluetooth.light.PARAM_MESH_NAME";
    static final String PARAM_PASSWORD = "com.telink.bluetooth.light.PARAM_PASSWORD";
    static final String PARAM_NEW_MESH_NAME = "com.telink.bluetooth.light.PARAM_NEW_MESH_NAME";
    static final String PARAM_NEW_PASSWORD = "com.telink.bluetooth.light.PARAM_NEW_PASSWORD";
    static final String PARAM_OUT_OF_MESH = "com.telink.bluetooth.light.PARAM_OUT_OF_MESH";
    static final String PARAM_TIMEOUT_SECONDS = "com.telink.bluetooth.light.PARAM_TIMEOUT_SECONDS";
    static final String PARAM_SCAN_SINGLE = "com.telink.bluetooth.light.PARAM_SCAN_SINGLE";
    static final String PARAM_SCAN_MAC = "com.telink.bluetooth.light.PARAM_SCAN_MAC";
    static final String PARAM_DEVICE_LIST = "com.telink.bluetooth.light.PARAM_DEVICE_LIST";
    static final String PARAM_AUTO_ENABLE_NOTIFICATION = "com.telink.bluetooth.light.PARAM_AUTO_ENABLE_NOTIFICATION";
    static final String PARAM_REFRESH_REPEAT_COUNT = "com.telink.bluetooth.light.PARAM_REFRESH_REPEAT_COUNT";
    static final String PARAM_REFRESH_INTERVAL = "com.telink.bluetooth.light.PARAM_REFRESH_INTERVAL";

    final Map<String, Object> values = new HashMap<>();

    public static LeUpdateParameters createUpdateParameters() {
        return new LeUpdateParameters();
    }

    public static LeAutoConnectParameters createAutoConnectParameters() {
        return new LeAutoConnectParameters();
    }

    public static LeRefreshNotifyParameters createRefreshNotifyParameters() {
        return new LeRefreshNotifyParameters();
    }

    public String getString(String key) {
        return (String) values.get(key);
    }

    int getInt(String key, int fallback) {
        Object value = values.get(key);
        return value == null ? fallback : (Integer) value;
    }

    boolean getBoolean(String key) {
        return Boolean.TRUE.equals(values.get(key));
    }
}
