/*
 * Shows the mesh lights held in the shared BltcLights list through a BltcLightsIconListAdapter,
 * with a fixed "All" row on top whose checkbox switches every light. On resume it registers this
 * activity for Telink mesh events on the application, starts auto-connect with the stored mesh
 * name and password, and refreshes the list. Online-status notifications write brightness, status
 * and type into the shared BltcLight objects and trigger a list refresh, while clicks change the
 * same objects and send on/off commands through BltcMeshCommand. A static instance reference plus
 * the static homeOn checkbox and allOn flag let other code reach the newest screen and its "All"
 * toggle. startAutoConnect must run before updateConnectDevice, because it is what assigns
 * mApplication.
 */
package tw.com.alvovik.light.activity;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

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

import tw.com.alvovik.light.DataBase.AllDB;
import tw.com.alvovik.light.DataBase.DatabaseController;
import tw.com.alvovik.light.DataBase.MeshHelper;
import tw.com.alvovik.light.MeshCommand.BltcMeshCommand;
import tw.com.alvovik.light.MeshCommand.GetG8Runnable;
import tw.com.alvovik.light.MeshCommand.MeshCmdQueue;
import tw.com.alvovik.light.R;
import tw.com.alvovik.light.TelinkLightApplication;
import tw.com.alvovik.light.TelinkLightService;
import tw.com.alvovik.light.model.BltcGroups;
import tw.com.alvovik.light.model.BltcIconListAdapter;
import tw.com.alvovik.light.model.BltcLight;
import tw.com.alvovik.light.model.BltcLights;
import tw.com.alvovik.light.model.BltcLightsIconListAdapter;
import tw.com.alvovik.light.model.Lights;
import tw.com.alvovik.light.model.Mesh;
import tw.com.alvovik.light.util.BltcDebug;
import tw.com.alvovik.light.widget.BltcBusyDialog;

/**
 * Use {@link ListView} to show lights
 */
public class BltcGridLightListActivity extends Activity
        implements View.OnClickListener, BltcIconListAdapter.OnItemLongClickListener, BltcIconListAdapter.OnItemClickListener,
        EventListener<String>, View.OnLongClickListener {
    /**
     * Taken from the runtime class's simple name and used as the log tag throughout.
     */
    private final String TAG = this.getClass().getSimpleName();

    /**
     * Request code that onRequestPermissionsResult matches to recognise the coarse-location
     * request made in onResume.
     */
    private static final int PERMISSION_REQUEST_COARSE_LOCATION = 1;
    /**
     * Request code for the add-light screen; onActivityResult checks it to save the lights, mark
     * them offline and schedule a reconnect.
     */
    public final static int START_ADD_NEW_LIGHT = 101;

    public static final String className = BltcGridLightListActivity.class.getSimpleName();
    private ImageView imageAddNewLight;
    private ImageView imageGroup;
    private ImageView imageMenu;
    /**
     * Static so that the static setAllOn can change it; it is assigned in onCreate, so setAllOn
     * depends on an instance having been created first.
     */
    private static CheckBox homeOn;
    private TextView mainTitle;
    private ListView gridLights;
    private BltcLightsIconListAdapter mAdapter;
    /**
     * Holds the "All" record, which onCreate seeds or repairs.
     */
    private AllDB allDB;
    /**
     * The light most recently toggled through its checkbox in onItemClick.
     */
    private BltcLight light;

    private TelinkLightApplication mApplication;

    /**
     * Carries one-off delayed work: busy-dialog show and dismiss, the 3-second flag in onResume
     * and the delayed reconnect after adding a light. onPause and onDestroy clear it.
     */
    private Handler mHandlerDelay = new Handler();
    /**
     * Carries the periodic list refresh, kept apart from mHandlerDelay so each queue can be
     * cleared on its own.
     */
    private Handler mHandlerRefresh = new Handler();

    /**
     * Gates autoRefreshListRunnable: once it is false, the next tick does nothing and stops
     * reposting itself.
     */
    private boolean isAutoRefresh = false;
    /**
     * Set to true 3 seconds after onResume and back to false in onPause.
     */
    private boolean isAddTheSameMeshLight = false;

    /**
     * True between onPause and onResume. onOnlineStatusNotify reads it to stop handling a
     * notification batch when an unknown address arrives while the screen is hidden.
     */
    private boolean isOnBackGround = false;

    private BltcBusyDialog busyDialog;

    /**
     * Reacts to Bluetooth adapter state broadcasts; it is registered in onCreate and unregistered
     * in onDestroy.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
                // If the state extra is missing, the default 0 matches neither case, so nothing
                // happens.
                int blueState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
                switch (blueState) {
                    case BluetoothAdapter.STATE_ON:
                        Log.d(TAG, "蓝牙开启");
                        // When Bluetooth comes back on, the service is put into idle mode and then
                        // autoConnect rebuilds the mesh connection.
                        TelinkLightService.Instance().idleMode(true);
                        autoConnect();
                        break;
                    case BluetoothAdapter.STATE_OFF:
                        Log.d(TAG, "蓝牙关闭");
                        break;
                }
            }
        }

    };

    private RelativeLayout home;
    private TextView homeTxv;

    /**
     * 灯列表更新状态监听器
     */
    private OnLineStatusListener onLineStatusListener;

    //设置OnLineStatus接口
    public void set_OnLineStatusListener(OnLineStatusListener associate){
        // Replaces any earlier listener; passing null turns the callbacks off.
        onLineStatusListener = associate;
    }



    /**
     * 自动刷新灯列表Runnable
     */
    private Runnable autoRefreshListRunnable = new Runnable() {
        @Override
        public void run() {
            if (isAutoRefresh) {
                refreshLightList();
                mHandlerRefresh.postDelayed(autoRefreshListRunnable, 1000);
            }
        }
    };

    /**
     * Refreshes through the static instance, so it updates whichever activity was created last.
     */
    private Runnable refreshListOneTimeRunnable = new Runnable() {
        @Override
        public void run() {
            get_GridLightListInst().refreshLightList();
        }
    };

    /**
     * Set in onItemClick when any non-switch light is on; it drives the "All" checkbox.
     */
    private boolean all = false;

    /**
     * Computed in onItemClick from the lights' connection states; when it is true, the busy dialog
     * is shown.
     */
    private boolean allDisconnect = false;

    /**
     * Mesh address of the directly connected device, recorded on login and reset to 0 on logout.
     */
    private int connectMeshAddress;
    private int mesh = 0;
    private int br = 0;
    private ConnectionStatus st = ConnectionStatus.OFFLINE;


    /**
     * Points to the most recently created instance, assigned in onCreate. Callers that go through
     * get_GridLightListInst therefore reach the newest screen, not necessarily this one.
     */
    private static BltcGridLightListActivity _GridLightListInst = null;
    public static BltcGridLightListActivity get_GridLightListInst() {
        return _GridLightListInst;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bltc_grid_light_list);
        _GridLightListInst = this;

        imageAddNewLight = (ImageView) findViewById(R.id.image_add_new_light);
        imageAddNewLight.setOnClickListener(this);
        imageGroup = (ImageView) findViewById(R.id.image_group);
        imageGroup.setOnClickListener(this);
        imageMenu = (ImageView) findViewById(R.id.image_menu);
        imageMenu.setOnClickListener(this);

        mAdapter = new BltcLightsIconListAdapter(this);
        mAdapter.setOnItemClickListeners(this);
        mAdapter.setOnItemLongClickListener(this);

        gridLights = (ListView) findViewById(R.id.grid_lights);
        gridLights.setAdapter(mAdapter);

        home = (RelativeLayout) findViewById(R.id.item_home);
        home.setOnLongClickListener(this);

        homeOn = (CheckBox) findViewById(R.id.checkbox_icon);
        homeOn.setOnClickListener(this);
        homeTxv = (TextView) findViewById(R.id.bltc_item_name);
        homeTxv.setText("All");

        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.setPriority(999);
        registerReceiver(mReceiver, filter);

        // This listener keeps each light's groupTable in step with the group addresses the mesh
        // reports.
        BltcMeshCommand.getInstance().addReceiveGroupAddressListener(receiveGroupAddressListener);

        allDB = new AllDB(this);
        // On an empty table it inserts an all-device record with brightness and colour temperature
        // at 50. Otherwise it reads row id 1 and forces its mesh address back to
        // ADDRESS_ALL_DEVICE, which assumes row 1 exists whenever the count is nonzero.
        if (allDB.getCount() == 0) {
            BltcLight all = new BltcLight();
            all.meshAddress = BltcMeshCommand.ADDRESS_ALL_DEVICE;
            all.brightness = 50;
            all.colorTemperature = 50;
            allDB.insert(all);
        } else {
            BltcLight all = allDB.getLightWithId(1L);
            if (all.meshAddress != BltcMeshCommand.ADDRESS_ALL_DEVICE) {
                all.meshAddress = BltcMeshCommand.ADDRESS_ALL_DEVICE;
                allDB.updateWithId(1L, all);
            }
        }

        // Built once and reused by showBusyDialog; it is dismissed on pause, on destroy and on the
        // first online-status notification.
        busyDialog = new BltcBusyDialog(this, getString(R.string.bluetooth_connectint));
    }



    /**
     * 显示等待全部灯连线windows
     * @param showTime 显示时间(ms)
     */
    private void showBusyDialog(final int showTime) {
        mHandlerDelay.post(new Runnable() {
            @Override
            public void run() {
                busyDialog.show();
            }
        });
        mHandlerDelay.postDelayed(new Runnable() {
            @Override
            public void run() {
                busyDialog.dismiss();
            }
        }, showTime);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_COARSE_LOCATION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.d(TAG, "REQUEST_COARSE_LOCATION success");
                }
            }
        }
    }

    @Override
    public void onResume() { // 每次重新回到screen就會自動呼叫的
        super.onResume();
        if (BltcLights.getInstance().size() != 0) {
            showBusyDialog(8000);
        }

        // From API 23, coarse location has to be granted at runtime for Bluetooth LE scanning.
        if (Build.VERSION.SDK_INT >= 23) {
            if (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, PERMISSION_REQUEST_COARSE_LOCATION);
            }
        }

        isOnBackGround = false;
        startAutoConnect();
        refreshLightListOneTime();

        // If onPause runs within 3000 ms, this task is removed with the other mHandlerDelay
        // callbacks, so the flag stays false.
        mHandlerDelay.postDelayed(new Runnable() {
            @Override
            public void run() {
                isAddTheSameMeshLight = true;
            }
        }, 3000);
    }

    /**
     * Looks up the application's connected device by MAC address in BltcLights and marks that
     * light in the adapter. If either lookup fails, it only logs and leaves the adapter's marker
     * unchanged.
     */
    private void updateConnectDevice() {
        DeviceInfo deviceInfo = mApplication.getConnectDevice();
        if (deviceInfo != null) {
            BltcLight light = BltcLights.getInstance().getByMacAddress(deviceInfo.macAddress);
            if (light != null) {
                mAdapter.setDirectConnectLightAddr(light.meshAddress);
            } else
                BltcDebug.DbgLog(TAG, "updateConnectDevice, can't find direct connect light, mac=" + deviceInfo.macAddress);
        } else {
            BltcDebug.DbgLog(TAG, "updateConnectDevice, no direct connect device");
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onPause() {
        super.onPause();
        busyDialog.dismiss();
        isOnBackGround = true;
        stopAutoRefreshLightList();
        isAddTheSameMeshLight = false;

        mHandlerRefresh.removeCallbacksAndMessages(null);
        mHandlerDelay.removeCallbacksAndMessages(null);
    }

    /**
     * 開始自動刷新列表
     */
    private void startAutoRefreshLightList() {
        isAutoRefresh = true;
        mHandlerRefresh.postDelayed(autoRefreshListRunnable, 200); // 200msec后开始refresh List，然后每次间隔1000msec
    }

    /**
     * 停止自動獲取連線列表
     */
    private void stopAutoRefreshLightList() {
        isAutoRefresh = false;
    }

    /**
     * 更新列表
     */
    private void refreshLightList() {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                BltcLights bltcLights = BltcLights.getInstance();
                boolean allLightOn = false;
                for (int i = 0; i < bltcLights.size(); i++) {
                    if (bltcLights.get(i).type != BltcLight.LightType.Switch) {
                        if (bltcLights.get(i).status == ConnectionStatus.ON) {
                            bltcLights.get(i).on = true;
                            allLightOn = true;
                        } else {
                            bltcLights.get(i).on = false;
                        }
                    }
                }
                allOn = allLightOn;
                if (allOn) {
                    homeOn.setChecked(true);
                } else {
                    homeOn.setChecked(false);
                }

                mAdapter.setAllOn(allOn);
                updateConnectDevice();
                mAdapter.setLightStatus();
                mAdapter.notifyDataSetChanged();
            }
        });

    }

    /**
     * Goes through the static instance, so when a newer screen exists it is that screen's adapter
     * that is redrawn.
     */
    private void refreshLightListOneTime() {
        get_GridLightListInst().refreshLightList();
    }

    /**
     * 开始自动连接
     */
    private void startAutoConnect() {

        mApplication = TelinkLightApplication.getApp();

        mApplication.addEventListener("com.telink.bluetooth.light.EVENT_STATUS_CHANGED", this);
        mApplication.addEventListener("com.telink.bluetooth.light.EVENT_ONLINE_STATUS", this);
        mApplication.addEventListener("com.telink.bluetooth.light.GET_DEVICE_STATE", this);
        mApplication.addEventListener("com.telink.bluetooth.light.EVENT_SERVICE_CONNECTED", this);
        mApplication.addEventListener("com.telink.bluetooth.light.EVENT_OFFLINE", this);
        mApplication.addEventListener("com.telink.bluetooth.light.EVENT_ERROR", this);

        autoConnect();
    }

    /**
     * 自動重連
     */
    private void autoConnect() {
        if (TelinkLightService.Instance() != null) {

            // 8: 已在自动连接模式
            if (TelinkLightService.Instance().getMode() != 8) {
                if(mApplication.isEmptyMesh()){
                    Log.d(TAG,"Empty mesh");
                    return;
                }
                // Clears the Lights list before the asynchronous load and reconnect.
                Lights.getInstance().clear();

                // Captured as a final local so that the anonymous callback can use it.
                final TelinkLightApplication telinkLightApplication = mApplication;
                DatabaseController.getInstance().loadMesh(new MeshHelper.LoadMeshCompleteCallback() {
                    @Override
                    public void onComplete(Mesh mesh) {
                        if (telinkLightApplication != null) {
                            telinkLightApplication.setupMesh(mesh);
                        }
                        LeAutoConnectParameters connectParams = Parameters.createAutoConnectParameters();
                        connectParams.setMeshName(mesh.name);
                        connectParams.setPassword(mesh.password);
                        connectParams.autoEnableNotification(true);

                        TelinkLightService.Instance().autoConnect(connectParams);
                    }
                });

            }
            //autoRefresh
            LeRefreshNotifyParameters refreshNotifyParams = Parameters.createRefreshNotifyParameters();
            // Asks the service to repeat the status refresh twice, 1000 ms apart.
            refreshNotifyParams.setRefreshRepeatCount(2);
            refreshNotifyParams.setRefreshInterval(1000);
            TelinkLightService.Instance().autoRefreshNotify(refreshNotifyParams);
        }
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.image_add_new_light:
                startAddNewLight();
                break;
            case R.id.image_group:
                startGroupList();
                break;
            case R.id.image_timer:
                startTimer();
                break;
            case R.id.image_menu:
                startSystemSetting();
                break;
            case R.id.checkbox_icon:
                // Send command to power on all lights
                Log.d("HEPLog", "Click checked homeOn = " + homeOn.isChecked());
                // setHomeOn runs first so that the commands use the new checkbox state; the
                // adapter's selection is then updated to match and redrawn.
                setHomeOn();

                if (homeOn.isChecked())
                    mAdapter.setAllSelectHome();
                else
                    mAdapter.clearAllSelectHome();
                mAdapter.notifyDataSetChanged();
                break;
        }

    }
    /**
     * 设置主页开关
     */
    private void setHomeOn() {
        allOn = homeOn.isChecked();
        boolean isCurrentlyOn = allOn;
        // Set button status
        BltcLights bltcLights = BltcLights.getInstance();

        for (int i = 0; i < bltcLights.size(); i++) {
            BltcLight tempLight = bltcLights.get(i);


            if (tempLight.type == BltcLight.LightType.Switch) {
                continue;
            }

            //离线的灯跳过
            if (tempLight.status.equals(ConnectionStatus.OFFLINE)) {
                continue;
            }


            // This local shadows the mesh field.
            int mesh = tempLight.meshAddress;

            //设置灯开关
            BltcMeshCommand.getInstance().setOn(mesh, isCurrentlyOn);

            if (isCurrentlyOn) {

                BltcLights.getInstance().get(i).status = ConnectionStatus.ON;
                BltcLights.getInstance().get(i).on = true;
            } else {

                BltcLights.getInstance().get(i).status = ConnectionStatus.OFF;
                BltcLights.getInstance().get(i).on = false;
            }
        }
        mAdapter.setAllOn(allOn);

        // All of the Device (都會收到Command)
        BltcMeshCommand.getInstance().setOn(BltcMeshCommand.ADDRESS_ALL_DEVICE, isCurrentlyOn);
    }

    /**
     * 开始添加灯页面
     */
    private void startAddNewLight() {
        mApplication.removeEventListener(this);

        Intent intent = new Intent(this, BltcNewLightSelectActivity.class);
        startActivityForResult(intent, START_ADD_NEW_LIGHT);
    }

    /**
     * 开始组列表
     */
    private void startGroupList() {
        Intent intent = new Intent(this, BltcGroupListActivity.class);
        startActivity(intent);
    }

    /**
     * 开始系统设置
     */
    private void startSystemSetting() {
        Intent intent = new Intent(this, BltcSystemSettingActivity.class);
        startActivity(intent);
    }

    /**
     * 开始定时器
     */
    private void startTimer() {
        Intent intent = new Intent(this, BltcTimerListActivity.class);
        startActivity(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == START_ADD_NEW_LIGHT) {

            if (BltcLights.getInstance().size() != 0) {
                showBusyDialog(8000);
            }

            // 延迟后重新autoConnect
            mHandlerDelay.postDelayed(new Runnable() {
                @Override
                public void run() {
                    startAutoConnect();
                }
            }, 1000 * 5);

            // The save result is only logged; on failure the flow carries on unchanged.
            if (BltcLights.getInstance().save())
                Log.d(TAG, "Save BltcLights success");
            else
                Log.d(TAG, "Save BltcLights fail");

            Log.d("LogInNG", "Change all lights to disconnect status");
            BltcLights lights = BltcLights.getInstance();
            for (int i = 0; i < lights.size(); i++) {
                lights.get(i).status = ConnectionStatus.OFFLINE;
            }
            mAdapter.setDirectConnectLightAddr(0);
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mAdapter.notifyDataSetChanged();
            }
        });
        // Recreating the activity runs onCreate and onResume again on a new instance, which then
        // becomes the static instance.
        this.recreate();
    }

    /**
     * Tears down and re-initialises the application's mesh state through doDestroy followed by
     * doInit.
     */
    private void disconnectMesh() {
        TelinkLightApplication.getApp().doDestroy();
        TelinkLightApplication.getApp().doInit();
    }

    /**
     * 长按接口来设置灯
     * @param position
     */
    @Override
    public void onItemLongClick(int position) {
        String itemName = mAdapter.getItemName(position);
        int mesh = BltcLights.getInstance().get(itemName).meshAddress;

        if (BltcLights.getInstance().get(itemName).type == BltcLight.LightType.Switch) {
            startSwitchSetting(mesh);
        } else {
            startLightSetting(mesh);
        }
    }

    /**
     *  开始灯设置页面
     * @param mesh
     */
    private void startLightSetting(int mesh) {
        Intent intent = null;

        if (mesh == BltcMeshCommand.ADDRESS_ALL_DEVICE) {
            intent = new Intent(this, BltcAllLightSettingActivity.class);
            intent.putExtra("false", allOn);
        } else {
            intent = new Intent(this, BltcLightSettingActivity.class);
            intent.putExtra("caller name", className);
        }
        intent.putExtra("meshAddress", mesh);
        startActivity(intent);
    }

    /**
     * 长按开关设置页面
     * @param mesh
     */
    private void startSwitchSetting(int mesh) {
        Intent intent = new Intent(this, BltcSwitchTitlePageActivity.class);
        intent.putExtra("meshAddress", mesh);
        startActivity(intent);
    }


    /**
     * 点灯
     * @param position
     * @param view
     */
    @Override
    public void onItemClick(int position, View view) {
        if (view.getId() == R.id.checkbox_icon) {
            String itemName = mAdapter.getItemName(position);
            light = BltcLights.getInstance().get(itemName);
            int mesh = light.meshAddress;

            // An online non-switch light flips both on and status, and an offline one is forced to
            // on=false. A switch keeps its on value, which is then sent unchanged.
            if (light.type != BltcLight.LightType.Switch) {
                if (!light.status.equals(ConnectionStatus.OFFLINE)) {
                    if (light.on) {
                        BltcLights.getInstance().get(itemName).status = ConnectionStatus.OFF;
                        BltcLights.getInstance().get(itemName).on = false;
                    } else {
                        BltcLights.getInstance().get(itemName).status = ConnectionStatus.ON;
                        BltcLights.getInstance().get(itemName).on = true;
                    }

                } else {
                    BltcLights.getInstance().get(itemName).on = false;
                }
            }

            //设置灯开关
            boolean isOn = BltcLights.getInstance().get(itemName).on;
            // The command is sent even for an offline light, carrying false in that case.
            BltcMeshCommand.getInstance().setOn(mesh, isOn);

            BltcLights lightList =  BltcLights.getInstance();

            all = false;
            allDisconnect = false;

            // all becomes true if any non-switch light is on. allDisconnect is set true only at
            // index 0 and is cleared by any online non-switch light. For example, [offline,
            // offline] gives true, [offline, online] gives false, and a switch at index 0 leaves
            // it false.
            for (int i = 0; i < lightList.size(); i++) {
                BltcLight tempLight = lightList.get(i);

                //switch不需要开或关命令
                if (tempLight.type == BltcLight.LightType.Switch){
                    continue;
                }

                if (tempLight.status.equals(ConnectionStatus.OFFLINE)) {
                    if (i == 0) {
                        allDisconnect = true;
                    }
                    allDisconnect = allDisconnect;

                } else {
                    if (i == 0) {
                        allDisconnect = false;
                    } else {
                        allDisconnect = allDisconnect;
                        allDisconnect = false;
                    }
                } if (tempLight.on) {
                    all = true;
                }
            }

            // When allDisconnect is true, all is forced to false first, so the "All" checkbox is
            // unchecked and the busy dialog covers the reconnect.
            if(allDisconnect){
                //所有灯接断，显示菊花等待
                all = false;
                showBusyDialog(8000);
            } if (all) { // 開燈
                homeOn.setChecked(true);
            } else { // 關燈
                homeOn.setChecked(false);
            }
        } else if (view.getId() == R.id.switch_setting_icon) {
            String itemName = mAdapter.getItemName(position);
            int mesh = BltcLights.getInstance().get(itemName).meshAddress;

            startSwitchSetting(mesh);

        } else if (view.getId() == R.id.light_icon) {
            BltcLights lights = BltcLights.getInstance();
            allDisconnect = false;

            for (int i = 0; i < lights.size(); i++) {
                BltcLight tempLight = lights.get(i);

                if (tempLight.type == BltcLight.LightType.Switch){
                    continue;
                }

                if (tempLight.status.equals(ConnectionStatus.OFFLINE)) {
                    if (i == 0) {
                        allDisconnect = true;
                    }
                    allDisconnect = allDisconnect;

                } else {
                    if (i == 0) {
                        allDisconnect = false;
                    } else {
                        allDisconnect = allDisconnect;
                        allDisconnect = false;
                    }
                }
                if (tempLight.on) {
                    all = true;
                }
            }

            if(allDisconnect){
                //所有灯接断，显示菊花等待
                all = false;
                showBusyDialog(8000);
            }

        }
    }


    /**
     * 处理接收更新灯列表状态适配器
     *
     * @param event
     */
    @Override
    public void performed(Event<String> event) {
        switch (event.getType()) {
            case "com.telink.bluetooth.light.EVENT_STATUS_CHANGED":
                onDeviceStatusChanged((DeviceEvent) event);
                break;
            case "com.telink.bluetooth.light.EVENT_ONLINE_STATUS":
                onOnlineStatusNotify((NotificationEvent) event);
                break;
            case "com.telink.bluetooth.light.GET_DEVICE_STATE":
                break;
            case "com.telink.bluetooth.light.EVENT_SERVICE_CONNECTED":
                Log.d(TAG, "SERVIC_CONNECTED");
                autoConnect();
                break;
            case "com.telink.bluetooth.light.EVENT_OFFLINE":
                Log.d(TAG, "MeshEvent OFFLINE, sender=" + event.getSender());
                break;
            case "com.telink.bluetooth.light.EVENT_ERROR":
                Log.d(TAG, "MeshEvent ERROR, error code ?");
                break;


        }
    }

    /**
     * 线程连接灯时灯状态改变获取通知事件
     *
     * @param event
     */
    private synchronized void onOnlineStatusNotify(NotificationEvent event) {
        if (busyDialog != null) {
            busyDialog.dismiss();
        }

        List<OnlineStatusNotificationParser.DeviceNotificationInfo> notificationInfoList = (List<OnlineStatusNotificationParser.DeviceNotificationInfo>) event.parse();

        if (notificationInfoList != null && notificationInfoList.size() > 0) {

            BltcDebug.DbgLog("HEPLog", "notificationInfoList: " + notificationInfoList.size());

            for (OnlineStatusNotificationParser.DeviceNotificationInfo notificationInfo : notificationInfoList) {
                int mesh = notificationInfo.meshAddress;
                int brightness = notificationInfo.brightness;
                ConnectionStatus connectionStatus = notificationInfo.connectionStatus;
                BltcLight light = BltcLights.getInstance().getByMeshAddress(mesh);
                if (light != null) {

                    // A light of UNKNOW type takes its type from the reserve byte, and that type
                    // is then kept.
                    if (light.type == BltcLight.LightType.UNKNOW) {
                        light.type = BltcLights.getInstance().getLightType(notificationInfo.reserve);
                    }

                    // For dimmers, bit 0x80 of reserve sets dimmerLowPercent. For example, reserve
                    // 0x85 sets it true and 0x05 sets it false.
                    if (light.type == BltcLight.LightType.DIMMER) {
                        if ((notificationInfo.reserve & 0x80) != 0) {
                            if (!light.dimmerLowPercent)
                                light.dimmerLowPercent = true;
                        } else {
                            if (light.dimmerLowPercent)
                                light.dimmerLowPercent = false;
                        }
                    }

                    light.brightness = notificationInfo.brightness;
                    light.status = notificationInfo.connectionStatus;
                    BltcDebug.DbgLog("HEPLog", "Grid onlineStatus light.mesh: " + notificationInfo.meshAddress + "\n" +
                            " light.brightness: " + light.brightness + "\n " +
                            " light.status: " + light.status);
                    // The listener is read from the static instance, so it belongs to the newest
                    // screen.
                    if(get_GridLightListInst().onLineStatusListener != null){
                        get_GridLightListInst().onLineStatusListener.OnLineStatus(light);
                    }

                    // Each matched entry posts its own full refresh to the UI thread.
                    refreshLightListOneTime();

                } else {
                    if (isOnBackGround)
                        return;
                }
            }
        }
    }

    /**
     * 在同mesh名称中加入等待G8线程
     *
     * @param light
     */
    private void waitGetG8(final BltcLight light) {
        Log.d(TAG, "find same mesh lights, but not in list, get groups setting, lights meshAddr=" + light.meshAddress);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MeshCmdQueue.getInstance().Offer(new GetG8Runnable(light.meshAddress, new GetG8Runnable.GetG8DoneCallback() {
                    @Override
                    public void getG8Success(int meshAddress, List<Integer> groupAddresses) {
                        if (meshAddress == light.meshAddress) {
                            BltcGroups.getInstance().updateGroupSetting(light, groupAddresses);
                        }
                    }

                    @Override
                    public void getG8Fail(int meshAddress) {
                        Log.d(TAG, "Get groups setting of deviceAddr=" + meshAddress + " fail");
                    }
                }));
            }
        });
    }

    /**
     * Removes the MAC listener on an AsyncTask background thread instead of the calling thread.
     */
    private void removeUpdateMacListener(final BltcMeshCommand.GetMacListener listener) {

        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                BltcMeshCommand.getInstance().removeGetMacListener(listener);
            }
        });
    }

    /**
     *  G8G0 组 （连线）状态更新
     */
    private BltcMeshCommand.ReceiveGroupAddressListener receiveGroupAddressListener = new BltcMeshCommand.ReceiveGroupAddressListener() {
        @Override
        public void receiveGroupAddr(int meshAddress, List<Integer> groupAddresses) {
            BltcLight light = BltcLights.getInstance().getByMeshAddress(meshAddress);
            if (light != null) {
                if (light.groupTable == null) {
                    light.groupTable = new ArrayList<Integer>();
                }
                light.groupTable.clear();
                light.groupTable.addAll(groupAddresses);
            }
        }
    };

    /**
     * 设备状态更新
     *
     * @param event
     */
    private void onDeviceStatusChanged(DeviceEvent event) {

        DeviceInfo deviceInfo = (DeviceInfo) event.getArgs();

        switch (deviceInfo.status) {
            case 0: // 连接中
                Log.d(TAG, "Mesh connecting");
                break;
            case 4: // 登出
                Log.d(TAG, "Mesh disconnect");
                onLogout();
                break;
            case 3: // 登录
                mHandlerDelay.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        BltcMeshCommand.getInstance().setTime(BltcMeshCommand.ADDRESS_ALL_DEVICE, false);
                    }
                }, 1500);

                DeviceInfo connectDevice = mApplication.getConnectDevice();
                connectMeshAddress = connectDevice.meshAddress;
                BltcLight light = BltcLights.getInstance().getByMeshAddress(connectMeshAddress);
                if (light != null) {
                    mAdapter.setDirectConnectLightAddr(light.meshAddress);
                    Log.d(TAG, "STATUS_LOGIN, connect to " + light.name + ",light addr=" + light.meshAddress);

                } else {
                    Log.d(TAG, "STATUS_LOGIN, connect device not in list, meshAddress=" + connectDevice.meshAddress + ",MAC=" + connectDevice.macAddress);

                }
                break;
        }
    }

    /**
     * 登出处理
     */
    private void onLogout() {
        BltcLights bltcLights = BltcLights.getInstance();
        for (int i = 0; i < bltcLights.size(); i++) {
            bltcLights.get(i).status = ConnectionStatus.OFFLINE;
        }
        connectMeshAddress = 0;
        mAdapter.setDirectConnectLightAddr(0);

        mAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onStop() {
        super.onStop();
        BltcLights.getInstance().save();
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(mReceiver);
        mHandlerDelay.removeCallbacksAndMessages(null);
        TelinkLightApplication.getApp().removeEventListener(this);
        busyDialog.dismiss();
        super.onDestroy();
    }

    @Override
    public boolean onLongClick(View v) {
        Log.d("Issue","long click");
        startLightSetting(BltcMeshCommand.ADDRESS_ALL_DEVICE);
        return false;
    }

    /**
     * Static, so all instances share it. refreshLightList, setHomeOn and setAllOn write it, and
     * startLightSetting passes it to the all-light screen.
     */
    private static boolean allOn = true;

    /**
     * Static entry point for other screens to sync the "All" checkbox and flag together; it relies
     * on homeOn having been assigned in onCreate.
     */
    public static void setAllOn(boolean isOn) {
        if (isOn) {
            homeOn.setChecked(true);
            allOn = true;
        } else {
            homeOn.setChecked(false);
            allOn = false;
        }
    }

    private void debugTest() {
    }
}
