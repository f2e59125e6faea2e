/*
 * Acts as the launch screen: it checks for Bluetooth LE support, asks the user to turn on location
 * (Android M and later) and then Bluetooth, then initialises the application and routes to the
 * guide page or the light grid. Each dialog's confirm button opens a system screen whose result
 * returns through onActivityResult, which schedules a relaunch and kills the process; cancel exits
 * the process. With Bluetooth on, start() posts two runnables on one main-thread Handler: a
 * 2-second navigation timer and a 100 ms database poll that loads the mesh and sets
 * isMeshSettingLegal. The timer reads the flag whenever it fires, so a check still running at 2
 * seconds leads to the guide page.
 */
package tw.com.alvovik.light.activity;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.telink.bluetooth.LeBluetooth;
import com.telink.bluetooth.light.ConnectionStatus;
import com.telink.util.ContextUtil;

import java.security.SecureRandom;
import java.util.Random;

import tw.com.alvovik.light.DataBase.DatabaseController;
import tw.com.alvovik.light.DataBase.MeshHelper;
import tw.com.alvovik.light.R;
import tw.com.alvovik.light.TelinkLightApplication;
import tw.com.alvovik.light.model.BltcGroups;
import tw.com.alvovik.light.model.BltcLight;
import tw.com.alvovik.light.model.BltcLights;
import tw.com.alvovik.light.model.BltcTimers;
import tw.com.alvovik.light.model.Mesh;
import tw.com.alvovik.light.model.MiscSetting;
import tw.com.alvovik.light.util.BltcUtil;
import tw.com.alvovik.light.widget.BltcDialogConfirm;

public class BltcWelcomeActivity extends Activity {
    // code to post/handler request for permission
    private static final int REQUEST_CODE_ENABLE_LOCATION = 99;
    /**
     * Distinct request codes let onActivityResult tell the location-settings result from the
     * Bluetooth-enable result.
     */
    private static final int REQUEST_CODE_ENABLE_BLUETOOTH = 187;
    private static final int PERMISSION_REQUEST_COARSE_LOCATION = 1;

    private String TAG = this.getClass().getSimpleName();

    private TelinkLightApplication mApplication;
    /**
     * Created in start(); it stays null if Bluetooth was never confirmed on, hence the null check
     * in onDestroy.
     */
    private Handler mHandler;
    private DatabaseController databaseController;
    /**
     * Written by the mesh callback and read by the navigation runnable; volatile makes the write
     * visible across threads. True only for a stored mesh with a 10-character name and a
     * 4-character password.
     */
    private volatile boolean isMeshSettingLegal = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");
        setContentView(R.layout.activity_bltc_welcome);

        // Get database controller
        databaseController = DatabaseController.init(this.getApplicationContext());

        // Init utility
        new BltcUtil(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Check if Bluetooth is supported.
        if (LeBluetooth.getInstance().isSupport(getApplicationContext()) == false) {
            Toast.makeText(this, "BLE not support", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // Location is required only from API 23 (M) on; otherwise the flow goes straight to the
        // Bluetooth check. Because this runs in onResume, the checks repeat on every return to
        // this screen.
        if (!ContextUtil.isLocationEnable(this) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            checkLocationEnable();
        }
        else {
            checkBtEnable();
        }

    }

    @Override
    protected void onDestroy() {
        if (mHandler != null) {
            // Drops the pending navigation and any queued database poll so neither runs after
            // destruction.
            mHandler.removeCallbacksAndMessages(null);
        }
        super.onDestroy();
    }

    /**
     * Calls start() if Bluetooth is on; otherwise confirm asks the system to enable it under
     * REQUEST_CODE_ENABLE_BLUETOOTH, and cancel ends the whole process.
     */
    private void checkBtEnable() {
        final LeBluetooth bluetooth = LeBluetooth.getInstance();
        if (bluetooth.isEnabled()) {
            Log.d(TAG, "Bluetooth has enabled");
            start();
            return;
        }

        final BltcDialogConfirm dialog = new BltcDialogConfirm(this);
        dialog.setTitle(getString(R.string.enable_bluetooth_title));
        dialog.setMessage(getString(R.string.enable_bluetooth_message));
        dialog.setButtonName(getString(R.string.button_confirm), getString(R.string.button_cancel));
        dialog.setOnButtonClickListener(new BltcDialogConfirm.OnButtonClickListener() {

            @Override
            public void onPositiveButtonClick(View view) {
                // Dialog will open BT setting
                Intent enableBtIntent =
                        new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableBtIntent, REQUEST_CODE_ENABLE_BLUETOOTH);
            }

            @Override
            public void onNegativeButtonClick(View view) {
                dialog.dismiss();
                System.exit(0);
            }
        });

        dialog.show();
    }

    /**
     * Re-tests the API level and location state itself, so it shows nothing when location is
     * already on; confirm opens location settings, cancel exits the process.
     */
    private void checkLocationEnable() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                !ContextUtil.isLocationEnable(this)) {
            final BltcDialogConfirm confirm = new BltcDialogConfirm(this);
            confirm.setTitle(getString(R.string.enable_gps_title));
            confirm.setMessage(getString(R.string.enable_gps_message));
            confirm.setButtonName(getString(R.string.button_confirm), getString(R.string.button_cancel));
            confirm.setOnButtonClickListener(new BltcDialogConfirm.OnButtonClickListener() {

                @Override
                public void onPositiveButtonClick(View view) {
                    Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    startActivityForResult(intent, REQUEST_CODE_ENABLE_LOCATION);
                }

                @Override
                public void onNegativeButtonClick(View view) {
                    Log.d(TAG, "User reject enable GPS, finish");
                    System.exit(0);
                }
            });

            confirm.show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Relaunches only if Bluetooth is already on; otherwise the following onResume runs the
        // checks again.
        if (requestCode == REQUEST_CODE_ENABLE_LOCATION) {
            if (LeBluetooth.getInstance().isEnabled()) {
                restartApp(this);
            }
        }
        else if (requestCode == REQUEST_CODE_ENABLE_BLUETOOTH) {
            // Relaunches regardless of resultCode, so a refusal also restarts the app and the
            // checks run again.
            restartApp(this);
        }
        else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Sets an alarm to open this activity 10 ms later, then kills the process; the alarm must be
     * set first because nothing runs after System.exit. FLAG_CANCEL_CURRENT replaces an earlier
     * pending intent with the same request code 9999.
     */
    private void restartApp(Context context) {
        final Intent intent = new Intent(context, BltcWelcomeActivity.class);
        final PendingIntent pendingIntent =
                PendingIntent.getActivity(context, 9999, intent,
                PendingIntent.FLAG_CANCEL_CURRENT);

        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.set(AlarmManager.RTC, System.currentTimeMillis() + 10, pendingIntent);

        System.exit(0);
    }

    /**
     * Init the app, after 2 s jump to the guide page or the light list,
     * and wait for the database to check the mesh setting
     */
    private void start() {
        Log.d(TAG, "start init app");
        // mApplication is assigned only here, before the poll is posted, because the mesh callback
        // uses it for setupMesh.
        mApplication = (TelinkLightApplication) this.getApplication();
        mApplication.doInit();

        mHandler = new Handler();
        // A true guide-page setting always shows the guide; otherwise the grid opens only if
        // isMeshSettingLegal is already true at 2000 ms.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                boolean isShowGuidePage = MiscSetting.loadIsShowGuidePage(BltcWelcomeActivity.this);
                Log.d(TAG, "2 second, isShowGuidePage=" + isShowGuidePage);
                if (isShowGuidePage)
                {
                    StartBltcGuidePage1Activity();
                }
                else
                {
                    if (isMeshSettingLegal)
                    {
                        StartBltcGridLightListActivity();
                    }
                    else
                    {
                        StartBltcGuidePage1Activity();
                    }
                }
            }
        }, 2000);

        mHandler.post(waitDbRdy);
    }

    /**
     * Re-posts itself every 100 ms, creating the controller if it is missing and waiting while
     * isDataBaseReady() is false; once ready it stops re-posting and runs checkMeshSettingLegal.
     * Only onDestroy's removeCallbacks ends an endless wait.
     */
    private Runnable waitDbRdy = new Runnable() {
        @Override
        public void run() {
            if (databaseController == null) {
                // database not created, have to call init() first
                databaseController = DatabaseController.init(BltcWelcomeActivity.this.getApplicationContext());
                mHandler.postDelayed(waitDbRdy, 100);
            } else if (!databaseController.isDataBaseReady()) {
                // database not opened
                mHandler.postDelayed(waitDbRdy, 100);
            } else {
                Log.d(TAG, "DataBaseController ready,"+ databaseController.toString());
                // Load database
                checkMeshSettingLegal();
            }
        }
    };

    /**
     * Check the stored mesh name and password, load all data if they are legal
     */
    private void checkMeshSettingLegal() {

        databaseController.testGetAllTables();
        databaseController.loadMesh(new MeshHelper.LoadMeshCompleteCallback() {
            @Override
            public void onComplete(Mesh mesh) {
                //if name is not meet specification

                if (mesh == null ) {
                    isMeshSettingLegal = false;
                    Log.d(TAG,"check mesh, mesh is null");
                } else if (mesh.name.length()!=10 || mesh.password.length()!=4) {
                    // Lengths must match exactly: name ABCDEFGHIJ with password 1234 passes, while
                    // a 9-character name or a 3-character password fails.
                    Log.d(TAG,"check mesh, mesh is illegal");
                    isMeshSettingLegal = false;
                }else  {
                    Log.d(TAG,"check mesh, mesh is legal");
                    // Only this branch configures the application's mesh and loads the cached
                    // lights, groups and timers.
                    isMeshSettingLegal = true;
                    // The light list connects to the mesh set up here.
                    mApplication.setupMesh(mesh);
                    LoadAll();
                }
            }
        });
    }

    /**
     * Fills the light, group and timer singletons from the database, then sets each loaded light's
     * status to OFFLINE; an empty list skips the loop.
     */
    private void LoadAll() {

        //retrieve data
        // check database ready and load light from database
        // test - get All tables dump
        databaseController.isDataBaseReady();
        databaseController.testGetAllTables();

        //Lights
        BltcLights lights = BltcLights.getInstance();
        BltcLights.load();
        if (lights!=null && lights.size()>0){
            for (int i=0;i<lights.size();i++){
                BltcLight light=lights.get(i);
                light.status= ConnectionStatus.OFFLINE;
            }
        }

        //Groups
        BltcGroups groups = BltcGroups.getInstance();
        BltcGroups.load();

        //Timers
        BltcTimers timers = BltcTimers.getInstance();
        BltcTimers.load();
    }

    /**
     * Applies the stored mesh; for a missing mesh or an empty name it creates random credentials,
     * saves them, and applies them without waiting for the save callback.
     */
    private void checkMesh() {
        databaseController.loadMesh(new MeshHelper.LoadMeshCompleteCallback() {
            @Override
            public void onComplete(Mesh mesh) {
                TelinkLightApplication app = TelinkLightApplication.getApp();
                if (mesh == null) {
                    mesh = new Mesh();
                    mesh.name = "";
                }

                if (mesh.name != null && mesh.name.length() != 0) {
                    app.setupMesh(mesh);
                } else {
                    // Insert a set of new mesh id and password
                    Random r = new SecureRandom();
                    // nextInt(9999) gives 0 to 9998 without padding: 1234 yields Smart_1234 (10
                    // characters), while 42 yields Smart_42; the password is the decimal text of a
                    // second draw.
                    mesh.name = "Smart_" + Integer.toString(r.nextInt(9999));
                    mesh.password = Integer.toString(r.nextInt(9999));
                    mesh.factoryName = "Smart_mesh";
                    mesh.factoryPassword = "8888";
                    databaseController.saveMesh(mesh, new MeshHelper.SaveMeshCompleteCallback() {
                        @Override
                        public void onComplete() {
                            Log.d(TAG, "Save mesh complete");
                        }
                    });
                    app.setupMesh(mesh);
                }
            }
        });
    }

    /**
     * CLEAR_TOP, NEW_TASK and finish() keep this screen off the back stack.
     */
    private void StartBltcGridLightListActivity() {
        Log.d(TAG, "StartBltcGridLightListActivity");
        Intent i = new Intent(this, BltcGridLightListActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);
        finish();
    }

    /**
     * The guide page gets false both for an illegal mesh and for a check not finished in time.
     */
    private void StartBltcGuidePage1Activity() {
        Log.d(TAG, "StartBltcGuidePage1Activity,isMeshSettingLegal="+isMeshSettingLegal);
        Intent i = new Intent(this, BltcGuidePage1.class);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        i.putExtra("is_show_guide_page_checkbox", true);
        i.putExtra("is_mesh_setting_legal", isMeshSettingLegal);
        startActivity(i);
        finish();
    }

}
