/*
 * Logs into an already provisioned mesh, finds which lights are missing from BltcLights, and reads
 * each one's details into the local model and database. Auto-connect runs first. After login, a
 * broadcast status query (plus any online notifications) fills syncLights with unknown mesh
 * addresses. startSync then walks that list by syncLightCnt, queuing a MAC read, a firmware read
 * and, for group-capable lights, a group-table read on MeshCmdQueue; each step's callback starts
 * the next. When the index passes the list, all lights and groups are saved, completion is
 * reported, and stop() unregisters everything. A 20-second timeout ends the run if login never
 * happens.
 */
package tw.com.alvovik.light.MeshCommand;

import android.os.Handler;
import android.util.Log;

import com.telink.bluetooth.event.DeviceEvent;
import com.telink.bluetooth.event.NotificationEvent;
import com.telink.bluetooth.light.ConnectionStatus;
import com.telink.bluetooth.light.DeviceInfo;
import com.telink.bluetooth.light.LeAutoConnectParameters;
import com.telink.bluetooth.light.LeRefreshNotifyParameters;
import com.telink.bluetooth.light.OnlineStatusNotificationParser;
import com.telink.bluetooth.light.Parameters;
import com.telink.util.Event;
import com.telink.util.EventListener;

import java.util.ArrayList;
import java.util.List;

import tw.com.alvovik.light.DataBase.DatabaseController;
import tw.com.alvovik.light.R;
import tw.com.alvovik.light.TelinkLightApplication;
import tw.com.alvovik.light.TelinkLightService;
import tw.com.alvovik.light.model.BltcGroup;
import tw.com.alvovik.light.model.BltcGroups;
import tw.com.alvovik.light.model.BltcLight;
import tw.com.alvovik.light.model.BltcLights;
import tw.com.alvovik.light.model.Lights;
import tw.com.alvovik.light.model.Mesh;
import tw.com.alvovik.light.util.BltcDebug;
import tw.com.alvovik.light.util.BltcUtil;

/**
 * Registered with the application as an event listener in startAutoConnect, so BLE mesh events
 * arrive through performed().
 */
public class SyncExistMesh implements EventListener<String> {
    private Mesh mMesh;
    private String TAG = this.getClass().getSimpleName();
    private ProgressReporter mProgressReporter;
    /**
     * Created with no Looper argument, so it binds to the constructing thread's Looper; an
     * instance must be built on a thread that has one.
     */
    private Handler mHandler = new Handler();
    private TelinkLightApplication mApplication;
    /**
     * Guards the status-query phase so it starts only on the first login, even if the logged-in
     * status arrives again after a reconnect.
     */
    private boolean isFirstLogIn = true;
    private BltcMeshCommand meshCommand = BltcMeshCommand.getInstance();

    public SyncExistMesh(Mesh mesh) {
        mMesh = mesh;
    }

    public void setProgressReporter(ProgressReporter progressReporter) {
        mProgressReporter = progressReporter;
    }

    /**
     * The login timeout armed here is cancelled only when a logged-in status (3) arrives in
     * onDeviceStatusChanged.
     */
    public void start() {
        BltcDebug.DbgLog(TAG, "start, syncLightCnt=" + syncLightCnt);
        startAutoConnect();
        // 20 seconds times 1000 gives a 20000 ms delay.
        mHandler.postDelayed(runnableLogInTimeOut, TIME_OUT_LOG_IN * 1000);
    }

    private void startAutoConnect() {
        BltcDebug.DbgLog(TAG, "startAutoConnect");
        mApplication = TelinkLightApplication.getApp();
        // Six event types are registered, but performed acts only on online status, status changed
        // and service connected; the rest fall through its switch.
        mApplication.addEventListener("com.telink.bluetooth.light.EVENT_STATUS_CHANGED", this);
        mApplication.addEventListener("com.telink.bluetooth.light.EVENT_ONLINE_STATUS", this);         //取得裝置狀態
        mApplication.addEventListener("com.telink.bluetooth.light.GET_DEVICE_STATE", this);
        mApplication.addEventListener("com.telink.bluetooth.light.EVENT_SERVICE_CONNECTED", this);
        mApplication.addEventListener("com.telink.bluetooth.light.EVENT_OFFLINE", this); //藍牙自動關閉
        mApplication.addEventListener("com.telink.bluetooth.light.EVENT_ERROR", this);            //藍牙裝置錯誤

        autoConnect();
    }

    /**
     * Called from start and again on EVENT_SERVICE_CONNECTED, so if the service is not up yet,
     * connecting happens once it is. Auto-connect is skipped when the service is already in mode
     * 8, but the notify refresh is set in both cases.
     */
    private void autoConnect() {
        if (TelinkLightService.Instance() != null) {
            // 8: auto-connect mode
            if (TelinkLightService.Instance().getMode() != 8) {
                // An empty mesh returns before Lights is cleared or any connect or refresh is
                // requested.
                if (this.mApplication.isEmptyMesh()) {
                    Log.d(TAG, "Empty mesh");
                    return;
                }

                // Clears the shared Lights list before switching the application to this mesh, so
                // stale entries from another mesh don't linger.
                Lights.getInstance().clear();
                if (this.mApplication != null)
                    mApplication.setupMesh(mMesh);

                LeAutoConnectParameters connectParams = Parameters.createAutoConnectParameters();
                connectParams.setMeshName(mMesh.name);
                connectParams.setPassword(mMesh.password);
                // Notifications must be on for the online-status events that onOnlineStatusNotify
                // relies on.
                connectParams.autoEnableNotification(true);
                TelinkLightService.Instance().autoConnect(connectParams);
                if (mProgressReporter != null) {
                    mProgressReporter.onProgress("嘗試登入已存在的mesh網路");
                }
            }

            LeRefreshNotifyParameters refreshNotifyParams = Parameters.createRefreshNotifyParameters();
            refreshNotifyParams.setRefreshRepeatCount(2);
            refreshNotifyParams.setRefreshInterval(1000);
            TelinkLightService.Instance().autoRefreshNotify(refreshNotifyParams);
        }
    }

    @Override
    public void performed(Event<String> event) {
        String eventType = event.getType();
        // Any other event type is ignored.
        switch (eventType) {
            case "com.telink.bluetooth.light.EVENT_ONLINE_STATUS":
                this.onOnlineStatusNotify((NotificationEvent) event);
                break;
            case "com.telink.bluetooth.light.EVENT_STATUS_CHANGED":
                this.onDeviceStatusChanged ((DeviceEvent) event);
                break;
            case "com.telink.bluetooth.light.EVENT_SERVICE_CONNECTED":
                Log.d(TAG, "SERVIC_CONNECTED");
                autoConnect();
                break;
        }
    }

    /**
     * Synchronized because notifications can arrive while other work touches syncLights. An
     * address is queued only if it is not already queued, not already in BltcLights, and not
     * reported OFFLINE; for example, a batch with addresses 5 (known), 6 (offline) and 7 adds only
     * 7.
     */
    private synchronized void onOnlineStatusNotify(NotificationEvent event) {
        List<OnlineStatusNotificationParser.DeviceNotificationInfo> notificationInfos =
                (List<OnlineStatusNotificationParser.DeviceNotificationInfo>) event.parse();

        // A null or empty parse result means nothing to collect.
        if (notificationInfos == null || notificationInfos.size() <= 0)
            return;

        for (OnlineStatusNotificationParser.DeviceNotificationInfo info : notificationInfos) {
            int meshAddress = info.meshAddress;
            int brightness = info.brightness;
            if (this.isExistInSyncLights(meshAddress)) {
                continue;
            }

            if (this.bltcLights.getByMeshAddress(meshAddress) != null) {
                // mesh address exist, no need sync
                continue;
            }

            if (info.connectionStatus == ConnectionStatus.OFFLINE) {
                BltcDebug.DbgLog(TAG, "onOnlineStatusNotify, OFFLINE, no need sync, meshAddress=" + meshAddress
                        + ", syncLights.size=" + syncLights.size());
                continue;
            }

            BltcDebug.DbgLog(TAG, "onOnlineStatusNotify," + "add " + meshAddress + " to syncLights, syncLights.size=" + syncLights.size()) ;
            BltcDebug.DbgLog(TAG, "onOnlineStatusNotify," + "syncLightCnt=" + syncLightCnt);

            addToSyncLights(meshAddress);
        }
    }

    private void onDeviceStatusChanged(DeviceEvent event) {
        DeviceInfo deviceInfo = event.getArgs();

        Log.d(TAG, "onDeviceStatusChanged," + "mesh addr=" + deviceInfo.meshAddress + ",MAC=" + deviceInfo.macAddress + ",status=" + deviceInfo.status);

        // 0: connecting, 3: logged in, 4: logged out
        switch (deviceInfo.status) {
            case 0:
                Log.d(TAG, "Mesh connecting");
                break;

            // Login succeeded: the login timeout is cancelled, then 200 ms later the time is sent
            // to every device, and on the first login only the status collection starts.
            case 3:
                //登入成功
                //設定時間
                mHandler.removeCallbacks(this.runnableLogInTimeOut);
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        BltcMeshCommand.getInstance().setTime(BltcMeshCommand.ADDRESS_ALL_DEVICE, false);

                        if (isFirstLogIn) {
                            isFirstLogIn = false;
                            // Resets the round counter so the collection always gets its full
                            // number of query rounds.
                            queryAllLightTrycnt = 0;
                            queryAllLight();
                            if (mProgressReporter != null) {
                                mProgressReporter.onProgress("登入成功,收集需同步資料的燈");
                            }
                        }
                    }
                }, 200);
                break;

            case 4:
                Log.d(TAG, "Mesh disconnect");
                break;
        }
    }

    private final int TIME_OUT_LOG_IN = 20;
    /**
     * Fires only if no logged-in status arrived within TIME_OUT_LOG_IN seconds; it reports "device
     * not found", drops the service to idle and tears the run down.
     */
    private Runnable runnableLogInTimeOut = new Runnable() {
        @Override
        public void run() {
            Log.d(TAG, "Log in time-out");
            if (mProgressReporter != null) {
                mProgressReporter.onError(BltcUtil.getStringResource(R.string.message_not_found_device));
            }
            // Out of auto-connect mode, so that the next attempt logs in with its own mesh.
            TelinkLightService.Instance().idleMode(true);
            stop();
        }
    };

    /**
     * Collection runs in rounds: each round broadcasts a status query, and the round ends after
     * queryStatusTimeOutSecond seconds with no reply. With a maximum of 2, the first timeout
     * raises the count to 1 and queries again; the second raises it to 2 and starts the sync.
     */
    private final int queryAllLightMaxCnt = 2;
    private int queryAllLightTrycnt = 0;
    private Runnable runnableQueryStatusTimeOut = new Runnable() {
        @Override
        public void run() {
            queryAllLightTrycnt++;
            Log.d(TAG, "Query all mDevice status time out," +
                    "Max cnt=" + queryAllLightMaxCnt + ",try cnt=" + queryAllLightTrycnt);

            if (queryAllLightTrycnt < queryAllLightMaxCnt) {
                Log.d(TAG, "Query all mDevice going, " +
                        "syncLightCnt=" + syncLightCnt);
                queryAllLight();
            } else {
                BltcDebug.DbgLog(TAG, "Query all mDevice done, start sync, " +
                        "syncLightCnt=" + syncLightCnt);
                // The listener is removed before syncing so late status replies no longer add
                // entries while syncLights is being walked by index.
                meshCommand.removeQueryStatusListener(queryStatusListener);
                startSync();
            }
        }
    };

    /**
     * Sends the query before arming the quiet timer; each reply in queryStatusListener pushes that
     * timer back.
     */
    private void queryAllLight() {
        meshCommand.queryStatus(BltcMeshCommand.ADDRESS_ALL_DEVICE);
        meshCommand.addQueryStatusListener(queryStatusListener);
        mHandler.postDelayed(runnableQueryStatusTimeOut, queryStatusTimeOutSecond*1000);
    }

    private int queryStatusTimeOutSecond = 3;
    private BltcMeshCommand.QueryStatusListener queryStatusListener = new BltcMeshCommand.QueryStatusListener() {

        @Override
        public void onReceivedStatus(int meshAddress, int color, int colorTemperature, int otherColor, byte mode, int brightness) {
            Log.d(TAG, "queryStatusListener start, " +
                    "syncLightCnt=" + syncLightCnt +
                    ",queryStatusListener=" + queryStatusListener.toString());

            // Restarting the timer on each reply means a round ends 3 seconds after the last
            // reply, not after the first query.
            mHandler.removeCallbacks(runnableQueryStatusTimeOut);
            mHandler.postDelayed(runnableQueryStatusTimeOut, queryStatusTimeOutSecond*1000);

            // A light already in BltcLights just gets its reported state stored, with the
            // otherColor argument kept as cycleTime, and is not queued.
            BltcLight mDevice = BltcLights.getInstance().getByMeshAddress(meshAddress);
            if (mDevice != null) {
                // mesh address exist, no need sync
                mDevice.meshAddress = meshAddress;
                mDevice.color = color;
                mDevice.colorTemperature = colorTemperature;
                mDevice.cycleTime = otherColor;
                mDevice.mode = mode;
                mDevice.brightness = brightness;
                return;
            }

            if (isExistInSyncLights(meshAddress)) {
                return;
            }

            Log.d(TAG, "queryStatusListener end, " +
                    "syncLightCnt=" + syncLightCnt +
                    ",queryStatusListener=" + queryStatusListener.toString());
            addToSyncLights(meshAddress);
        }
    };

    /**
     * One entry per mesh address waiting to be synced; only meshAddress is filled in by this
     * class.
     */
    private class SyncLight {
        int meshAddress;
        String macAddress;
        BltcLight.LightType type;
        ArrayList<Integer> groupAddrTable;

        public SyncLight(int addr) {
            meshAddress = addr;
        }
    };

    /**
     * Kept in discovery order; syncLightCnt indexes into it during the sync, so entries must not
     * be removed while syncing.
     */
    ArrayList<SyncLight> syncLights = new ArrayList<>();
    private BltcLights bltcLights = BltcLights.getInstance();
    private BltcGroups bltcGroups = BltcGroups.getInstance();
    /**
     * Duplicate addresses are ignored, so the count in the progress message equals the number of
     * distinct addresses queued.
     */
    private void addToSyncLights(int meshAddress) {
        BltcDebug.DbgLog(TAG, "addToSyncLights start, syncLightCnt=" + syncLightCnt);
        if (isExistInSyncLights(meshAddress)) {
            BltcDebug.DbgLog(TAG, "addToSyncLights, "
                    + meshAddress + " is exist in syncLights");
            return;
        }

        syncLights.add(new SyncLight(meshAddress));

        Log.d(TAG, "addToSyncLights,"
                + "add " + meshAddress + " to syncLights, syncLights.size=" + syncLights.size());
        if (mProgressReporter != null) {
            mProgressReporter.onProgress("收集需同步資料的燈,共" + syncLights.size() + "顆燈");
        }
        BltcDebug.DbgLog(TAG, "addToSyncLights end, syncLightCnt=" + syncLightCnt);
    }

    /**
     * Linear scan from the newest entry backwards, skipping null entries; an empty list returns
     * false at once.
     */
    private boolean isExistInSyncLights(int meshAddress) {
        if (syncLights.size() == 0) {
            return false;
        }

        for (int i = syncLights.size()-1; i >= 0; i-- ) {
            SyncLight mDevice = syncLights.get(i);
            if (mDevice != null) {
                if (mDevice.meshAddress == meshAddress) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Builds a log line such as "dump syncLights,3,7" listing queued addresses in order.
     */
    private String dumpSyncLights() {
        StringBuilder sb = new StringBuilder();
        sb.append("dump syncLights");
        for(SyncLight light : syncLights) {
            sb.append("," + light.meshAddress);
        }
        return sb.toString();
    }

    /**
     * Index of the entry being synced; failCnt counts lights whose sync stopped at a failed step.
     * Each failure moves on to the next light, so a light adds at most one to failCnt.
     */
    private int syncLightCnt = 0;
    private int failCnt = 0;
    /**
     * Either finishes or queues the MAC read for the current entry. The finish branch also runs at
     * once when nothing was collected, since 0 >= 0.
     */
    private void startSync() {
        if (syncLightCnt >= syncLights.size()) {
            BltcDebug.DbgLog(TAG, "startSync, " + "BltcLights, size=" + BltcLights.getInstance().size() +
                    ",BltcGroups, size=" + BltcGroups.getInstance().size());

            DatabaseController dbCntroller = DatabaseController.getInstance();
            // Saves every light in BltcLights, including ones known before this run, not only the
            // newly synced ones.
            for (int i=0; i<bltcLights.size(); i++) {
                BltcLight mDevice = bltcLights.get(i);
                if (mDevice != null) {
                    dbCntroller.addLight(mDevice, null);
                } else {
                    Log.d(TAG, "abnormal, mDevice is null");
                }
            }

            for (int i=0; i<bltcGroups.size(); i++) {
                BltcGroup group = bltcGroups.get(i);
                if (group != null) {
                    dbCntroller.saveGroup(group, null);
                } else {
                    Log.d(TAG, "abnormal, group is null");
                }
            }

            if (mProgressReporter != null) {
                mProgressReporter.onCompleted();
            }

            // stop() clears the reporter, so onCompleted must be called before it.
            stop();
            return;
        }

        SyncLight syncLight = syncLights.get(syncLightCnt);

        GetMacRunnable getMacRunnable = new GetMacRunnable(syncLight.meshAddress, getMacDoneCallBack);
        MeshCmdQueue cmdQueue = MeshCmdQueue.getInstance();
        cmdQueue.Offer(getMacRunnable);

        if (mProgressReporter != null) {
            // Shown to the user as 1-based: with syncLightCnt 0 the message counts the first
            // light.
            mProgressReporter.onProgress("同步第" + (syncLightCnt+1) + "顆燈,失敗" + failCnt + "顆燈");
        }
        BltcDebug.DbgLog(TAG, "startSync,syncLightCnt=" + syncLightCnt + ",failCnt=" + failCnt
                + ",meshAdr=" + syncLight.meshAddress);
    }

    /**
     * On success a new light is built from the reply and given a unique name: if the default name
     * and default name plus "-1" both exist, the loop ends with default name plus "-2".
     */
    private GetMacRunnable.GetMacDoneCallBack getMacDoneCallBack = new GetMacRunnable.GetMacDoneCallBack() {
        @Override
        public void getMacSuccess(int meshAddress, String mac, BltcLight.LightType type, BltcLight.SType sType) {
            BltcLight bltcLight = new BltcLight();
            bltcLight.meshAddress = meshAddress;
            bltcLight.macAddress = mac;
            bltcLight.type = type;
            bltcLight.sType = sType;

            String defaultName = bltcLights.getDefaultName(bltcLight);
            String newName = defaultName;
            for (int j=1; bltcLights.isNameExist(newName); j++) {
                newName = defaultName + "-" + j;
            }
            bltcLight.name = newName;

            BltcDebug.DbgLog(TAG, "getMacSuccess," +
                    "syncLightCnt=" + syncLightCnt+
                    ". mDevice," +
                    "meshAdr=" + bltcLight.meshAddress +
                    ",name=" + bltcLight.name +
                    ",mac=" + bltcLight.macAddress);
            // When the MAC is already known, the new object is dropped but the firmware step still
            // runs for this mesh address.
            if (bltcLights.isExist(mac)) {
                BltcDebug.DbgLog(TAG, "device exist");
                BltcDebug.DbgLog(TAG, dumpSyncLights());
            } else {
                BltcDebug.DbgLog(TAG, "device add");
                bltcLights.add(bltcLight);
            }

            getFw(meshAddress);
        }

        @Override
        public void getMacFail(int deviceAdr) {
            failCnt++;
            BltcDebug.DbgLog(TAG, "getMacFail,deviceAddr=" + deviceAdr +
                    ",syncLightCnt=" + syncLightCnt+
                    ",failCnt=" + failCnt);
            syncNextLight();
        }
    };

    private void getFw(int meshAddress) {

        GetFwVerRunnable getFwVerRunnable = new GetFwVerRunnable(meshAddress, getFwVerCallback);
        MeshCmdQueue cmdQueue = MeshCmdQueue.getInstance();
        cmdQueue.Offer(getFwVerRunnable);
    }

    /**
     * The firmware details are stored on the light looked up by mesh address; the group check runs
     * either way, since checkSyncGroup handles a light that is not found.
     */
    private GetFwVerRunnable.GetFwVerCallback getFwVerCallback = new GetFwVerRunnable.GetFwVerCallback() {
        @Override
        public void onSuccessed(int meshAddress, String ver, int chipType,int otaCode) {
            BltcDebug.DbgLog(TAG, "GetFw success deviceAddr=" + meshAddress);
            BltcLight mDevice = BltcLights.getInstance().getByMeshAddress(meshAddress);
            if (mDevice != null) {
                mDevice.fwVer = ver;
                mDevice.chipType = chipType;
                mDevice.otaCode = otaCode;
            } else {
                BltcDebug.DbgLog(TAG, meshAddress + ", not exist in BltcLights");
            }

            checkSyncGroup(meshAddress);}
        @Override
        public void onFail(int meshAddress) {
            failCnt++;
            BltcDebug.DbgLog(TAG, "getFwFail,deviceAddr=" + meshAddress +
                    ",syncLightCnt=" + syncLightCnt+
                    ",failCnt=" + failCnt +
                    ",meshAddr=" + meshAddress);
            syncNextLight();
        }
    };

    /**
     * Lights that are missing or not group-capable go straight to the next light; others get their
     * group table read first.
     */
    private void checkSyncGroup(int meshAddress) {
        BltcLight mDevice = BltcLights.getInstance().getByMeshAddress(meshAddress);
        if ((mDevice == null) || !bltcLights.isGroupAble(mDevice)) {
            BltcDebug.DbgLog(TAG, "Not group able, meshAddr=" +
                    meshAddress +
                    ",bltcLights.size()=" + bltcLights.size());
            syncNextLight();
        } else {
            syncGroup(mDevice);
        }
    }

    /**
     * The group list read from the light is applied through updateGroupSetting; success and
     * failure both continue with the next light.
     */
    private void syncGroup(BltcLight bltcLight) {
        GetG8Runnable getG8Runnable = new GetG8Runnable(bltcLight.meshAddress, new GetG8Runnable.GetG8DoneCallback() {
            @Override
            public void getG8Success(int addr, List<Integer> list) {
                bltcGroups.updateGroupSetting(bltcLight, list);
                BltcDebug.DbgLog(TAG, "getG8Success," +
                        "meshAddr=" + addr +
                        ",bltcLights.size()=" + bltcLights.size());
                syncNextLight();
            }
            @Override
            public void getG8Fail(int addr) {
                failCnt++;
                BltcDebug.DbgLog(TAG, "getG8Fail," +
                        "syncLightCnt=" + syncLightCnt+
                        ",failCnt=" + failCnt +
                        ",meshAddr=" + addr);
                syncNextLight();
            }
        });
        MeshCmdQueue cmdQueue = MeshCmdQueue.getInstance();
        cmdQueue.Offer(getG8Runnable);
    }

    /**
     * Closes the loop begun in startSync: every path through the MAC, firmware and group callbacks
     * ends in one call here, which advances the index and starts the next light.
     */
    private void syncNextLight() {
        syncLightCnt++;
        startSync();
    }

    /**
     * Reached from both the login timeout and the end of the sync.
     * removeCallbacksAndMessages(null) cancels every pending runnable on this handler, including
     * the login timeout, the query timer and the delayed time-set.
     */
    private void stop() {
        mApplication.removeEventListener(this);
        mHandler.removeCallbacksAndMessages(null);
        meshCommand.removeQueryStatusListener(queryStatusListener);

        mProgressReporter = null;

        BltcDebug.DbgLog(TAG, "stop, remove event listener and mHandler callbacks");
    }

    @Override
    protected void finalize() throws Throwable {
        BltcDebug.DbgLog(TAG, this.toString() + " finalize");
        super.finalize();
    }

    /**
     * onProgress carries status text during the run, onCompleted follows the database save, and
     * onError is raised here only by the login timeout.
     */
    public interface ProgressReporter {
        void onCompleted();
        void onProgress(String message);
        void onError(String message);
    }
}
