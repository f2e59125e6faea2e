// Stand-in for the mesh library's connection engine: scans, logs in, moves a light into a mesh and
// sends commands, over the stand-in mesh of lights (standin.StandInMesh) in place of a radio.
// Events reach the given listener on the main thread.
package com.telink.bluetooth.light;

import android.os.Handler;
import android.os.Looper;

import com.telink.bluetooth.event.DeviceEvent;
import com.telink.bluetooth.event.LeScanEvent;
import com.telink.bluetooth.event.NotificationEvent;
import com.telink.util.Event;
import com.telink.util.EventListener;

import java.util.List;

import standin.StandInMesh;

public class LightAdapter {
    private static final int MODE_IDLE = 1;
    private static final int MODE_SCAN_MESH = 2;
    private static final int MODE_UPDATE_MESH = 4;
    private static final int MODE_AUTO_CONNECT_MESH = 8;

    private static final int STATUS_CONNECTING = 0;
    private static final int STATUS_LOGIN = 3;
    private static final int STATUS_LOGOUT = 4;
    private static final int STATUS_UPDATE_MESH_COMPLETED = 10;
    private static final int STATUS_UPDATE_MESH_FAILURE = 12;

    private final EventListener<String> listener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /** Token of the pending work of the current mode (scan hits, timeout, login, refresh). */
    private final Object work = new Object();
    private volatile int mode = MODE_IDLE;
    private volatile StandInMesh.Light connected;

    public LightAdapter(EventListener<String> listener) {
        this.listener = listener;
        StandInMesh.onlineChanged = light -> {
            StandInMesh.Light via = connected;
            if (via != null) fire(NotificationEvent.of(this, StandInMesh.onlineStatus(via)));
        };
    }

    public int getMode() {
        return mode;
    }

    /** The light the phone is connected to, or null. */
    public DeviceInfo getConnectDevice() {
        StandInMesh.Light light = connected;
        return light == null ? null : deviceInfo(light, STATUS_LOGIN);
    }

    public void idleMode(boolean disconnect) {
        handler.removeCallbacksAndMessages(work);
        mode = MODE_IDLE;
        StandInMesh.Light light = connected;
        if (disconnect && light != null) {
            connected = null;
            fire(new DeviceEvent(this, DeviceEvent.STATUS_CHANGED, deviceInfo(light, STATUS_LOGOUT)));
        }
    }

    public void startScan(LeScanParameters params) {
        handler.removeCallbacksAndMessages(work);
        mode = MODE_SCAN_MESH;
        boolean single = params.getBoolean(Parameters.PARAM_SCAN_SINGLE);
        List<StandInMesh.Light> found = StandInMesh.scan(params.getString(Parameters.PARAM_MESH_NAME),
                params.getString(Parameters.PARAM_OUT_OF_MESH), params.getString(Parameters.PARAM_SCAN_MAC));
        for (StandInMesh.Light light : found) {
            handler.postDelayed(() -> {
                if (single) idleMode(false);
                listener.performed(new LeScanEvent(this, LeScanEvent.LE_SCAN, deviceInfo(light, 0)));
            }, work, 0);
        }
        handler.postDelayed(() -> {
            mode = MODE_IDLE;
            listener.performed(new LeScanEvent(this, LeScanEvent.LE_SCAN_TIMEOUT, null));
        }, work, params.getInt(Parameters.PARAM_TIMEOUT_SECONDS, 10) * 1000L);
    }

    /** Logs in to a light of the named mesh, looking again every 3 s until one is in reach; a wrong password logs out again. */
    public void autoConnect(LeAutoConnectParameters params) {
        handler.removeCallbacksAndMessages(work);
        mode = MODE_AUTO_CONNECT_MESH;
        login(params);
    }

    private void login(LeAutoConnectParameters params) {
        List<StandInMesh.Light> found = StandInMesh.scan(params.getString(Parameters.PARAM_MESH_NAME), null, null);
        if (found.isEmpty()) {
            handler.postDelayed(() -> login(params), work, 3000);
            return;
        }
        StandInMesh.Light light = found.get(0);
        fire(new DeviceEvent(this, DeviceEvent.STATUS_CHANGED, deviceInfo(light, STATUS_CONNECTING)));
        if (!light.password.equals(params.getString(Parameters.PARAM_PASSWORD))) {
            fire(new DeviceEvent(this, DeviceEvent.STATUS_CHANGED, deviceInfo(light, STATUS_LOGOUT)));
            return;
        }
        connected = light;
        fire(new DeviceEvent(this, DeviceEvent.STATUS_CHANGED, deviceInfo(light, STATUS_LOGIN)));
        if (params.getBoolean(Parameters.PARAM_AUTO_ENABLE_NOTIFICATION)) fire(NotificationEvent.of(this, StandInMesh.onlineStatus(light)));
    }

    /** Asks the mesh for its online status the given number of times. */
    public void autoRefreshNotify(LeRefreshNotifyParameters params) {
        int interval = params.getInt(Parameters.PARAM_REFRESH_INTERVAL, 1000);
        for (int i = 1; i <= params.getInt(Parameters.PARAM_REFRESH_REPEAT_COUNT, 1); i++) {
            handler.postDelayed(() -> {
                StandInMesh.Light light = connected;
                if (light != null) listener.performed(NotificationEvent.of(this, StandInMesh.onlineStatus(light)));
            }, work, (long) i * interval);
        }
    }

    /** Gives the listed light the new mesh name, password and its mesh address, and connects to it. */
    public void updateMesh(LeUpdateParameters params) {
        handler.removeCallbacksAndMessages(work);
        mode = MODE_UPDATE_MESH;
        DeviceInfo device = ((DeviceInfo[]) params.values.get(Parameters.PARAM_DEVICE_LIST))[0];
        StandInMesh.Light light = StandInMesh.update(device.macAddress, params.getString(Parameters.PARAM_MESH_NAME),
                params.getString(Parameters.PARAM_PASSWORD), params.getString(Parameters.PARAM_NEW_MESH_NAME),
                params.getString(Parameters.PARAM_NEW_PASSWORD), device.meshAddress);
        mode = MODE_IDLE;
        DeviceInfo result = new DeviceInfo();
        result.macAddress = device.macAddress;
        if (light != null) {
            connected = light;
            result = deviceInfo(light, STATUS_UPDATE_MESH_COMPLETED);
        } else result.status = STATUS_UPDATE_MESH_FAILURE;
        fire(new DeviceEvent(this, DeviceEvent.STATUS_CHANGED, result));
    }

    /** Sends a command through the connected light; false when not connected. */
    public boolean sendCommand(byte opcode, int address, byte[] params) {
        StandInMesh.Light light = connected;
        if (light == null) return false;
        for (NotificationInfo reply : StandInMesh.send(light, opcode, address, params)) {
            NotificationEvent event = NotificationEvent.of(this, reply);
            if (event != null) fire(event);
        }
        return true;
    }

    private void fire(Event<String> event) {
        handler.post(() -> listener.performed(event));
    }

    private static DeviceInfo deviceInfo(StandInMesh.Light light, int status) {
        DeviceInfo info = new DeviceInfo();
        info.status = status;
        info.macAddress = light.mac;
        info.meshAddress = light.address;
        info.meshName = light.meshName;
        info.deviceName = light.meshName;
        info.productUUID = light.type;
        return info;
    }
}
