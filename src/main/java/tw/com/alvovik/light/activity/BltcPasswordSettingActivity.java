/*
 * Collects a four-character mesh password twice, checks both entries, then either creates a new
 * mesh or joins an existing one, depending on the "Build Mesh Type" extra. A text watcher and a
 * key listener move focus across the eight one-character fields and let Enter confirm. For "New
 * Mesh", the mesh is installed in the application, a scan for its name starts, and a one-second
 * ticker counts toward the same ten-second limit. A scan hit means the name is taken and shows a
 * warning, while a timeout saves the mesh and opens the light list. For "Exist Mesh",
 * SyncExistMesh runs, and its reporter either saves the mesh and moves on or shows the error.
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
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.telink.bluetooth.event.LeScanEvent;
import com.telink.bluetooth.light.DeviceInfo;
import com.telink.bluetooth.light.LeScanParameters;
import com.telink.util.Event;
import com.telink.util.EventListener;

import java.util.Locale;

import tw.com.alvovik.light.DataBase.DatabaseController;
import tw.com.alvovik.light.DataBase.MeshHelper;
import tw.com.alvovik.light.MeshCommand.SyncExistMesh;
import tw.com.alvovik.light.R;
import tw.com.alvovik.light.TelinkLightApplication;
import tw.com.alvovik.light.TelinkLightService;
import tw.com.alvovik.light.model.Mesh;
import tw.com.alvovik.light.util.BltcDebug;
import tw.com.alvovik.light.widget.BltcDialogInfo;
import tw.com.alvovik.light.widget.BltcDialogMessage;

public class BltcPasswordSettingActivity extends Activity implements View.OnClickListener,
        EventListener<String>
{
    private final String TAG = this.getClass().getSimpleName();
    private ImageView imageBack;
    private TextView textTitle;
    /**
     * Joined text of the first row, rebuilt on each confirm. It has at most four characters,
     * because only the first character of each field is taken.
     */
    private String password;
    private String reInputPassword;
    private Button btnConfirm;
    private TelinkLightApplication mApplication;
    private Handler mHandler;
    private BltcDialogInfo searchDeviceDialog;
    private EditText[] editPassword = new EditText[4];
    private EditText[] editReInput = new EditText[4];
    /**
     * "New Mesh" or "Exist Mesh" selects the confirm path. Any other value makes confirm stop
     * after validation and setUserMesh.
     */
    private String buildMeshType;
    private static final int PERMISSION_REQUEST_COARSE_LOCATION = 1;
    /**
     * Mesh built from the confirmed password by setUserMesh. The scan, the save and the sync all
     * use it.
     */
    private Mesh userMesh;
    private Mesh dbExistMesh;
    private SyncExistMesh syncExistMesh;
    /**
     * Progress dialog for the existing-mesh sync, created once in onCreate and reused on each
     * attempt.
     */
    private BltcDialogInfo dialogInfo;

    private BroadcastReceiver mReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction()))
            {
                // A missing extra reads as 0, which matches neither case and is ignored.
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
                switch (state)
                {
                    case BluetoothAdapter.STATE_ON:
                        BltcDebug.DbgLog(TAG, "蓝牙开启");
                        // Returns the light service to idle mode whenever Bluetooth comes back on;
                        // turning it off is only logged.
                        TelinkLightService.Instance().idleMode(true);
                        break;
                    case BluetoothAdapter.STATE_OFF:
                        BltcDebug.DbgLog(TAG, "蓝牙关闭");
                        break;
                }
            }
        }
    };
    private TextWatcher textWatcher = new TextWatcher()
    {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after)
        {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count)
        {
            // One watcher serves all eight fields, so it finds the field being edited by its focus
            // rather than by the CharSequence it receives.
            for (int i = 0; i < 4; i++)
            {
                // Deal with password edit text
                if (editPassword[i].isFocused())
                {
                    // A filled field passes focus forward, and the fourth password field hands it
                    // to the first re-entry field. An emptied field passes focus back, except for
                    // the first field.
                    if (editPassword[i].getText().length() == 1)
                    {
                        editPassword[i].clearFocus();
                        if (i < 3)
                        {
                            editPassword[i + 1].requestFocus();
                        }
                        else
                        {
                            editReInput[0].requestFocus();
                        }
                    }
                    else if (editPassword[i].getText().length() == 0)
                    {
                        editPassword[i].clearFocus();
                        if (i > 0)
                        {
                            editPassword[i - 1].requestFocus();
                        }
                        else
                        {
                            // Do nothing
                        }
                    }
                    // Returns once the focused field is handled. A focus move into the re-entry
                    // row during this same change is therefore not handled again by the second
                    // loop.
                    return;
                }
            }
            for (int i = 0; i < 4; i++)
            {
                // Deal with reInput edit text
                if (editReInput[i].isFocused())
                {
                    // The last re-entry field keeps focus when filled, leaving Enter or the
                    // confirm button to finish.
                    if (editReInput[i].getText().length() == 1)
                    {
                        if (i < 3)
                        {
                            editReInput[i].clearFocus();
                            editReInput[i + 1].requestFocus();
                        }
                    }
                    else if (editReInput[i].getText().length() == 0)
                    {
                        editReInput[i].clearFocus();
                        if (i > 0)
                        {
                            editReInput[i - 1].requestFocus();
                        }
                        else
                        {
                            // Deleting in the first re-entry field moves focus back to the last
                            // password field, crossing between the two rows.
                            editPassword[3].requestFocus();
                        }
                    }
                    return;
                }
            }
        }

        @Override
        public void afterTextChanged(Editable s)
        {

        }
    };

    private int searchSec = 0;
    private Runnable searchDeviceRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            // Counts one tick per run, starting from checkMeshUsable's immediate post. For
            // example, the tenth run comes about nine seconds after the first and reaches the
            // limit.
            searchSec++;
            // This 10-tick limit matches SCAN_USER_MESH_TIMEOUT_SECOND; only the first of this
            // path and the scan-timeout event calls saveUserNewMesh.
            if (searchSec >= 10) // Time-out after 10 seconds
            {
                Log.d(TAG, "Search exist device time-out," + userMesh.name + "is free to use, save user mesh");
                saveUserNewMesh();
                // Only this path dismisses the searching dialog itself. On the timeout-event path,
                // the dialog is closed in onDestroy once the light list is opened and this
                // activity finishes.
                searchDeviceDialog.dismiss();
            }
            else
            {
                mHandler.postDelayed(searchDeviceRunnable, 1000);
            }
        }
    };
    /**
     * Scan timeout in seconds, passed to the scan parameters in startScan.
     */
    private final int SCAN_USER_MESH_TIMEOUT_SECOND = 10;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bltc_password_setting);

        // Read once here, then checked by clickConfirm and by every scan result in performed.
        buildMeshType = getIntent().getStringExtra("Build Mesh Type");

        UIData();

        mHandler = new Handler();

        // Listen for Bluetooth state changes
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.setPriority(999);
        // Registered here and unregistered in onDestroy, so the receiver spans the whole activity
        // lifetime.
        registerReceiver(mReceiver, filter);

        // Bind the xml view to .java one
        textTitle = (TextView) findViewById(R.id.text_name);
        String appLanguage = Locale.getDefault().getLanguage();
        Locale en = Locale.ENGLISH;
        String enLanguage = en.getLanguage();
        Locale de = Locale.GERMAN;
        String deLanguage = de.getLanguage();

        // Register event listeners for scan exist mesh
        mApplication = TelinkLightApplication.getApp();
        // From here until onDestroy removes it, this activity receives scan results, timeouts and
        // completions through performed.
        mApplication.addEventListener(LeScanEvent.LE_SCAN, this);
        mApplication.addEventListener(LeScanEvent.LE_SCAN_TIMEOUT, this);
        mApplication.addEventListener(LeScanEvent.LE_SCAN_COMPLETED, this);

        dialogInfo = new BltcDialogInfo(this);
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Bluetooth LE scanning on API 23 and later needs location permission. It is requested on
        // every resume until granted, and the result is only logged.
        if (Build.VERSION.SDK_INT >= 23)
        {
            if (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            {
                requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                        PERMISSION_REQUEST_COARSE_LOCATION); // Callback => onRequestPermissionsResult
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        if (requestCode == PERMISSION_REQUEST_COARSE_LOCATION)
        {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                Log.d(TAG, "REQUEST_COARSE_LOCATION success");
            }
        }
    }

    private void UIData()
    {
        imageBack = (ImageView) findViewById(R.id.image_back);
        imageBack.setOnClickListener(this);
        editPassword[0] = (EditText) findViewById(R.id.editPassword0);
        editPassword[1] = (EditText) findViewById(R.id.editPassword1);
        editPassword[2] = (EditText) findViewById(R.id.editPassword2);
        editPassword[3] = (EditText) findViewById(R.id.editPassword3);

        editReInput[0] = (EditText) findViewById(R.id.editReinput0);
        editReInput[1] = (EditText) findViewById(R.id.editReinput1);
        editReInput[2] = (EditText) findViewById(R.id.editReinput2);
        editReInput[3] = (EditText) findViewById(R.id.editReinput3);

        // Both arrays have four entries, so one index covers both rows, and every field shares the
        // same watcher and key listener.
        for (int i = 0; i < editPassword.length; i++)
        {
            editPassword[i].addTextChangedListener(textWatcher);
            editPassword[i].setOnKeyListener(onKeyListener);
            editReInput[i].addTextChangedListener(textWatcher);
            editReInput[i].setOnKeyListener(onKeyListener);
        }

        btnConfirm = (Button) findViewById(R.id.button_confirm);
        btnConfirm.setOnClickListener(this);
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.image_back:
                onBackPressed();
                break;
            case R.id.button_confirm:
                clickConfirm();
                break;
        }
    }

    private void clickConfirm()
    {
        // Empty fields just shorten the string rather than leaving a gap. For example, fields "1",
        // "", "3", "4" give "134", which fails the length check below.
        password = getPassword();
        reInputPassword = getReInputPassword();

        // The checks run in order: first-row length, then second-row length, then equality. Each
        // attempt therefore shows at most one dialog.
        if (password.length() != 4)
        {
            showPasswordIllegalDialog();
            return;
        }
        if (reInputPassword.length() != 4)
        {
            showReinputIllegalDialog();
            return;
        }
        if (!isReInputMatch())
        {
            showNoMatchDialog();
            return;
        }

        // Create user mesh
        setUserMesh();

        // setUserMesh runs before either branch because both the scan and the sync read userMesh.
        if (buildMeshType.equals("New Mesh"))
        {
            prepareCreateNewMesh();
        }
        else if (buildMeshType.equals("Exist Mesh"))
        {
            prepareSyncExistMesh();
        }

    }

    // View.OnKeyListener
    private View.OnKeyListener onKeyListener = new View.OnKeyListener()
    {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event)
        {
            // Enter confirms on key-down only, so the matching key-up does not confirm a second
            // time. Returning false still lets the field handle the key.
            if (event.getAction() == KeyEvent.ACTION_DOWN)
            {
                switch (keyCode)
                {
                    case KeyEvent.KEYCODE_ENTER:
                        clickConfirm();
                        break;
                }
            }
            return false;
        }
    };

    private void showNoMatchDialog()
    {
        BltcDialogMessage message = new BltcDialogMessage(this);
        message.setTitle(getString(R.string.attention_title));
        message.setMessage(getString(R.string.message_password_no_match));
        message.setButtonName(getString(R.string.button_i_know));
        message.show();
    }

    private void showPasswordIllegalDialog()
    {
        BltcDialogMessage message = new BltcDialogMessage(this);
        message.setTitle(getString(R.string.attention_title));
        message.setMessage(getString(R.string.message_password_illegal));
        message.setButtonName(getString(R.string.button_i_know));
        message.show();
    }

    private void showReinputIllegalDialog()
    {
        BltcDialogMessage message = new BltcDialogMessage(this);
        message.setTitle(getString(R.string.attention_title));
        message.setMessage(getString(R.string.message_re_input_illegal));
        message.setButtonName(getString(R.string.button_i_know));
        message.show();
    }

    /**
     * Exact, case-sensitive comparison of the two joined rows.
     */
    private boolean isReInputMatch()
    {
        if (password.equals(reInputPassword))
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    private String getPassword()
    {
        String digit = "";
        // Each field contributes at most its first character, so a multi-character value still
        // yields one character per field.
        if (editPassword[0].getText().toString().length() >= 1)
        {
            digit = digit + editPassword[0].getText().toString().substring(0, 1);
        }
        if (editPassword[1].getText().toString().length() >= 1)
        {
            digit = digit + editPassword[1].getText().toString().substring(0, 1);
        }
        if (editPassword[2].getText().toString().length() >= 1)
        {
            digit = digit + editPassword[2].getText().toString().substring(0, 1);
        }
        if (editPassword[3].getText().toString().length() >= 1)
        {
            digit = digit + editPassword[3].getText().toString().substring(0, 1);
        }
        return digit;
    }

    private String getReInputPassword()
    {
        String digit = "";
        if (editReInput[0].getText().toString().length() >= 1)
        {
            digit = digit + editReInput[0].getText().toString().substring(0, 1);
        }
        if (editReInput[1].getText().toString().length() >= 1)
        {
            digit = digit + editReInput[1].getText().toString().substring(0, 1);
        }
        if (editReInput[2].getText().toString().length() >= 1)
        {
            digit = digit + editReInput[2].getText().toString().substring(0, 1);
        }
        if (editReInput[3].getText().toString().length() >= 1)
        {
            digit = digit + editReInput[3].getText().toString().substring(0, 1);
        }
        return digit;
    }

    private void prepareCreateNewMesh()
    {
        startScanUserMeshDevice();
    }

    private void setUserMesh()
    {
        // Create user mesh
        userMesh = DatabaseController.getInstance().createMeshByPassword(password);
        // A null result is only logged, and confirm still continues into the chosen path.
        if (userMesh != null)
        {
            Log.d(TAG, "create user new mesh ok");
        }
        else
        {
            Log.d(TAG, "create user new mesh, but is null");
        }
    }

    private void startScanUserMeshDevice()
    {
        // The mesh must be installed before startScan, which reads the name back from
        // mApplication.getMesh().
        mApplication.setupMesh(userMesh);
        startScan();
        // Reset here and again in checkMeshUsable, so each attempt starts the tick count at zero.
        searchSec = 0;
        checkMeshUsable();
    }

    private void checkMeshUsable()
    {
        searchSec = 0;
        mHandler.post(searchDeviceRunnable);
        showSearchingDialog();
    }

    private void showSearchingDialog()
    {
        searchDeviceDialog = new BltcDialogInfo(this);
        searchDeviceDialog.setTitle(getString(R.string.attention_title));
        searchDeviceDialog.setMessage(getString(R.string.message_do_not_leave_page));
        searchDeviceDialog.show();
    }

    private void stopCheckMeshUsable()
    {
        // Stops the one-second ticker, so its own ten-second save no longer fires after a scan
        // hit.
        searchDeviceDialog.dismiss();
        mHandler.removeCallbacks(searchDeviceRunnable);
    }

    private void startScan()
    {
        // Idles the service, then scans for devices advertising the user mesh's name. The
        // out-of-mesh name and the timeout go in the same parameters.
        TelinkLightService.Instance().idleMode(true);
        Mesh mesh = mApplication.getMesh();

        LeScanParameters params = LeScanParameters.create();
        params.setMeshName(mesh.name);
        params.setOutOfMeshName("kick");
        params.setTimeoutSeconds(SCAN_USER_MESH_TIMEOUT_SECOND);
        TelinkLightService.Instance().startScan(params);
        Log.d(TAG, "StartScan,mesh name=" + params.getString(LeScanParameters.PARAM_MESH_NAME));
    }

    @Override
    public void performed(Event<String> event)
    {
        switch (event.getType())
        {
            case LeScanEvent.LE_SCAN_TIMEOUT:
                // 检测到设备超时，即不存在要建立的网络
                mHandler.removeCallbacks(searchDeviceRunnable);
                // For example, a timeout arriving while searchSec is 7 saves here, and no later
                // tick exists because the ticker was just removed.
                if (searchSec < 10)
                {
                    saveUserNewMesh();
                }
                break;
            case LeScanEvent.LE_SCAN_COMPLETED:
                break;
            case LeScanEvent.LE_SCAN:
                DeviceInfo deviceInfo = ((LeScanEvent) event).getArgs();
                // Any device found under this name means the new mesh's name is in use. For "Exist
                // Mesh", scan results are ignored here.
                if (buildMeshType.equals("New Mesh"))
                {
                    TelinkLightService.Instance().idleMode(true);
                    stopCheckMeshUsable();
                    showMeshExistWarnning();
                }
                break;
        }
    }

    /**
     * Keeps one warning dialog from being stacked per scan result; only the dialog's button resets
     * it.
     */
    private boolean isShowExistWarnning = false;

    private void showMeshExistWarnning()
    {
        if (isShowExistWarnning == true)
        {
            return;
        }
        BltcDialogMessage message = new BltcDialogMessage(this);
        message.setTitle(getString(R.string.attention_title));
        message.setMessage(getString(R.string.message_mesh_exist));
        message.setButtonName(getString(R.string.button_i_know));
        message.setOnButtonClickListener(new BltcDialogMessage.OnButtonClickListener()
        {
            @Override
            public void onPositiveButtonClick(View v)
            {
                isShowExistWarnning = false;
            }
        });
        message.show();
        isShowExistWarnning = true;
    }

    /**
     * The save is asynchronous, and the light list opens only once the save reports completion.
     */
    private void saveUserNewMesh()
    {
        Log.d(TAG, "Start save userMesh");
        DatabaseController.getInstance().saveMesh(userMesh, new MeshHelper.SaveMeshCompleteCallback()
        {
            @Override
            public void onComplete()
            {
                Log.d(TAG, "Save userMesh complete");
                startBltcGridLightListActivity();
            }
        });
    }

    private void startBltcGridLightListActivity()
    {
        Log.d(TAG, "startBltcGridLightListActivity");
        Intent intent = new Intent(this, BltcGridLightListActivity.class);
        // CLEAR_TASK with NEW_TASK empties the task, so this screen and the earlier setup screens
        // leave the back stack.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK); // Clear the existing task
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onDestroy()
    {
        unregisterReceiver(mReceiver);
        mApplication.removeEventListener(this);
        // Drops any pending ticker posts, so the runnable cannot run after the activity is
        // destroyed.
        mHandler.removeCallbacksAndMessages(null); // 释放消息
        if (searchDeviceDialog != null)
        {
            searchDeviceDialog.dismiss();
        }
        if (dialogInfo != null)
        {
            dialogInfo.dismiss();
        }
        super.onDestroy();
    }

    /**
     * Each callback posts its work through runOnUiThread before touching dialogs or logging.
     */
    private SyncExistMesh.ProgressReporter syncProgressReport = new SyncExistMesh.ProgressReporter()
    {
        @Override
        public void onProgress(final String progress)
        {
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    BltcDebug.DbgLog(TAG, "syncExistMesh," + progress);
                }
            });
        }

        @Override
        public void onCompleted()
        {
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    dialogInfo.dismiss();
                    // Saves without a callback and opens the light list at once, whereas the
                    // new-mesh path waits for its save to finish.
                    DatabaseController.getInstance().saveMesh(userMesh, null);
                    startBltcGridLightListActivity();
                    finish();
                }
            });
        }

        @Override
        public void onError(final String msg)
        {
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    // On failure the mesh is not saved, and the user stays on this screen to try
                    // again.
                    dialogInfo.dismiss();
                    BltcDialogMessage message = new BltcDialogMessage(BltcPasswordSettingActivity.this);
                    message.setTitle(getString(R.string.attention_title));
                    message.setMessage(msg);
                    message.setButtonName(getString(R.string.button_confirm));
                    message.show();
                }
            });
        }
    };

    private void prepareSyncExistMesh()
    {
        dialogInfo.setTitle(getString(R.string.attention_title));
        dialogInfo.setMessage(getString(R.string.message_do_not_leave_page));
        // Shows the same do-not-leave message as the search dialog, on the reused dialogInfo.
        dialogInfo.show();

        // SyncExistMesh checks the application's mesh before setting up its own: set it as the scan's is.
        mApplication.setupMesh(userMesh);
        syncExistMesh = new SyncExistMesh(userMesh);
        syncExistMesh.setProgressReporter(syncProgressReport);
        syncExistMesh.start();
    }

}
