/*
 * Lets the user pick a nearby phone over Bluetooth LE and import a shared lighting setting from
 * it. Each time the screen resumes it starts a filtered LE scan that runs for SCAN_PERIOD
 * milliseconds while a searching dialog is shown. Scan results go into a grid adapter with one
 * entry per address, and if the grid is still empty when the period ends, a retry or cancel prompt
 * appears. The bar's left button starts a ReceiveSetting transfer to the selected device. The
 * transfer callback parses the received string, wipes the in-memory lights, groups and timers and
 * the database, reloads them from the setting, updates the mesh credentials and asks the database
 * controller to save everything.
 */
package tw.com.alvovik.light.activity;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.ParcelUuid;
import android.util.Log;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import tw.com.alvovik.light.DataBase.DatabaseController;
import tw.com.alvovik.light.DataBase.GroupHelper;
import tw.com.alvovik.light.DataBase.LightHelper;
import tw.com.alvovik.light.DataBase.MeshHelper;
import tw.com.alvovik.light.DataBase.TimerHelper;
import tw.com.alvovik.light.R;
import tw.com.alvovik.light.ShareSetting.ParserSettingData;
import tw.com.alvovik.light.ShareSetting.ReceiveSetting;
import tw.com.alvovik.light.TelinkLightApplication;
import tw.com.alvovik.light.TelinkLightService;
import tw.com.alvovik.light.model.BltcGroups;
import tw.com.alvovik.light.model.BltcIconListAdapter;
import tw.com.alvovik.light.model.BltcLights;
import tw.com.alvovik.light.model.BltcTimers;
import tw.com.alvovik.light.model.Mesh;
import tw.com.alvovik.light.util.BltcDebug;
import tw.com.alvovik.light.util.BltcUtil;
import tw.com.alvovik.light.widget.BltcDialogConfirm;
import tw.com.alvovik.light.widget.BltcDialogInfo;
import tw.com.alvovik.light.widget.BltcDialogMessage;
import tw.com.alvovik.light.widget.BltcDialogSimpleMessage;
import tw.com.alvovik.light.widget.BltcTwoButtonBar;

/**
 * Also acts as the click listener for the back image and the item listener for the device grid.
 */
public class BltcReceiveDataActivity extends Activity
        implements View.OnClickListener, BltcIconListAdapter.OnItemClickListener {

    private final static UUID BATTERY_SERVICE_UUID = UUID.fromString("0000180F-0000-1000-8000-00805f9b34fb");
    /**
     * Service UUID given to the scan filter builder in startScan.
     */
    private final static UUID Transfer_UUID = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");

    /**
     * Request code for the enable-Bluetooth activity; it shares the value 1 with the permission
     * code below, which is harmless because the two arrive through different callbacks.
     */
    private static final int REQUEST_ENABLE_BT = 1;
    private static final int PERMISSION_REQUEST_COARSE_LOCATION = 1;
    /**
     * Scan length in milliseconds. It is used both to stop the scan and to close the searching
     * dialog, so both happen about 5 s after a scan starts.
     */
    private static final long SCAN_PERIOD = 5000;

    private String TAG = this.getClass().getSimpleName();private ImageView imageBack;
    private GridView gridSource;
    private SourceAdapter mAdapter;
    private BltcTwoButtonBar twoButtonBar;

    /**
     * Replaced with a fresh instance on every successful receive, and each save callback sets its
     * own field in it.
     */
    private SaveFlags saveFlags;

    /**
     * Read from the launching intent. It decides whether confirming the completion dialog opens
     * the light list as a new task or just closes this screen.
     */
    private boolean isFromBuildTypeActivity = false;

    // UI
    private BltcDialogSimpleMessage dialogComplete;
    private BltcDialogMessage dialogFail;
    private BltcDialogMessage dialogWait;

    /**
     * A new instance is created for every transfer. The wait dialog's cancel button and onDestroy
     * both stop the current one.
     */
    private ReceiveSetting mReceiveSetting;

    // For BLE
    private BluetoothAdapter mBluetoothAdapter;
    private boolean isScanning;
    private Handler mHandler;
    private List<String> foundDevices;
    /**
     * Set only when startScan obtains a non-null scanner, and stopScan calls through it.
     */
    private BluetoothLeScanner mLeScanner;

    // Listeners
    private BltcTwoButtonBar.OnTwoButtonClickListener twoButtonClickListener
            = new BltcTwoButtonBar.OnTwoButtonClickListener() {
        @Override
        public void clickLeft() {
            // Acts only on the device the single-select adapter marks as chosen; with nothing
            // selected the click does nothing.
            SourceDevice device = (SourceDevice) mAdapter.getSelectedDevice();
            if (device != null) {
                startReceiveSetting(device);
            }
        }

        @Override
        public void clickRight() {
            onBackPressed();
        }
    };

    //接收完成
    private ReceiveSetting.ReceiveCompleteCallback receiveCompleteCallback
            = new ReceiveSetting.ReceiveCompleteCallback() {
        @Override
        public void onComplete(String settingString) {
            // Runs when a transfer ends. An empty or unparsable result only shows a failure
            // dialog, and stored data is touched only after parsing succeeds.
            Log.d(TAG, "Receive setting complete");
            if (settingString == null || settingString.length() == 0) {
                BltcDebug.DbgLog(TAG, "receive result abnormal");
                dialogWait.dismiss();
                showFailDialog(getString(R.string.transfer_fail));
                return;
            }
            BltcDebug.DbgLog(TAG, "receiveCompleteCallback, receive setting string \n" + settingString);

            ParserSettingData.Setting setting = ParserSettingData.parse(settingString);
            if (setting == null) {
                BltcDebug.DbgLog(TAG, "Parse setting NG");
                dialogWait.dismiss();
                showFailDialog(getString(R.string.transfer_fail));
                return;
            }

            // Existing lights, groups, timers and the database are cleared first, so the imported
            // setting replaces the old data instead of merging with it.
            clearAllData();
            BltcLights.getInstance().updateFromShareSetting(setting);
            BltcGroups.getInstance().updateFromShareSetting(setting);
            BltcTimers.getInstance().updateFromShareSetting(setting);
            TelinkLightApplication mApplication = (TelinkLightApplication) TelinkLightApplication.getApp();
            final Mesh mesh = mApplication.getMesh();
            // The shared mesh object takes the received name and password before it is applied and
            // saved, so later mesh setup uses the imported credentials.
            mesh.name = setting.name;
            mesh.password = setting.pw;
            mApplication.setupMesh(mesh);

            saveFlags = new SaveFlags();
            DatabaseController dbController = DatabaseController.getInstance();
            //開始儲存資料


            dbController.saveBltcLights(new LightHelper.SaveLightsCompleteCallback() {
                @Override
                public void onComplete(){

                    saveFlags.lights = true;
                    Log.d(TAG, "ReceiveData, save lights done");
                }
            });

            dbController.saveBltcGroups(new GroupHelper.GroupOperationCompleteCallback() {
                @Override
                public void onComplete(){

                    saveFlags.groups = true;
                    Log.d(TAG, "ReceiveData, save groups done");
                }
            });

            dbController.saveBltcTimers(new TimerHelper.SaveTimerCompleteCallback() {
                @Override
                public void onComplete(){

                    saveFlags.timers = true;
                    Log.d(TAG, "ReceiveData, save timers done");
                }
            });

            dbController.saveMesh(mesh, new MeshHelper.SaveMeshCompleteCallback() {
                @Override
                public void onComplete() {
                    saveFlags.mesh = true;
                    Log.d(TAG, "ReceiveData, save mesh done,mesh="+mesh.name+":"+mesh.password);
                }


            });

            TelinkLightApplication mTelinkLightApplication = (TelinkLightApplication) TelinkLightApplication.getApp();
           TelinkLightService.Instance().getAdapter().idleMode(true);

         mTelinkLightApplication.setupMesh(mesh);

            // showCompleteDialog posts its work with runOnUiThread, so it works whichever thread
            // delivers this callback.
            dialogWait.dismiss();

            showCompleteDialog();
        }

        @Override
        public void onFail(String fail) {
            // Two known failure texts are matched exactly and replaced with localized messages;
            // any other text is shown to the user as it was received.
            if(fail.equals("Connect time out")){
                showConnectFailDialog();
            }else if(fail.equals("Disconnected while receive")){
                showFailDialog(getString(R.string.receive_fail_transfer_cancel));
            }else{
                showFailDialog(fail);
            }
        }
    };

    /**
     * Runs the delayed end-of-search check; onDestroy removes all its pending runnables so none
     * fire after the screen is gone.
     */
    Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bltc_share_data);

        // Absent extra defaults to false, meaning the screen simply finishes after a successful
        // import.
        isFromBuildTypeActivity = getIntent().getBooleanExtra("From Build Type Activity", false);

        mHandler = new Handler();

        // 檢查手機是否支援BLE
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Log.d(TAG, "This phone/pad not support BluetoothLE");
            finish();
        }

        // 檢查是否提供GPS權限，若沒有則無法運作。
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // On Android 6.0 and above the coarse location permission is needed before LE
            // scanning. If the system says a rationale should be shown, the user has already
            // refused once, and the screen closes instead of asking again.
            if (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {
                if (shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    Log.d(TAG, "Location permission is not granted, can't work");
                    finish();
                } else {
                    requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                            PERMISSION_REQUEST_COARSE_LOCATION);
                }
            }
        }

        imageBack = (ImageView) findViewById(R.id.image_back);
        imageBack.setOnClickListener(this);
        mAdapter = new SourceAdapter(this);
        mAdapter.setOnItemClickListeners(this);
        gridSource = (GridView) findViewById(R.id.grid_source);
        gridSource.setAdapter(mAdapter);
        twoButtonBar = (BltcTwoButtonBar) findViewById(R.id.two_button_bar_share_data);
        twoButtonBar.setOnTwoButtonClickListener(twoButtonClickListener);

        dialogWait = new BltcDialogMessage(this);
        dialogComplete = new BltcDialogSimpleMessage(this);
        dialogFail = new BltcDialogMessage(this);

        //針對藍芽功能
        final BluetoothManager bluetoothManager =
                (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        // A null adapter means the device has no Bluetooth at all.
        mBluetoothAdapter = bluetoothManager.getAdapter();
        foundDevices = new ArrayList<>();

        //Check the bluetooth support or not
        if(mBluetoothAdapter == null){
            Log.d(TAG, "BlueTooth not supported");
            finish();
        };
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The result is only logged; a denial changes nothing here.
        if (requestCode == PERMISSION_REQUEST_COARSE_LOCATION
                && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

            Log.d(TAG, "REQUEST_COARSE_LOCATION success");
        }
    }

    /**
     * A new ReceiveSetting replaces any previous one. The wait dialog is shown only if it is not
     * already visible, so repeated clicks do not stack dialogs.
     */
    private void startReceiveSetting(SourceDevice device) {
        mReceiveSetting = new ReceiveSetting(this, device.address, receiveCompleteCallback);
        mReceiveSetting.start();
        if (!dialogWait.isShowing()) {
            showWaitDialog();
        }
    }

    private void showWaitDialog() {
        dialogWait.setTitle(getString(R.string.wait_receive_data_title));
        dialogWait.setMessage(getString(R.string.wait_receive_data_message));
        dialogWait.setButtonName(getString(R.string.button_cancel));
        dialogWait.setOnButtonClickListener(new BltcDialogMessage.OnButtonClickListener() {
            @Override
            public void onPositiveButtonClick(View v) {
                // Cancels the running transfer through the instance that startReceiveSetting
                // stored last.
                mReceiveSetting.stop();
            }
        });
        dialogWait.show();
    }

    /**
     * All three dialogs are dismissed first, so only the completion message remains on screen.
     */
    private void showCompleteDialog() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dialogFail.dismiss();
                dialogWait.dismiss();
                dialogComplete.dismiss();
                dialogComplete.setTitle(getString(R.string.receive_data_complete_title));
                dialogComplete.setButtonName(getString(R.string.button_i_know));
                dialogComplete.show();
                dialogComplete.setOnButtonClickListener(new BltcDialogSimpleMessage.OnButtonClickListener() {
                    @Override
                    public void onPositiveButtonClick(View v) {
                        // When launched from the build-type screen, the user goes on to the light
                        // list; otherwise this screen just closes and returns to its caller.
                        if (isFromBuildTypeActivity) {
                            startBltcGridLightListActivity();
                        } else {
                            finish();
                        }
                    }
                });
            }
        });
    }

    /**
     * Runs on the UI thread because transfer callbacks may arrive from another thread.
     */
    private void showFailDialog(final String msg) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dialogFail.dismiss();
                dialogFail.setTitle(
                        getString(R.string.transfer_fail));
                dialogFail.setMessage(msg);
                dialogFail.setButtonName(getString(R.string.button_i_know));
                dialogFail.show();
                // The listener adds no action of its own, so the screen stays open for another
                // attempt.
                dialogFail.setOnButtonClickListener(new BltcDialogMessage.OnButtonClickListener() {
                    @Override
                    public void onPositiveButtonClick(View v) {

                    }
                });
            }
        });
    }

    /**
     * Used for the connect-timeout failure. It also dismisses the wait dialog and shows a
     * connection message in place of the generic transfer failure.
     */
    private void showConnectFailDialog(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dialogWait.dismiss();
                dialogFail.dismiss();
                dialogFail.dismiss();
                dialogFail.setTitle(getString(R.string.attention_title));
                dialogFail.setMessage(getString(R.string.can_not_connect_device));
                dialogFail.setButtonName(getString(R.string.button_i_know));
                dialogFail.show();
                dialogFail.setOnButtonClickListener(new BltcDialogMessage.OnButtonClickListener() {
                    @Override
                    public void onPositiveButtonClick(View v) {

                    }
                });
            }
        });

    }

    private void startBltcGridLightListActivity() {
        Log.d(TAG, "startBltcGridLightListActivity");
        final Intent intent = new Intent(this, BltcGridLightListActivity.class);
        // CLEAR_TASK with NEW_TASK makes the light list the root of a fresh task, removing the
        // activities stacked below this one.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        finish();
    }

    /**
     * Stops the transfer and any running scan and drops pending search-dialog timeouts, so no
     * delayed work acts on a destroyed screen.
     */
    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestory()");
        if (mReceiveSetting != null) {
            mReceiveSetting.stop();
        }
        handler.removeCallbacksAndMessages(null);
        if (isScanning) {
            stopScan();
        }
        if (dialogWait != null) {
            dialogWait.dismiss();
        }
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // 提醒使用者開藍芽
        // Ensures Bluetooth is enabled on the device.  If Bluetooth is not currently enabled,
        // fire an intent to display a dialog asking the user to grant permission to enable it.
        if (!mBluetoothAdapter.isEnabled()) {
            if (!mBluetoothAdapter.isEnabled()) {
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
            }
        }

        // 開始尋找BLE裝置
        scanLeDevice(true);

        // 提醒使用者尋找裝置中
        showSearchingDialog();

    }

    /**
     * 等待尋找裝置經過
     */
    private void showSearchingDialog() {
        // A new dialog is created per call. Example: a call at time t shows it, the scan stops
        // near t+5000 ms, and this dialog closes at the same moment.
        final BltcDialogInfo searchingDialog = new BltcDialogInfo(this);
        searchingDialog.setTitle("");
        searchingDialog.setMessage(getString(R.string.receive_data_searching_device_message));
        searchingDialog.show();

        handler.postDelayed(
                new Runnable() {
                    @Override
                    public void run() {
                        searchingDialog.dismiss();
                        // The count comes from the arrays last passed to setData, so it reflects
                        // every device the scan callback has added.
                        if (mAdapter.getCount() > 0) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mAdapter.notifyDataSetChanged();
                                }
                            });
                        } else {
                            showPromptDialog();
                        }
                    }
                }, SCAN_PERIOD);
    }


    /**
     * Retry restarts both the scan and the searching dialog, while cancel closes the screen. Any
     * exception thrown while building the dialog is logged and swallowed.
     */
    private void showPromptDialog() {
        try {
            BltcDialogConfirm confirm = new BltcDialogConfirm(this);
            confirm.setTitle(getString(R.string.warnning_title));
            confirm.setMessage(getString(R.string.receive_data_prompt_message));
            confirm.setButtonName(getString(R.string.button_retry), getString(R.string.button_cancel));
            confirm.show();
            confirm.setOnButtonClickListener(new BltcDialogConfirm.OnButtonClickListener() {
                @Override
                public void onPositiveButtonClick(View v) {
                    scanLeDevice(true);
                    showSearchingDialog();
                }

                @Override
                public void onNegativeButtonClick(View v) {
                    finish();
                }
            });


        } catch (Exception eee) {
            Log.d(TAG, "showPromptDialog\n" + eee.toString());
        }


    }

    /**
     * 請BLE開始或是停止尋找裝置
     *
     * @param enable 請開始尋找裝置(true)或是停止尋找裝置(false)
     */
    private void scanLeDevice(final boolean enable) {
        if (enable) {
            // The flag is set before startScan so that startScan can clear it again when no
            // scanner is available.
            isScanning = true;
            startScan();
        } else {
            stopScan();
            isScanning = false;
        }
        invalidateOptionsMenu();
    }

    /**
     * Scanning uses the API 21 LeScanner; on older systems only a toast is shown.
     */
    private void startScan() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            BluetoothLeScanner scanner = mBluetoothAdapter.getBluetoothLeScanner();
            // getBluetoothLeScanner returns null while Bluetooth is off; the method then gives up
            // without scheduling a stop.
            if (scanner == null) {
                isScanning = false;
                return;
            }
            mLeScanner = scanner;
            // Stops scanning after a pre-defined scan period.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    isScanning = false;
                    stopScan();
                }
            }, SCAN_PERIOD);

            //Filters for scan
            ScanFilter.Builder scanFilterBuilder = new ScanFilter.Builder();
            // Scan for transfer UUID
            scanFilterBuilder = scanFilterBuilder.setServiceUuid(new ParcelUuid(Transfer_UUID));
            scanFilterBuilder =
                    scanFilterBuilder.setServiceUuid(ParcelUuid.fromString("e20a39f4-73f5-4bc4-a12f-17d1ad07a961"));

            // Default scan settings are used, and the single filter built above is the only filter
            // passed.
            ScanSettings.Builder scanSettingsBuilder = new ScanSettings.Builder();

            List<ScanFilter> filters = new ArrayList<>();
            filters.add(scanFilterBuilder.build());
            mLeScanner.startScan(filters, scanSettingsBuilder.build(), scanCallback);
            isScanning = true;
        } else {
            BltcUtil.showToastMsg("Request Android 5.0 or above");
        }
    }

    private void stopScan() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            // Relies on mLeScanner having been set by an earlier successful startScan.
            mLeScanner.stopScan(scanCallback);
            isScanning = false;
            Log.d(TAG, "stopScan");
        } else {
            BltcUtil.showToastMsg("Request Android 5.0 or above");
        }
    }


    //尋找BLE裝備(裝置)
    private ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            //如果發現某個裝置，就將它的名字取出來。


            //取出這個裝置(Bluetooth device)
            BluetoothDevice device = result.getDevice();
            String address = device.getName() + " - " + device.getAddress();
            List<ParcelUuid> uuids = result.getScanRecord().getServiceUuids();

            if (uuids != null) {
                for (int i = 0; i < uuids.size(); i++) {
                    address = address + " " + uuids.get(i).toString();
                }
            }
            Log.d(TAG, "Scan, deviceInfo:" + address);

            //如果有找到，便將裝備(裝置)的資料放到List裡面，也就是重新new SourceDevice()來儲存。


            SourceDevice sourceDevice = new SourceDevice();
            sourceDevice.name = device.getName();
            sourceDevice.address = device.getAddress();

            // Advertisers repeat their packets during a scan, so without this check the same phone
            // would appear many times in the grid.
            if (!mAdapter.isAddressExist(sourceDevice.address)) {
                mAdapter.add(sourceDevice);
            }

        }

        @Override
        public void onScanFailed(int errorCode) {
            Log.e("Scan", "Scan attempt failed");
        }
    };


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.image_back:
                onBackPressed();
                break;
        }
    }

    @Override
    public void onItemClick(int position, View view) {
        // Only logs the device; selection is tracked by the base adapter in single-select mode,
        // and getSelectedDevice reads it.
        SourceDevice device = mAdapter.get(position);
        Log.d(TAG, "Click on " + device.name + ":" + device.address);
    }

    /**
     * Removes index 0 until each singleton is empty, then clears the database, so both the memory
     * and the stored copies start empty.
     */
    private void clearAllData() {
        // clear lights
        BltcLights bltcLights = BltcLights.getInstance();
        while(bltcLights.size() > 0) {
            bltcLights.remove(0);
        }
        // clear groups
        BltcGroups bltcGroups = BltcGroups.getInstance();
        while(bltcGroups.size() > 0) {
            bltcGroups.remove(0);
        }
        // clear timers
        BltcTimers bltcTimers = BltcTimers.getInstance();
        while(bltcTimers.size() > 0) {
            bltcTimers.remove(0);
        }
        // clear db
        DatabaseController dbController = DatabaseController.getInstance();
        dbController.cleardDb();
    }

    /**
     * Keeps a device list that runs parallel to the icon and label arrays handed to the base
     * adapter. Position i in the grid is always mSourceDevices entry i, because updateData
     * rebuilds both arrays in list order.
     */
    private class SourceAdapter extends BltcIconListAdapter {

        private ArrayList<SourceDevice> mSourceDevices = new ArrayList<>();

        public SourceAdapter(Context c) {
            super(c);
            super.setSelectedMode(SelectMode.SINGLE_SELECT);
            super.setSelectedIcon(R.drawable.icon_mark_plus_share);
            super.setItemType(ItemType.GRID_ITEM);
        }

        public void add(SourceDevice device) {
            mSourceDevices.add(device);
            updateData();
            Log.d(TAG, "SourceAdapter add " + device.name + ":" + device.address + ",size()="+mSourceDevices.size());
        }

        public void remove(SourceDevice device) {
            mSourceDevices.remove(device);
            updateData();
        }

        /**
         * Returns null for a position past the end of the list.
         */
        public SourceDevice get(int position) {
            if (position < mSourceDevices.size()) {
                return mSourceDevices.get(position);
            } else {
                return null;
            }
        }

        /**
         * Rebuilds the whole icon and label arrays on every change. Each entry gets the same phone
         * icon, and the label is the name, or the address when the name is null or empty.
         */
        private void updateData() {
            Integer mIcons[] = new Integer[mSourceDevices.size()];
            String mLabels[] = new String[mSourceDevices.size()];
            for (int i = 0; i < mSourceDevices.size(); i++) {
                mIcons[i] = R.drawable.phone;
                SourceDevice device = mSourceDevices.get(i);
                if (device.name != null && device.name.length() > 0) {
                    mLabels[i] = device.name;
                } else {
                    mLabels[i] = device.address;
                }
            }
            super.setData(mIcons, mLabels);
        }

        /**
         * Returns the first selected entry, or null when nothing is selected.
         */
        public SourceDevice getSelectedDevice() {
            SourceDevice selectDevice = null;
            for (int i = 0; i < super.getCount(); i++) {
                if (super.isSelected(i)) {
                    selectDevice = mSourceDevices.get(i);
                    break;
                }
            }
            return selectDevice;
        }

        /**
         * Linear search by exact address match; null entries are skipped.
         */
        public boolean isAddressExist(String address) {
            for (int i = 0; i < mSourceDevices.size(); i++) {
                SourceDevice found = mSourceDevices.get(i);
                if (found != null && found.address.equals(address)) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Name may be null when the device advertises none, and the grid then labels it by address.
     */
    public class SourceDevice {
        public String address;
        public String name;
    }

    /**
     * One flag per save request in the receive callback, each set when that save reports
     * completion.
     */
    private class SaveFlags {
        boolean lights = false;
        boolean groups = false;
        boolean timers = false;
        boolean mesh = false;
    }

}
