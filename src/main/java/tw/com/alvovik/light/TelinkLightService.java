/*
 * Thin wrapper over the library's LightAdapter, one per application, created by
 * TelinkLightApplication.doInit() and reached through Instance(). Scanning, connecting,
 * notification refresh and mesh updates go straight to the adapter. Commands go through the
 * advance strategy, whose callback finally calls adapter.sendCommand.
 */
package tw.com.alvovik.light;

import com.telink.bluetooth.light.AdvanceStrategy;
import com.telink.bluetooth.light.LeAutoConnectParameters;
import com.telink.bluetooth.light.LeRefreshNotifyParameters;
import com.telink.bluetooth.light.LeScanParameters;
import com.telink.bluetooth.light.LeUpdateParameters;
import com.telink.bluetooth.light.LightAdapter;
import com.telink.util.EventListener;

/**
 * The app's access to the mesh: started by TelinkLightApplication.doInit(), it scans, logs in,
 * moves lights into the mesh and sends commands through the library's LightAdapter. Commands pass
 * through MySampleAdvanceStrategy on their way to the adapter.
 */
public class TelinkLightService {

    private final LightAdapter adapter;
    private final AdvanceStrategy strategy = new MySampleAdvanceStrategy();

    TelinkLightService(EventListener<String> eventListener) {
        adapter = new LightAdapter(eventListener);
        // The strategy's tag and paramsLength are not forwarded; the adapter gets only the opcode,
        // the destination and the parameters.
        strategy.setCallback((opcode, dst, params, tag, paramsLength) -> adapter.sendCommand(opcode, dst, params));
        // Started here and stopped in stop(), so the strategy runs for the whole life of the
        // service.
        strategy.onStart();
    }

    /** The running service, or null before doInit(). */
    public static TelinkLightService Instance() {
        TelinkLightApplication app = TelinkLightApplication.getApp();
        // Also null after doDestroy(), which clears the application's reference.
        return app == null ? null : app.service;
    }

    public LightAdapter getAdapter() {
        return adapter;
    }

    /** 8 while in auto-connect mode. */
    public int getMode() {
        return adapter.getMode();
    }

    public void idleMode(boolean disconnect) {
        adapter.idleMode(disconnect);
    }

    public void startScan(LeScanParameters params) {
        adapter.startScan(params);
    }

    public void autoConnect(LeAutoConnectParameters params) {
        adapter.autoConnect(params);
    }

    public void autoRefreshNotify(LeRefreshNotifyParameters params) {
        adapter.autoRefreshNotify(params);
    }

    public void updateMesh(LeUpdateParameters params) {
        adapter.updateMesh(params);
    }

    public boolean sendCommandNoResponse(byte opcode, int meshAddress, byte[] params) {
        // Queued through the strategy with the full params length, no tag and both flags false;
        // the return value is the strategy's. params must not be null.
        return strategy.postCommand(opcode, meshAddress, params, params.length, null, false, false);
    }

    void stop() {
        strategy.onStop();
        // The strategy is stopped before the adapter goes idle and disconnects.
        adapter.idleMode(true);
    }
}
