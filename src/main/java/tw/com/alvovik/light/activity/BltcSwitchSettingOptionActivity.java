/*
 * Lets the user choose what a remote control switch drives: all devices, one light or one group.
 * It also reads the remote's current control group over the mesh and writes a new one. onCreate
 * resets the static state and queues a read through getControlGroup, whose first array element
 * becomes the shown target. The three option rows open BltcSwitchSettingActivity for a result, and
 * the returned mesh address is written into mControlGroup[0]. Saving sends setRemoteControlGroup,
 * then reads the group back after 100 ms and compares first elements: a match opens the complete
 * screen, a mismatch or failed read shows a warning. isSetting switches between the
 * current-setting view and the option list, and gates swipes through isSwipe.
 */
package tw.com.alvovik.light.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Locale;

import tw.com.alvovik.light.MeshCommand.BltcMeshCommand;
import tw.com.alvovik.light.MeshCommand.GetRemoteControlGroupRunnable;
import tw.com.alvovik.light.MeshCommand.MeshCmdQueue;
import tw.com.alvovik.light.R;
import tw.com.alvovik.light.TelinkLightApplication;
import tw.com.alvovik.light.model.BltcGroup;
import tw.com.alvovik.light.model.BltcGroups;
import tw.com.alvovik.light.model.BltcLight;
import tw.com.alvovik.light.model.BltcLights;
import tw.com.alvovik.light.util.BltcDebug;
import tw.com.alvovik.light.widget.BltcBusyDialog;
import tw.com.alvovik.light.widget.BltcDialogMessage;
import tw.com.alvovik.light.widget.BltcTwoButtonBar;

/**
 * 選擇遙控器設置光源/群組 ACT
 */
public class BltcSwitchSettingOptionActivity extends Activity implements View.OnClickListener {
    /**
     * Switch type values, matching the literals that onClick puts under the "switch type" extra:
     * all devices, one lamp, one group.
     */
    public static final int SWITCH_TYPE_ALL = 0X00;
    public static final int SWITCH_TYPE_LAMP = 0X01;
    public static final int SWITCH_TYPE_GROUP = 0X02;
    /**
     * Equals the literal key that onClick uses when it passes the switch type to
     * BltcSwitchSettingActivity.
     */
    public static final String SWITCH_TYPE = "switch type";
    /**
     * Extra key that onActivityResult reads for the mesh address chosen in
     * BltcSwitchSettingActivity, where 0 means nothing was chosen.
     */
    public static final String SWITCH_SELECTED_MESHADDRESS = "switch selected meshAddress";
    /**
     * Request code for BltcSwitchSettingActivity; onActivityResult acts only on results carrying
     * this code together with RESULT_OK.
     */
    public static final int SWITCH_REQUESTCODE = 1122;
    /**
     * Static and reset in onCreate; holds the control group read from the remote for this launch;
     * clickLeft and clickRight treat null as "never read successfully".
     */
    private static int[] mControlGroup;
    private TextView current_txv;
    private TextView current_setting;
    private LinearLayout layout_current_setting;
    private RelativeLayout layout_select_option;
    /**
     * Static target address taken from element 0 of the last successful control group read, and
     * reset to 0 in onCreate. onActivityResult falls back to it when no new target is returned.
     */
    public static int currentMeshAddress = 0;
    private int meshAddress;
    private ImageView imageBack;
    private BltcTwoButtonBar bltcTwoButtonBar;
    private boolean isSwipe;
    private LinearLayout layout_option;
    private LinearLayout switch_all, switch_lamp, switch_group;
    private RelativeLayout layout_switch_title;
    /**
     * Static mesh address returned by the option screen, reset to 0 in onCreate; when nonzero it
     * has already been copied into mControlGroup[0].
     */
    public static int selectedMeshAddress = 0;
    private Handler mHandler;

    private LiteSwipeDetector swipeDetector;
    /**
     * A right swipe on the title area closes this screen, and a left swipe does nothing; onTouch
     * skips detection entirely while isSwipe is false.
     */
    private LiteSwipeDetector.LiteSwipeListener swipeListener = new LiteSwipeDetector.LiteSwipeListener() {
        @Override
        public void toLeft() {

        }

        @Override
        public void toRight() {

            finish();

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        BltcDebug.DbgLog("HEPLog", "BltcSwitchSettingOptionActivity onCreate ");
        setContentView(R.layout.activity_bltc_switch_setting_option);

        mHandler = new Handler();

        // Mesh address of the remote control itself, defaulting to 0 if the extra is missing;
        // every read and write command targets it.
        meshAddress = getIntent().getIntExtra("meshAddress", 0);
        mControlGroup = null;
        currentMeshAddress = 0;
        selectedMeshAddress = 0;
        isSwipe = true;

        current_txv = findViewById(R.id.current_txv);
        current_setting = findViewById(R.id.current_setting);
        layout_current_setting = findViewById(R.id.layout_current_setting);
        layout_select_option = findViewById(R.id.layout_select_option);
        layout_option = findViewById(R.id.layout_option);

        switch_all = findViewById(R.id.switch_all);
        switch_all.setOnClickListener(this);
        switch_lamp = findViewById(R.id.switch_lamp);
        switch_lamp.setOnClickListener(this);
        switch_group = findViewById(R.id.switch_group);
        switch_group.setOnClickListener(this);

        imageBack = findViewById(R.id.image_back);
        imageBack.setOnClickListener(this);

        bltcTwoButtonBar = findViewById(R.id.two_button_bar_switch_setting);
        bltcTwoButtonBar.setLeftButtonName(getString(R.string.button_save));
        bltcTwoButtonBar.setRightButtonName(getString(R.string.button_setting));

        // Under a German locale the button bar and the two setting labels get smaller fixed text
        // sizes.
        if (Locale.getDefault().getLanguage().equals(Locale.GERMAN.getLanguage())) {
            bltcTwoButtonBar.setTextSize(15);
            current_txv.setTextSize(17f);
            current_setting.setTextSize(17f);
        }

        bltcTwoButtonBar.setOnTwoButtonClickListener(new BltcTwoButtonBar.OnTwoButtonClickListener() {
            @Override
            public void clickLeft() {

                // The left button is labelled Save; it writes only after a control group has been
                // read, since mControlGroup stays null until a read succeeds.
                BltcDebug.DbgLog("HEPLog", "mControlGroup: " + mControlGroup);

                if (mControlGroup != null) {
                    sendSetControlCmd();
                } else {
                    showSetTargetFailWarning();
                }

            }

            // The right button is labelled Setting; it opens the option list through
            // isSetting(true), but only once the control group is known.
            @Override
            public void clickRight() {

                if (mControlGroup != null) {
                    isSetting(true);
                } else {
                    showSetTargetFailWarning();
                }


            }
        });

        layout_switch_title = findViewById(R.id.layout_switch_title);
        layout_switch_title.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // While the option list is showing, isSwipe is false and every touch is consumed
                // without swipe detection, so a right swipe cannot close the screen.
                if (isSwipe) {
                    return swipeDetector.detectSwipe(event);
                } else {
                    return true;
                }
            }
        });

        // swipeDetector is assigned after the touch listener that uses it, which works because
        // that listener reads it only when a touch arrives.
        swipeDetector = new LiteSwipeDetector();
        swipeDetector.setLiteSwipeListener(swipeListener);

        if (selectedMeshAddress != 0) {
            current_setting.setText(getTargetName(selectedMeshAddress));
        } else if (currentMeshAddress != 0) {
            current_setting.setText(getTargetName(currentMeshAddress));
        } else {
            getControlGroup();
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // When TelinkLightApplication.isBackstage is set, the flag is cleared and the title page
        // for the same remote is opened in place of this screen. Otherwise the screen returns to
        // the current-setting view.
        if (TelinkLightApplication.isBackstage) {
            TelinkLightApplication.isBackstage = false;
            Intent intent = new Intent(this, BltcSwitchTitlePageActivity.class);
            intent.putExtra("meshAddress", meshAddress);
            startActivity(intent);

            finish();
        } else {
            isSetting(false);
        }
    }

    /**
     * Shows a busy dialog and queues a control group read for the remote on MeshCmdQueue. On
     * success it stores the array, takes element 0 as the current target and refreshes the name;
     * on failure it dismisses the dialog and warns.
     */
    private void getControlGroup() {
        final BltcBusyDialog busyDialog = new BltcBusyDialog(this);
        busyDialog.show();
        GetRemoteControlGroupRunnable getRemoteControlGroupRunnable = new GetRemoteControlGroupRunnable(
                meshAddress, new GetRemoteControlGroupRunnable.GetRemoteControlGroupCallback() {
            @Override
            public void onSuccess(int meshAddress, int[] controlGroup) {
                mControlGroup = controlGroup;
                // Only the first element of the control group is treated as the target; the rest
                // of the array is kept as read and sent back unchanged on save.
                currentMeshAddress = mControlGroup[0];
                updateTargetName();
                if (busyDialog != null && busyDialog.isShowing()) {
                    busyDialog.dismiss();
                }
            }

            @Override
            public void onFail(int meshAddress) {
                if (busyDialog != null && busyDialog.isShowing()) {
                    busyDialog.dismiss();
                }
                showSetTargetFailWarning();
            }
        });
        MeshCmdQueue.getInstance().Offer(getRemoteControlGroupRunnable);
    }

    /**
     * Posts to the UI thread because it is called from the read callback; a null name leaves the
     * label's previous text in place.
     */
    private void updateTargetName() {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                String name = getTargetName(mControlGroup[0]);

                if (name != null) {
                    current_setting.setText(name);
                }

                BltcDebug.DbgLog("HEPLog", "updateTargetName, mControl[0]=" + mControlGroup[0] + ",name=" + name);
            }
        });
    }

    /**
     * Addresses below 0x8000 are looked up as lights, and an unknown light yields null.
     * ADDRESS_ALL_DEVICE gives the "all" label. Any other address is looked up as a group; an
     * unknown group gets a default name built from its offset, for example 0x8003 gives group
     * number 3.
     */
    private String getTargetName(int meshAddr) {
        if (meshAddr < 0x8000) {
            BltcLight light = BltcLights.getInstance().getByMeshAddress(meshAddr);
            if (light != null)
                return light.name;
            else
                return null;
        } else if (meshAddr == BltcMeshCommand.ADDRESS_ALL_DEVICE) {
            return getString(R.string.light_switch_select_all);
        } else {
            BltcGroup group = BltcGroups.getInstance().getByMeshAddress(meshAddr);
            if (group != null)
                return group.name;
            else
                return BltcGroups.getInstance().getGroupDefaultName(meshAddr - 0x8000);
        }
    }

    /**
     * 設定遙控器設置
     *
     * @param setting true：開啟遙控器設置，false：關閉遙控器設置
     */
    private void isSetting(boolean setting) {
        // true hides the current-setting area, the button bar, the back icon and the option
        // switch, shows the selection list and turns off swipes. false restores the opposite
        // state.
        if (setting) {
            layout_current_setting.setVisibility(View.GONE);
            layout_select_option.setVisibility(View.VISIBLE);

            //添加遙控設備按鈕
            bltcTwoButtonBar.setVisibility(View.GONE);
            //關閉目前設置頁面按鈕
            imageBack.setVisibility(View.GONE);
            //關閉目前設置的按鈕切換畫面
            layout_option.setVisibility(View.GONE);

            isSwipe = false;
        } else {
            layout_current_setting.setVisibility(View.VISIBLE);
            layout_select_option.setVisibility(View.GONE);

            //添加遙控設備按鈕
            bltcTwoButtonBar.setVisibility(View.VISIBLE);
            //關閉目前設置頁面按鈕
            imageBack.setVisibility(View.VISIBLE);
            //關閉目前設置的按鈕切換畫面
            layout_option.setVisibility(View.VISIBLE);

            isSwipe = true;
        }

    }

    /**
     * Runs on the UI thread and does nothing once the activity is finishing; the message is
     * formatted with the name of the remote's own light entry.
     */
    private void showSetTargetFailWarning() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isFinishing()) return;
                BltcLight light = BltcLights.getInstance().getByMeshAddress(meshAddress);

                BltcDialogMessage dialog = new BltcDialogMessage(BltcSwitchSettingOptionActivity.this);
                dialog.setTitle(getString(R.string.warnning_title));
                dialog.setMessage(String.format(getString(R.string.check_wake_up), light.name));
                dialog.setButtonName(getString(R.string.button_i_know));
                dialog.show();
            }
        });
    }

    /**
     * The back icon acts like the system back. Each option row opens BltcSwitchSettingActivity
     * with the remote's address and its switch type, expecting the chosen address back in
     * onActivityResult.
     */
    @Override
    public void onClick(View v) {

        if (v == imageBack) {

            onBackPressed();
        } else {

            Intent intent = new Intent(this, BltcSwitchSettingActivity.class);
            intent.putExtra("meshAddress", meshAddress);

            if (v == switch_all) {

                intent.putExtra("switch type", 0X00);

            } else if (v == switch_lamp) {

                intent.putExtra("switch type", 0x01);

            } else if (v == switch_group) {

                intent.putExtra("switch type", 0X02);

            }

            startActivityForResult(intent, SWITCH_REQUESTCODE);
        }
    }

    /**
     * The busy dialog is shown on the UI thread, the set command goes out at once, and the
     * verifying read is queued on mHandler 100 ms later.
     */
    private void sendSetControlCmd() {

        final BltcBusyDialog busyDialog = new BltcBusyDialog(this);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                busyDialog.show();
            }
        });

        BltcMeshCommand.getInstance().setRemoteControlGroup(meshAddress, mControlGroup);

        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                GetRemoteControlGroupRunnable getRemoteControlGroupRunnable = new GetRemoteControlGroupRunnable(
                        meshAddress, new GetRemoteControlGroupRunnable.GetRemoteControlGroupCallback() {
                    @Override
                    public void onSuccess(int meshAddress, int[] controlGroup) {

                        BltcDebug.DbgLog("HEPLog", "sendSetControlCmd, set than read success,"
                                + " mControlGroup[0]=" + mControlGroup[0]
                                + ",read controlGroup[0]=" + controlGroup[0]);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (busyDialog != null && busyDialog.isShowing()) {
                                    busyDialog.dismiss();
                                }
                            }
                        });
                        // Only element 0 is compared, against mControlGroup as it stands when the
                        // read returns; any other difference in the array does not count as a
                        // failure.
                        if (mControlGroup[0] == controlGroup[0]) {
                            startSwitchSettingComplete();
                        } else {
                            showSetTargetFailWarning();
                        }

                    }

                    @Override
                    public void onFail(int meshAddress) {
                        BltcDebug.DbgLog("HEPLog", "sendSetControlCmd, set than read fail");
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (busyDialog != null && busyDialog.isShowing()) {
                                    busyDialog.dismiss();
                                }
                                showSetTargetFailWarning();
                            }
                        });

                    }
                });
                MeshCmdQueue.getInstance().Offer(getRemoteControlGroupRunnable);
            }
        }, 100L);

    }

    /**
     * Finishing here keeps the back button from returning to this screen after a successful save.
     */
    private void startSwitchSettingComplete() {
        Intent intent = new Intent(this, BltcPeripheralCompleteActivity.class);
        startActivity(intent);

        finish();
    }

    /**
     * A zero selected address means no target came back. In that case the label shows
     * currentMeshAddress when it is known, and otherwise the group is read again.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == SWITCH_REQUESTCODE && resultCode == RESULT_OK) {

            selectedMeshAddress = data.getIntExtra(SWITCH_SELECTED_MESHADDRESS, 0);

            BltcDebug.DbgLog("HEPLog", "on activity result selectedMeshAddress: " + selectedMeshAddress);

            if (selectedMeshAddress != 0) {

                current_setting.setText(getTargetName(selectedMeshAddress));
                // Writing the choice into element 0 is what the next save sends to the remote.
                mControlGroup[0] = selectedMeshAddress;

                BltcDebug.DbgLog("HEPLog", "selectedMeshAddress != 0: " + selectedMeshAddress);

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        current_setting.setText(getTargetName(selectedMeshAddress));
                    }
                });

            } else if (currentMeshAddress != 0) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        current_setting.setText(getTargetName(currentMeshAddress));
                    }
                });
            } else {
                getControlGroup();
            }
        }
    }
}
