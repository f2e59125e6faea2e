/*
 * Application object that owns the single TelinkLightService and the current mesh, reachable
 * through the static getApp(), and routes mesh events to listeners registered per event type. The
 * service is handed dispatchEvent as its listener, so library events reach the registered
 * listeners on the thread the service reports them from.
 */
package tw.com.alvovik.light;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.telink.bluetooth.event.MeshEvent;
import com.telink.bluetooth.light.DeviceInfo;
import com.telink.util.Event;
import com.telink.util.EventListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import tw.com.alvovik.light.model.Mesh;

/**
 * The application: holds the current mesh, starts the light service (doInit) and passes the mesh
 * events to the listeners registered by type.
 */
public class TelinkLightApplication extends Application {

    private static final String TAG = "TelinkLightApplication";
    /**
     * Every access synchronizes on the map itself.
     */
    private final Map<String, List<EventListener<String>>> listeners = new HashMap<>();
    /**
     * Set in onCreate(), so it is null before the application has been created.
     */
    private static TelinkLightApplication app;

    /** Set when the app's screens leave the foreground; screens that care clear it on resume. */
    public static boolean isBackstage = false;

    TelinkLightService service;
    private Mesh mesh;

    public static TelinkLightApplication getApp() {
        return app;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        app = this;
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // Set when the app's UI is hidden.
        if (level == TRIM_MEMORY_UI_HIDDEN) isBackstage = true;
    }

    /** Starts the light service and then tells the listeners it is connected. */
    public void doInit() {
        // The service is created once; a repeated doInit() only repeats the connected event.
        if (service == null) service = new TelinkLightService(this::dispatchEvent);
        // Posted rather than dispatched directly, so a listener registered on the main thread
        // right after doInit() still receives the event.
        new Handler(Looper.getMainLooper()).post(() ->
                dispatchEvent(new MeshEvent(service, "com.telink.bluetooth.light.EVENT_SERVICE_CONNECTED")));
    }

    public void doDestroy() {
        if (service != null) service.stop();
        service = null;
    }

    public void addEventListener(String eventType, EventListener<String> listener) {
        synchronized (listeners) {
            List<EventListener<String>> list = listeners.computeIfAbsent(eventType, k -> new ArrayList<>());
            // Adding the same listener twice for one type has no effect.
            if (!list.contains(listener)) list.add(listener);
        }
    }

    public void removeEventListener(EventListener<String> listener) {
        synchronized (listeners) {
            // Removes the listener from every event type.
            for (List<EventListener<String>> list : listeners.values()) list.remove(listener);
        }
    }

    public void removeEventListener(String eventType, EventListener<String> listener) {
        synchronized (listeners) {
            List<EventListener<String>> list = listeners.get(eventType);
            if (list != null) list.remove(listener);
        }
    }

    private void dispatchEvent(Event<String> event) {
        List<EventListener<String>> copy;
        synchronized (listeners) {
            List<EventListener<String>> list = listeners.get(event.getType());
            if (list == null) return;
            // Listeners run on a copy, outside the lock, so a listener may add or remove listeners
            // during dispatch without a ConcurrentModificationException.
            copy = new ArrayList<>(list);
        }
        for (EventListener<String> listener : copy) listener.performed(event);
    }

    /** The current mesh; an empty one before any is set up, which an import on a new phone fills in. */
    public Mesh getMesh() {
        // Lazily created and kept, so every caller shares one instance.
        if (mesh == null) mesh = new Mesh();
        return mesh;
    }

    public void setupMesh(Mesh mesh) {
        this.mesh = mesh;
    }

    public boolean isEmptyMesh() {
        // Unlike getMesh() this never creates a mesh; a missing name or password counts as empty.
        return mesh == null || TextUtils.isEmpty(mesh.name) || TextUtils.isEmpty(mesh.password);
    }

    /** The light the phone is connected to, or null. */
    public DeviceInfo getConnectDevice() {
        // Also null after doDestroy().
        return service == null ? null : service.getAdapter().getConnectDevice();
    }

    public void saveLog(String msg) {
        Log.i(TAG, msg);
    }
}
