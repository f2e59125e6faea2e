/*
 * Shows and controls one mesh lighting group. An on/off box, a brightness bar and a
 * colour-temperature bar send commands to the group address, and a member list lets each light be
 * toggled or opened for its own settings. onCreate looks the group up from the GROUP_ADDRESS extra
 * and loads its brightness and colour temperature from AllDB, or seeds AllDB with them; onPause
 * writes them back. A scene bar lists the group's app scenes: a tap loads one, the add entry
 * starts an add flow, and a long press enters an edit mode whose only marker is the visible
 * two-button bar. Saving a scene walks the members one at a time through delayed callbacks, stores
 * each online light's queried status as a scene on that light, then asks one online member for the
 * scene to confirm it.
 */
package tw.com.alvovik.light.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.GestureDetectorCompat;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.telink.bluetooth.light.ConnectionStatus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import tw.com.alvovik.light.DataBase.AllDB;
import tw.com.alvovik.light.DataBase.DatabaseController;
import tw.com.alvovik.light.MeshCommand.BltcMeshCommand;
import tw.com.alvovik.light.MeshCommand.GetSceneMapRunnable;
import tw.com.alvovik.light.MeshCommand.GetSceneRunnable;
import tw.com.alvovik.light.MeshCommand.GetScenesHelper;
import tw.com.alvovik.light.MeshCommand.QueryStatusRunnable;
import tw.com.alvovik.light.R;
import tw.com.alvovik.light.TelinkLightApplication;
import tw.com.alvovik.light.model.BltcAppScene;
import tw.com.alvovik.light.model.BltcGroup;
import tw.com.alvovik.light.model.BltcGroups;
import tw.com.alvovik.light.model.BltcLight;
import tw.com.alvovik.light.model.BltcLights;
import tw.com.alvovik.light.model.BltcScene;
import tw.com.alvovik.light.model.BltcSceneController;
import tw.com.alvovik.light.util.BltcDebug;
import tw.com.alvovik.light.util.BltcUtil;
import tw.com.alvovik.light.widget.BltcBusyDialog;
import tw.com.alvovik.light.widget.BltcDialogConfirm;
import tw.com.alvovik.light.widget.BltcDialogInputText;
import tw.com.alvovik.light.widget.BltcDialogMessage;
import tw.com.alvovik.light.widget.BltcSceneFunctionBar;
import tw.com.alvovik.light.widget.BltcTwoButtonBar;
import tw.com.alvovik.light.widget.BrightnessBar;
import tw.com.alvovik.light.widget.BubbleChatSeekBar;

public class BltcGroupSettingActivity extends Activity implements View.OnClickListener, View.OnTouchListener, SeekBar.OnSeekBarChangeListener {

    /**
     * Measure spec with no size limit, used by getMemberItemHeight so a row reports its natural
     * height.
     */
    private static final int UNBOUNDED = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);

    /**
     * Static, so every instance of this activity shares it, and the member adapter's getView reads
     * it; onCreate resets it to false and the adapter's setSceneSetting is the other writer.
     */
    static private boolean sceneSetting;

    private Handler handler = new Handler();
    private String TAG = this.getClass().getSimpleName();
    private ImageView imageTimer, imageBack, imageAddNewMemberLight, imageSetting, imageRemoveMemberLight, imageGroupNameEdit;
    private TextView textName;
    private BltcGroup group;
    private ListView listMembers;
    private BltcGroupMemberListAdapter memberListAdapter;
    private CheckBox checkBox, checkBoxitem;
    private int meshAddress, brightnessMini;
    private BrightnessBar groupBrightness;
    private BubbleChatSeekBar groupCT;
    private GestureDetectorCompat mDetector;
    private OnLineStatusListener onLineStatusListener;
    /**
     * Set by the status-query callback and read 500 ms later in statusLight to decide whether to
     * move to the next member or retry the current one.
     */
    private boolean getStatus;
    public static String GROUP_ADDRESS = "GROUP_ADDRESS";


    private String editingSceneName; ///label name to edit
    private String newSceneName;
    private ArrayList<BltcScene> groupScenes;
    private BltcAppScene appScene;
    /**
     * Set each time a member's status is stored as a scene during a save walk. While set,
     * saveScene picks onlineMesh and addSuccess requests a confirmation; the scene listener resets
     * it to false on every reply.
     */
    private boolean addScene;
    private BltcBusyDialog busyDialog;
    private BltcSceneFunctionBar sceneFunctionBar;
    private BltcTwoButtonBar twoButtonBar;
    private BltcDialogInputText dialogEditSceneName;
    private BltcDialogConfirm dialogConfirm;
    private BltcDialogMessage dialogMessage;
    private String labelNameBeforePause;// name shown again when this activity resumes


    /**
     * Request code for the colour and member-setting pages; onActivityResult clears the scene
     * highlight when the returned intent carries the deselect flag.
     */
    public static final int REQUEST_CODE_IS_DESLECT_GROUP_SCENE = 112233;
    /**
     * Counts the extra status query already made for a failing member; only the values 0 and 1 are
     * used.
     */
    private int retry;
    /**
     * Names of members whose status could not be read during a save walk; addSuccess lists them
     * and drops the app scene when every member is in the list.
     */
    private ArrayList<String> addSceneFailed;
    /**
     * Mesh address of the member asked to send back the saved scene, taken from the member index
     * onlineLight.
     */
    private int onlineMesh;
    /**
     * Cleared before the confirmation request and set when a reply with a non-zero scene id is
     * handled; the 3 s check in addSuccess reads it.
     */
    private boolean receive;
    /**
     * An index into the group's members, not a mesh address; goAddScene points it at the first
     * member whose status is ON when some member is offline, otherwise it stays 0.
     */
    private int onlineLight;
    private BltcGroups bltcGroups = BltcGroups.getInstance();

    /**
     * Local database with one row per mesh address holding brightness and colour temperature; this
     * activity keeps the group's values under the group address.
     */
    private AllDB allDB;

    private TelinkLightApplication mApplication;


    /**
     * Any brightness change also switches the group on: the on command goes out before the
     * brightness command and the box is ticked to match. The member copies then follow, and the
     * scene highlight is cleared because the lights no longer match a stored scene.
     */
    private BrightnessBar.OnBrightnessChangedListener onBrightnessChangedListener = new BrightnessBar.OnBrightnessChangedListener() {
        @Override
        public void onBrightnessChanged(int progress) {
            group.brightness = progress;
            group.on = true;
            BltcMeshCommand.getInstance().setOn(group.meshAddress, group.on);
            checkBox.setChecked(true);
            BltcMeshCommand.getInstance().setBrightness(group.meshAddress, group.brightness);

            updateSettingToGroupMembers();
            deSelectScene();
        }

    };

    /**
     * Only the title text reacts, opening the group rename dialog; returning false leaves the long
     * press unconsumed.
     */
    private View.OnLongClickListener onLongClickListenerForGroupName = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            switch (v.getId()) {
                case R.id.text_name:
                    modifyGrouName();
                    break;
            }
            return false;
        }
    };

    //
    // When members are not all offline: add the group scene (after a warning if one is offline).
    // When all members are offline: warn first.
    //
    private BltcTwoButtonBar.OnTwoButtonClickListener onTwoButtonClickListenerForAddScene = new BltcTwoButtonBar.OnTwoButtonClickListener() {
        @Override
        public void clickLeft() {
            // Reset to the first member before the checks, so an index chosen by an earlier add
            // does not carry over.
            onlineLight = 0;
            BltcLight offLineMember = BltcGroups.getOffLineMember(group);
            if (getAllOffLine()) {
                // Both warnings take goAddScene as the continue action and noGo as the cancel
                // action, so the user can still add a scene while members are offline.
                BltcUtil.showAllOffLineWarning(BltcGroupSettingActivity.this, goAddScene, noGo);
            } else {
                if (offLineMember != null) {
                    BltcUtil.showOffLineWarning(BltcGroupSettingActivity.this, offLineMember.name, goAddScene, noGo);
                } else {
                    goAddScene.run();
                }
            }

        }

        @Override
        public void clickRight() {
            noGo.run();
        }

        // Runs directly or from a warning. The scene name is read from the title text, where
        // showEditSceneUI put it after the name dialog was confirmed. If every member is offline
        // by now, nothing is saved and only edit mode closes.
        final Runnable goAddScene = new Runnable() {
            @Override
            public void run() {
                final String edittingSceneName = textName.getText().toString();
                BltcLight offLineMember = BltcGroups.getOffLineMember(group);
                if (getAllOffLine()) {
                    hideEditSceneUI();
                } else {
                    if (offLineMember != null) {
                        // Picks the first member whose status is ON as the confirmation target;
                        // with members [OFFLINE, ON, ON], onlineLight becomes 1.
                        for (int i = 0; i < group.getMemberSize(); i++) {
                            if (group.getMemberLight(i).status.equals(ConnectionStatus.ON)) {
                                onlineLight = i;
                                break;
                            }
                        }
                    }
                    addGroupScene(edittingSceneName);
                }

            }
        };

        // Cancel path: leaves edit mode and clears the selection; the second
        // updateSceneFunctionBar redraws the bar after the selection was cleared.
        final Runnable noGo = new Runnable() {
            @Override
            public void run() {
                hideEditSceneUI();
                updateSceneFunctionBar();
                sceneFunctionBar.setSelectedName(null);
                updateSceneFunctionBar();

            }
        };
    };

    /**
     * Bound while a long-pressed scene is edited. The left button stores the members' current
     * states and any accepted new name into that scene, and the right button deletes it. An
     * offline member raises a warning first, with null as its cancel action.
     */
    private BltcTwoButtonBar.OnTwoButtonClickListener onTwoButtonClickListenerForEditScene = new BltcTwoButtonBar.OnTwoButtonClickListener() {
        @Override
        public void clickLeft() {
            BltcLight offLineMember = BltcGroups.getOffLineMember(group);
            if (offLineMember != null) {
                BltcUtil.showOffLineWarning(BltcGroupSettingActivity.this, offLineMember.name, goModifyScene, null);
            } else {
                goModifyScene.run();
            }
        }

        @Override
        public void clickRight() {
            BltcLight offLineMember = BltcGroups.getOffLineMember(group);
            if (offLineMember != null) {
                BltcUtil.showOffLineWarning(BltcGroupSettingActivity.this, offLineMember.name, goRemoveScene, null);
            } else {
                goRemoveScene.run();
            }
        }

        // modifyGroupScene must run before hideEditSceneUI, because hiding empties
        // editingSceneName and the scene lookup would then find nothing.
        final Runnable goModifyScene = new Runnable() {
            @Override
            public void run() {
                String name = textName.getText().toString();
                modifyGroupScene();
                hideEditSceneUI();
                updateSceneFunctionBar();
            }
        };
        // Same order rule: removeAppSceneAndScene looks the scene up by editingSceneName, which
        // hideEditSceneUI empties.
        final Runnable goRemoveScene = new Runnable() {
            @Override
            public void run() {
                removeAppSceneAndScene();
                hideEditSceneUI();
                updateSceneFunctionBar();
            }
        };

    };

    //editNight
    //go 撤消
    private BltcTwoButtonBar.OnTwoButtonClickListener onTwoButtonClickListenerForEditNightScene = new BltcTwoButtonBar.OnTwoButtonClickListener() {
        // For the night scene the left button stores the member states like any other scene, while
        // the right button only leaves edit mode, so the night scene is not removed from this bar.
        @Override
        public void clickLeft() {
            BltcLight offLineMember = BltcGroups.getOffLineMember(group);
            if (offLineMember != null) {
                BltcUtil.showOffLineWarning(BltcGroupSettingActivity.this, offLineMember.name, goModifyScene, null);
            } else {
                goModifyScene.run();
            }
        }

        @Override
        public void clickRight() {
            BltcLight offLineMember = BltcGroups.getOffLineMember(group);
            if (offLineMember != null) {
                BltcUtil.showOffLineWarning(BltcGroupSettingActivity.this, offLineMember.name, goCancel, null);
            } else {
                goCancel.run();
            }
        }

        // Saves before hiding for the same reason as the edit listener: the lookup uses
        // editingSceneName, which hideEditSceneUI empties.
        final Runnable goModifyScene = new Runnable() {
            @Override
            public void run() {
                String name = textName.getText().toString();
                modifyGroupScene();
                hideEditSceneUI();
                updateSceneFunctionBar();
            }
        };

        // 撤消
        final Runnable goCancel = new Runnable() {
            @Override
            public void run() {
                hideEditSceneUI();
            }
        };

    };

    /**
     * Passed as both actions of the offline warning raised when no confirmation arrives, so either
     * button just leaves edit mode.
     */
    final Runnable receiveGo = new Runnable() {
        @Override
        public void run() {
            hideEditSceneUI();
        }
    };

    /**
     * Receives the scene a member returns after the add flow's scene_Get request. All UI and
     * database work is posted to handler, which was created on the main thread when the activity
     * was built. A reply does nothing unless addScene is set, and addScene is reset on every call,
     * so later replies are ignored.
     */
    private BltcMeshCommand.Scene_GetSceneListener scene_getSceneListener = new BltcMeshCommand.Scene_GetSceneListener() {
        @Override
        public void receiveScene(int meshAddr, final BltcScene scene) {
            if (addScene) {
                // A returned scene id of 0 counts as failure and shows the add-failed message; any
                // other id saves the app scene and its scenes to the database and highlights the
                // new name.
                if (scene.id != 0) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            receive = true;
                            DatabaseController.getInstance().saveAppSceneAndScene(group.meshAddress, appScene);
                            sceneFunctionBar.setSelectedName(appScene.name);
                            updateSceneFunctionBar();
                        }
                    });
                } else {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            dialogMessage.setTitle(getResources().getString(R.string.warnning_title));
                            dialogMessage.setMessage(getResources().getString(R.string.alert_scene_add_failed));
                            dialogMessage.setButtonName(getResources().getString(R.string.button_i_know));
                            dialogMessage.show();
                        }
                    });
                }
                // Posted after either branch, so edit mode closes and the bar selection is cleared
                // whatever the reply was.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        hideEditSceneUI();
                        sceneFunctionBar.setSelectClear();
                    }
                });
            }
            addScene = false;
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bltc_group_setting);
        // A missing extra gives address 0.
        meshAddress = getIntent().getIntExtra(BltcGroupSettingActivity.GROUP_ADDRESS, 0);
        group = BltcGroups.getInstance().getByMeshAddress(meshAddress);
        brightnessMini = getResources().getInteger(R.integer.brightness_mini_value);
        imageBack = (ImageView) findViewById(R.id.image_back);
        imageBack.setOnClickListener(this);

        imageAddNewMemberLight = (ImageView) findViewById(R.id.image_add_member_light);
        imageAddNewMemberLight.setOnClickListener(this);

        imageRemoveMemberLight = (ImageView) findViewById(R.id.image_remove_member_light);
        imageRemoveMemberLight.setOnClickListener(this);

        imageGroupNameEdit = (ImageView) findViewById(R.id.image_group_name_edit);
        imageGroupNameEdit.setOnClickListener(this);

        textName = (TextView) findViewById(R.id.text_name);

        if (group != null) {
            textName.setText(group.name);
            labelNameBeforePause = group.name;
        }

        checkBox = (CheckBox) findViewById(R.id.checkBox);

        if (group.on == true) {
            checkBox.setChecked(true);
        } else {
            checkBox.setChecked(false);
        }
        checkBox.setOnClickListener(this);

        //member on-flag follows its connection status
        for (int i = 0; i < group.getMemberSize(); i++) {

            if (group.getMemberLight(i).status.equals(ConnectionStatus.ON)) {
                group.getMemberLight(i).on = true;
            } else {
                group.getMemberLight(i).on = false;
            }
        }
        //parse the brightness and CCT from database
        allDB = new AllDB(this);
        // The first visit to a group address seeds a database row from the group's current values;
        // later visits overwrite the group's brightness and colour temperature from that row. This
        // has to happen before the two bars below are set from the group.
        if (allDB.getLightWithMesh(meshAddress) == null) {
            BltcLight bltcLight = new BltcLight();
            bltcLight.meshAddress = meshAddress;
            bltcLight.brightness = group.brightness;
            bltcLight.colorTemperature = group.colorTemperature;
            allDB.insert(bltcLight);
        } else {
            group.brightness = allDB.getLightWithMesh(meshAddress).brightness;
            group.colorTemperature = allDB.getLightWithMesh(meshAddress).colorTemperature;
        }

        groupBrightness = (BrightnessBar) findViewById(R.id.seek_bar_brightness);
        groupBrightness.setThumbOffset(0);
        groupBrightness.setDisplayMode(BubbleChatSeekBar.BubbleChatDisplayMode.AutoHide);
        // Starts from the values just loaded from, or seeded into, the database.
        groupBrightness.setBrightness(group.brightness);
        groupBrightness.setOnBrightnessChangedListener(onBrightnessChangedListener);


        groupCT = (BubbleChatSeekBar) findViewById(R.id.seek_bar_color_temperature);
        // The colour temperature bar reports through this activity's onProgressChanged, not
        // through a brightness listener.
        groupCT.setOnSeekBarChangeListener(this);
        groupCT.setDisplayMode(BubbleChatSeekBar.BubbleChatDisplayMode.AlwaysOff);
        groupCT.setProgress(group.colorTemperature);
        groupCT.setThumbOffset(0);

        //add for listview swipe event
        mDetector = new GestureDetectorCompat(this, new SwipeOnItemListener());


        listMembers = (ListView) findViewById(R.id.list_members);

        imageTimer = (ImageView) findViewById(R.id.image_timer);
        imageTimer.setOnClickListener(this);
        imageTimer.setVisibility(View.VISIBLE);
        // Each new screen starts outside scene edit mode, resetting the static flag an earlier
        // instance may have left set.
        sceneSetting = false;
        busyDialog = new BltcBusyDialog(this);

        // scene part
        initSceneUI();
        // Reads the scene map from the first member that is not offline and fills the scene bar
        // from it; when every member is offline, only a debug line is logged.
        getSceneMap();

        addScene = false;
        // Registered here and removed again in onDestroy.
        BltcMeshCommand.getInstance().scene_addGetSceneListener(scene_getSceneListener);
        // Status changes may arrive for any light; only members of this group are handled.
        // refreshLight runs on the calling thread, while the box and list updates are moved to the
        // UI thread.
        onLineStatusListener = new OnLineStatusListener() {
            @Override
            public void OnLineStatus(BltcLight light) {
                int meshAddress = light.meshAddress;
                if (BltcGroups.getInstance().isExistInMembers(group, meshAddress)) {
                    BltcLight lightTemp = BltcLights.getInstance().getByMeshAddress(meshAddress);
                    // A light that BltcLights does not know is skipped without any update.
                    if (lightTemp == null) {
                        return;
                    }
                    refreshLight(light);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            setGroupLightOn();
                            memberListAdapter.notifyDataSetChanged();
                        }
                    });
                }
            }
        };
        // Installed on the grid light list activity's instance; onDestroy replaces it with null.
        BltcGridLightListActivity.get_GridLightListInst().set_OnLineStatusListener(onLineStatusListener);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returns false, so touches passed here are never consumed.
        return false;
    }

    /**
     * Every touch in the window goes to the gesture detector first, so a horizontal fling over the
     * member list is seen even when a row or child view handles it; the event is then dispatched
     * normally.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event){
        mDetector.onTouchEvent(event);
        return super.dispatchTouchEvent(event);
    }




    /**
     * Copies group brightness, colour temperature and colour into each member's local object and
     * sends no commands; both callers have already sent the change to the group address.
     */
    private void updateSettingToGroupMembers() {
        for (int i = 0; i < group.getMemberSize(); i++) {
            BltcLight light = group.getMemberLight(i);
            light.brightness = group.brightness;
            light.colorTemperature = group.colorTemperature;
            light.color = group.color;

            //for color mode setting
            if (group.mode == 0){
                // With group mode 0 only RGB, RGBW and RGBWW members take the mode, so a CCT
                // member keeps its own; any other group mode is copied to every member.
                if (light.type == BltcLight.LightType.RGB || light.type == BltcLight.LightType.RGBW||
                        light.type == BltcLight.LightType.RGBWW){
                    light.mode = group.mode;
                }
            }else {
                light.mode = group.mode;
            }
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Programmatic changes, such as the setProgress in onCreate, are ignored, so opening the
        // page sends no commands.
        if (!fromUser) {
            return;
        }
        // Only the colour temperature bar uses this callback; brightness arrives through
        // onBrightnessChangedListener.
        if (seekBar.equals(groupCT)) {
            group.colorTemperature = progress;
            group.on = true;
            BltcMeshCommand.getInstance().setOn(group.meshAddress, group.on);
            checkBox.setChecked(true);
            BltcMeshCommand.getInstance().setColorTemperature(group.meshAddress, group.colorTemperature);

            updateSettingToGroupMembers();
            deSelectScene();
        }

    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    /**
     * Entering the current name again just closes the dialog. Any other name that already exists
     * shows the duplicate warning, one that isNameLegal rejects the illegal-name warning; either
     * keeps the dialog open.
     */
    private void modifyGrouName() {
        final BltcDialogInputText dialogInputText = new BltcDialogInputText(this);
        dialogInputText.setTitle(getString(R.string.group_name_input_title));
        dialogInputText.setInputText(group.name);
        dialogInputText.setButtonName(getString(R.string.button_confirm), getString(R.string.button_cancel));
        dialogInputText.setOnButtonClickListener(new BltcDialogInputText.OnButtonClickListener() {
            @Override
            public void onPositiveButtonClick(View view) {
                String input = dialogInputText.getInputText();
                // A null or empty input skips the duplicate and legality checks and shows the
                // empty-name warning.
                if (input != null && !input.isEmpty()) {
                    if (bltcGroups.isNameExist(input)) {
                        if (input.equals(group.name)) {
                            dialogInputText.dismiss();
                        } else {
                            warningDialog(getString(R.string.group_name_duplicate_title), getString(R.string.group_name_dulplicate_message));
                        }
                        return;
                    }
                    if (!bltcGroups.isNameLegal(input)) {
                        warningDialog(getString(R.string.group_name_illegal_title), getString(R.string.group_name_illegal_message));
                        return;
                    }
                    group.name = input;
                    textName.setText(group.name);
                    dialogInputText.dismiss();
                    // The new name is written to the label and the database only after both checks
                    // pass.
                    DatabaseController.getInstance().saveGroup(group, null);
                } else {
                    warningDialog(getString(R.string.group_name_empty_title), getString(R.string.group_name_empty_message));
                }
            }

            @Override
            public void onNegativeButtonClick(View view) {
                dialogInputText.dismiss();
            }
        });
        dialogInputText.show();
    }


    /**
     * Builds a fresh message dialog for each warning instead of reusing the shared dialogMessage
     * field and its click listener.
     */
    private void warningDialog(String title, String message) {
        BltcDialogMessage dialogMessage = new BltcDialogMessage(this);
        dialogMessage.setTitle(title);
        dialogMessage.setMessage(message);
        dialogMessage.setButtonName(getString(R.string.button_confirm));
        dialogMessage.show();
    }

    @Override
    protected void onPause() {
        //pay attention to the group.name(original name) and group name(for editing)
        labelNameBeforePause = textName.getText().toString();
        //save the brightness and colorTemperature(CCT) to database
        BltcLight light = new BltcLight();
        // Only mesh address, brightness and colour temperature are set on this temporary light; it
        // updates the row that onCreate seeded or read.
        light.meshAddress = meshAddress;
        light.brightness = group.brightness;
        light.colorTemperature = group.colorTemperature;
        allDB.update(light);

        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters the scene reply listener added in onCreate.
        BltcMeshCommand.getInstance().scene_removeGetSceneListener(scene_getSceneListener);
        onLineStatusListener = null;
        // Clears the status listener on the grid list activity by passing the field that was just
        // nulled.
        BltcGridLightListActivity.get_GridLightListInst().set_OnLineStatusListener(onLineStatusListener);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A new adapter is built on every resume, after the add and remove member pages may have
        // changed the group; its remove-icon array is sized from the member count at construction.
        memberListAdapter = new BltcGroupMemberListAdapter(group);
        listMembers.setAdapter(memberListAdapter);
        // Restores the title saved in onPause, which during scene editing is the scene name rather
        // than the group name.
        textName.setText(labelNameBeforePause);
        //scene part
        updateSceneFunctionBar();
    }

    private void refreshLight(BltcLight light) {
        BltcGroups groups = BltcGroups.getInstance();
        // Looks the group up again by address; this local hides the field of the same name.
        BltcGroup group = groups.getByMeshAddress(meshAddress);
        if (group != null) {
            if (group.getMemberSize() > 0) {
                for (int i = 0; i < group.getMemberSize(); i++) {
                    // Members are matched by name, not by address, so every member carrying that
                    // name gets the new status and on flag.
                    if (light.name.equals(group.getMemberLight(i).name)) {
                        group.getMemberLight(i).status = light.status;
                        if (group.getMemberLight(i).status.equals(ConnectionStatus.ON)) {
                            group.getMemberLight(i).on = true;
                        } else {
                            group.getMemberLight(i).on = false;
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.image_timer:
                startTimerListActivity();
                break;
            case R.id.image_back:
                onBackPressed();
                break;
            case R.id.image_add_member_light:
                startAddNewMember();
                break;
            case R.id.image_remove_member_light:
                startRemoveMember();
                break;
            case R.id.checkBox:
                checkboxClick();
                break;
            case R.id.image_group_name_edit:
                // The same pencil icon renames the scene in edit mode and renames the group
                // otherwise.
                if (isEditingScene()) {
                    showEditSceneNameDialog();
                } else {
                    modifyGrouName();
                }
                break;
        }
    }

    private void startAddNewMember() {
        Intent intent = new Intent(this, BltcGroupAddActivity.class); // remove to the group add page for continue editing
        String groupAddr = Integer.toString(meshAddress);
        intent.putExtra("GROUP_ADDR_STRING", groupAddr);
        // Request code 1 gets only the common box and adapter refresh in onActivityResult.
        startActivityForResult(intent, 1);
    }

    private void startRemoveMember() {
        Intent intent = new Intent(this, BltcGroupRemoveLightActivity.class); //separate the remove member
        String groupAddr = Integer.toString(meshAddress);
        intent.putExtra("GROUP_REMOVE_STRING", groupAddr);
        // Request code 0 marks the remove page; an OK result from it clears the scene bar.
        startActivityForResult(intent, 0);
    }

    private void startTimerListActivity() {
        Intent intent = new Intent(this, BltcTimerListActivity.class);
        intent.putExtra("meshAddress", meshAddress);
        startActivity(intent);
    }

    private void checkboxClick() {
        for (int i = 0; i < group.getMemberSize(); i++) {
            BltcLight member = group.getMemberLight(i);
            // Offline members keep their on flag; only reachable members follow the box.
            if (!member.status.equals(ConnectionStatus.OFFLINE)) {
                member.on = checkBox.isChecked();
            }
        }
        if (checkBox.isChecked()) {
            // One command to the group address switches all members; only switching off also
            // clears the scene highlight.
            BltcMeshCommand.getInstance().setOn(meshAddress, true);
        } else {
            BltcMeshCommand.getInstance().setOn(meshAddress, false);
            deSelectScene();

        }
        // The box is then recomputed from member flags, so with every member offline and unlit,
        // ticking it leaves it unticked.
        setGroupLightOn();
        memberListAdapter.notifyDataSetChanged();
    }

    private void startGroupColorSetting() {
        Intent intent = new Intent(this, BltcGroupColorSettingActivity.class);
        intent.putExtra("meshAddress", meshAddress);
        // Uses the deselect request code, so a colour change made on that page can clear the scene
        // highlight on return.
        startActivityForResult(intent, REQUEST_CODE_IS_DESLECT_GROUP_SCENE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        //Light checkbox style
        boolean allOnline = false;
        // A true value is never turned back to false inside the loop, so the box ends ticked when
        // at least one member's status is ON: [OFFLINE, ON, OFFLINE] ticks it, and an empty group
        // leaves it unticked.
        for (int i = 0; i < group.getMemberSize(); i++) {
            if (group.getMemberLight(i).status.equals(ConnectionStatus.ON)) {
                allOnline = true;
            } else {
                allOnline = false | allOnline;
            }
        }
        if (allOnline) {
            checkBox.setChecked(true);
        } else {
            checkBox.setChecked(false);
        }

        //change the scene function par by view
        if (resultCode == RESULT_OK && requestCode == 0) {
            // Applies to a return from the remove page with an OK result.
            sceneFunctionBar.setSceneClear();
        }

        // Re-applies the current static edit flag, which also redraws the list after any member
        // change.
        memberListAdapter.setSceneSetting(sceneSetting);

        // Only the colour and member-setting pages use this code; the flag in their result intent
        // decides whether the scene highlight is cleared.
        if (requestCode == REQUEST_CODE_IS_DESLECT_GROUP_SCENE
                && data.getBooleanExtra("groups setting color deselect scene", false)) {
            deSelectScene();
        }
    }


    /**
     * Flips the member's local flag, sends the matching command to that member alone, then clears
     * the scene highlight.
     */
    private void memberLightToggleOnOff(int position) {
        BltcLight light = group.getMemberLight(position);
        light.on = !light.on;
        BltcMeshCommand.getInstance().setOn(light.meshAddress, light.on);
        deSelectScene();
    }

    /**
     * Removes the given scene listener on a background thread through AsyncTask's shared executor.
     */
    private void removeGetSceneListener(final BltcMeshCommand.Scene_GetSceneListener getSceneListener) {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                BltcMeshCommand.getInstance().scene_removeGetSceneListener(getSceneListener);
            }
        });
    }

    //control light
    private void ItemLightControl(int position) {
        BltcLight light = group.getMemberLight(position);

        //check status
        if (light.status.equals(ConnectionStatus.OFFLINE)) {
            // An offline member is forced off locally and no command is sent.
            group.getMemberLight(position).on = false;
            memberListAdapter.notifyDataSetChanged();
        } else {
            light.on = !light.on;
            // An online member toggles and sends to its own address; unlike
            // memberLightToggleOnOff, the scene highlight is kept.
            BltcMeshCommand.getInstance().setOn(light.meshAddress, light.on);
        }
        setGroupLightOn();
    }

    //check the checkBox
    private void setGroupLightOn() {
        // The group box is ticked as soon as any member's on flag is set.
        boolean isOn = false;
        for (int i = 0; i < group.getMemberSize(); i++) {
            if (getLightIsChecked(group.getMemberLight(i))) {
                isOn = true;
                break;
            }
        }
        checkBox.setChecked(isOn);
    }

    /**
     * Returns the member's on flag, boxed.
     */
    private Boolean getLightIsChecked(BltcLight light) {
        if (light.on) {
            return true;
        } else {
            return false;
        }
    }

    //To call the light setting page
    private void memberLightSetting(int position) {
        // Fills the member's values before its settings page opens: in edit mode from the scene
        // stored on that light, otherwise from its live status. The page opens even when the read
        // fails, showing the light's existing values.
        final int meshAddr = group.getMemberAddr(position);

        if (isEditingScene()) {
            // A local busy dialog covers the scene read; the busyDialog field stays reserved for
            // the save walk.
            final BltcBusyDialog busyDialog = new BltcBusyDialog(this);
            busyDialog.show();
            String selectedName = sceneFunctionBar.getSelectedName();
            BltcAppScene appScene = BltcSceneController.getAppScene(group.meshAddress, selectedName);
            // The scene id comes from the group address and the selected app scene's id, the same
            // mapping addGroupScene uses when storing it.
            int sceneId = BltcSceneController.getSceneId(group.meshAddress, appScene.id);
            GetSceneRunnable getSceneRunnable =
                    new GetSceneRunnable(meshAddr, sceneId, new GetSceneRunnable.GetSceneDoneCallback() {
                        @Override
                        public void getSceneSuccess(int meshAddress, BltcScene scene) {
                            BltcLight light = BltcLights.getInstance().getByMeshAddress(meshAddress);
                            if (light != null) {
                                light.color = scene.color;
                                light.colorTemperature = scene.colorTemperature;
                                light.cycleTime = scene.cycleTime;
                                light.mode = scene.mode;
                                light.brightness = scene.brightness;
                            }
                            busyDialog.dismiss();
                            startMemberSettingActivity(meshAddress);
                        }

                        @Override
                        public void getSceneFail(int meshAddress, int error) {
                            busyDialog.dismiss();
                            startMemberSettingActivity(meshAddress);
                        }
                    });
            // run is called directly on this thread; the callbacks close the busy dialog and open
            // the page.
            getSceneRunnable.run();
        } else {
            // Outside edit mode the live status is read, with no busy dialog.
            QueryStatusRunnable queryStatusRunnable =
                    new QueryStatusRunnable(meshAddr, new QueryStatusRunnable.QueryStatusCallback() {
                        @Override
                        public void getStatusSuccess(int meshAddress, int color, int colorTemperature, int cycleTime, byte mode, int brightness) {
                            BltcLight light = BltcLights.getInstance().getByMeshAddress(meshAddress);
                            if (light != null) {
                                light.color = color;
                                light.colorTemperature = colorTemperature;
                                light.cycleTime = cycleTime;
                                light.mode = mode;
                                light.brightness = brightness;
                            }
                            startMemberSettingActivity(meshAddress);
                        }

                        @Override
                        public void getStatusFail(int meshAddress) {
                            startMemberSettingActivity(meshAddress);
                        }
                    });
            queryStatusRunnable.run();
        }


    }


    //Item long pressed: Light setting
    private void startMemberSettingActivity(int meshAddr) {
        // Every member page opened from here uses the deselect request code, so the return can
        // clear the scene highlight.
        Intent intent = new Intent(this, BltcGroupMemberSettingActivity.class);
        intent.putExtra("meshAddress", meshAddr);
        startActivityForResult(intent, REQUEST_CODE_IS_DESLECT_GROUP_SCENE);
    }

    /**
     * Inflates a fresh row for position 0 and measures it without limits; the list must hold at
     * least one member.
     */
    private int getMemberItemHeight() {
        View item = listMembers.getAdapter().getView(0, null, listMembers);
        item.measure(UNBOUNDED, UNBOUNDED);
        return item.getMeasuredHeight();
    }
    //********************************************************************
    //********************************************************************

    //Member removed icon display mode
    private class BltcGroupMemberListAdapter extends BaseAdapter {
        /**
         * The group whose members are listed; list positions are member indexes.
         */
        private BltcGroup mGroup;
        /**
         * One flag per row, set by swipes; its length is fixed from the member count at
         * construction.
         */
        private boolean[] isShowRemoveIcon;
        private boolean isScenSetting;

        public BltcGroupMemberListAdapter(BltcGroup group) {
            mGroup = group;
            isShowRemoveIcon = new boolean[getCount()];
            Arrays.fill(isShowRemoveIcon, Boolean.FALSE);
        }

        @Override
        public int getCount() {
            return mGroup.getMemberSize();
        }

        @Override
        public Object getItem(int position) {
            // Rows come from the BltcLights lookup by member address.
            final int meshAddr = mGroup.getMemberAddr(position);
            return BltcLights.getInstance().getByMeshAddress(meshAddr);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final BltcLight light = (BltcLight) getItem(position);
            if (convertView == null) {
                // Inflated with no parent, so layout params from the row root are not applied.
                convertView = getLayoutInflater().inflate(R.layout.item_hep_icon_list, null);
            }
            ImageView image = (ImageView) convertView.findViewById(R.id.bltc_item_icon);
            image.setImageResource(getMemberIcon(light));
            TextView textName = (TextView) convertView.findViewById(R.id.bltc_item_name);
            textName.setText(light.name);

            final RelativeLayout layout = (RelativeLayout) convertView.findViewById(R.id.light_icon);


            // A new listener is made on every bind to carry this row's position, since a recycled
            // view may come back for another position.
            OnGroupMemberClickListener listener = new OnGroupMemberClickListener(position);
            image.setOnClickListener(listener);
            layout.setOnLongClickListener(listener);
            // The activity fields checkBoxitem and imageSetting are overwritten on every bind and
            // end up holding the last bound row's views.
            checkBoxitem = (CheckBox) convertView.findViewById(R.id.checkbox_icon);
            checkBoxitem.setOnClickListener(listener);
            if (light.on) {
                checkBoxitem.setChecked(true);
            } else {
                checkBoxitem.setChecked(false);
            }

            imageSetting = (ImageView) convertView.findViewById(R.id.image_tool);
            imageSetting.setOnClickListener(listener);

            // Edit mode swaps each row's on/off box for the settings tool icon.
            if (sceneSetting) {
                checkBoxitem.setVisibility(View.GONE);

                imageSetting.setVisibility(View.VISIBLE);

            } else {
                checkBoxitem.setVisibility(View.VISIBLE);

                imageSetting.setVisibility(View.GONE);
            }
            return convertView;
        }

        /**
         * Writes the activity's static flag, not the isScenSetting field, then redraws.
         */
        public void setSceneSetting(boolean isSceneSetting) {
            sceneSetting = isSceneSetting;
            notifyDataSetChanged();
        }

        /**
         * Sets one row's swipe flag and redraws; the position must be inside the array built at
         * construction.
         */
        public void setShowRemoveIcon(int position, boolean isShow) {
            isShowRemoveIcon[position] = isShow;
            notifyDataSetChanged();
        }

        /**
         * CCT and dual-colour types, and every type not named here, share the dual icons;
         * single-colour types use the single icons; an offline status picks the disconnected
         * variant.
         */
        private int getMemberIcon(BltcLight light) {
            if ((light.type == BltcLight.LightType.Dual_Color) || (light.type == BltcLight.LightType.CCT)) {
                if (light.status.equals(ConnectionStatus.OFFLINE)) {
                    return R.drawable.icon_dual_disconnect;
                } else {
                    return R.drawable.icon_dual_lamp;
                }
            } else if ((light.type == BltcLight.LightType.Single_Color) || (light.type == BltcLight.LightType.SC)) {
                if (light.status.equals(ConnectionStatus.OFFLINE)) {
                    return R.drawable.icon_single_disconnect;
                } else {
                    return R.drawable.icon_single_lamp;
                }
            } else {
                if (light.status.equals(ConnectionStatus.OFFLINE)) {
                    return R.drawable.icon_dual_disconnect;
                } else {
                    return R.drawable.icon_dual_lamp;
                }
            }
        }
    }
    //********************************************************************
    //********************************************************************

    private class OnGroupMemberClickListener implements View.OnClickListener, View.OnLongClickListener {
        /**
         * Row index this listener acts on, fixed when the row was bound.
         */
        private int mPosition;

        public OnGroupMemberClickListener(int position) {
            mPosition = position;
        }

        @Override
        public void onClick(View v) {
            // Clicks are routed by view id: the checkbox toggles with the offline check, the tool
            // icon opens member settings, and an id without a case does nothing.
            switch (v.getId()) {
                case R.id.image_item_light:
                    memberLightToggleOnOff(mPosition);
                    break;

                case R.id.checkbox_icon:
                    ItemLightControl(mPosition);
                    break;

                case R.id.image_tool:
                    int meshAddr = group.getMemberAddr(mPosition);
                    startMemberSettingActivity(meshAddr);
                    break;
                default:
                    break;
            }
        }

        @Override
        public boolean onLongClick(View v) {
            switch (v.getId()) {
                case R.id.light_icon:

                    int meshAddr = group.getMemberAddr(mPosition);
                    startMemberSettingActivity(meshAddr);
                    break;
                default:
                    break;
            }


            // Returns false, so the long press is not marked consumed.
            return false;
        }
    }

    //*****************************************************************************
    //*****************************************************************************
    private class SwipeOnItemListener extends GestureDetector.SimpleOnGestureListener{

        /**
         * Horizontal fling speed, in pixels per second, that a swipe must exceed.
         */
        static final int VELOCITY_X_THRESHOLD = 1500;
        /**
         * Largest vertical travel, in pixels, still counted as a horizontal swipe.
         */
        static final int DELTAIL_Y_THRESHOLD = 108;

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

            // A fling reported without its start or end event is ignored.
            if (e1 != null && e2 !=null){
            }else {
                Log.d(TAG, "null event");
                return false;
            }

            int [] location = new int[2];
            listMembers.getLocationOnScreen(location);

            // The list's on-screen origin is subtracted to get list coordinates: with the list at
            // y=300, a fling starting at y=420 probes the row at y=120. A start outside any row
            // gives a negative position and is rejected below.
            int startPosition = listMembers.pointToPosition((int)(e1.getX() - location[0]), (int)(e1.getY() - location[1]));
            int endPosition = listMembers.pointToPosition((int)(e2.getX() - location[0]), (int)(e2.getY() - location[1]));

            // A fling that moves 60 px vertically at -2000 px/s passes both limits and marks the
            // start row to show its remove icon; a rightward fling marks it to hide the icon.
            int deltaY = (int)(e1.getY() - e2.getY());
            /*swipe from <-- to --> */
            if (Math.abs(deltaY) < DELTAIL_Y_THRESHOLD && startPosition >=0  && Math.abs(velocityX) > VELOCITY_X_THRESHOLD){
                if (velocityX > 0){
                    memberListAdapter.setShowRemoveIcon(startPosition, false);
                }else {
                    memberListAdapter.setShowRemoveIcon(startPosition, true);
                }

                return true;
            }
            return false;
        }
    }

    /**
     * Starts a GetScenesHelper for the light and the group address; only a result for that light's
     * address replaces groupScenes, and a failure is only logged.
     */
    private void getScenes(final BltcLight light, final int position) {
        groupScenes = new ArrayList<>();
        GetScenesHelper.Callback callback = new GetScenesHelper.Callback() {
            @Override
            public void getScenes(int meshAddress, ArrayList<BltcScene> scenes) {
                if (meshAddress == light.meshAddress) {
                    groupScenes = scenes;
                    for (int i = 0; i < scenes.size(); i++) {
                    }
                }
            }

            @Override
            public void onFail(String s) {
                String msg = "getScenes of " + light.name + ":" + light.meshAddress + " fail," + s;
                Log.d(TAG, msg);
            }
        };
        new GetScenesHelper(light.meshAddress, callback, group.meshAddress).start();
    }

    /**
     * Syncs the group's app scenes with the given scenes, then redraws the bar on the UI thread.
     */
    private void syncGroupScene(final ArrayList<BltcScene> scenes) {
        BltcSceneController.syncGroupScene(group, scenes);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateSceneFunctionBar();
            }
        });
    }


    //******************************************************************************
    //******************************************************************************
    //scene function bar

    private void initSceneUI() {
        twoButtonBar = (BltcTwoButtonBar) findViewById(R.id.group_setting_two_button_bar);
        // The confirm/cancel bar starts hidden, since its visibility is the edit-mode flag read by
        // isEditingScene; it starts bound to the add listener.
        twoButtonBar.setVisibility(View.INVISIBLE);
        twoButtonBar.setLeftButtonName(getString(R.string.button_confirm));
        twoButtonBar.setRightButtonName(getString(R.string.button_cancel));
        twoButtonBar.setOnTwoButtonClickListener(onTwoButtonClickListenerForAddScene);

        sceneFunctionBar = (BltcSceneFunctionBar) findViewById(R.id.group_setting_scene_bar);
        sceneFunctionBar.setVisibility(View.VISIBLE);
        sceneFunctionBar.setOnSceneClickListener(onSceneClickListener);
        updateSceneFunctionBar();

        dialogEditSceneName = new BltcDialogInputText(this);
        dialogConfirm = new BltcDialogConfirm(this);
        // These three dialogs are reused across the scene flows; each show sets its title and text
        // first.
        dialogMessage = new BltcDialogMessage(this);
    }

    /**
     * Names are collected from group.appScenes on the calling thread; only the bar update is
     * posted to the UI thread, and the add-button check posts its own update.
     */
    private void updateSceneFunctionBar() {
        final ArrayList<String> names = new ArrayList<>();
         for (BltcAppScene appScene : group.appScenes) {
            names.add(appScene.name);
       }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                sceneFunctionBar.setSceneNames(names);
            }
        });

        checkShowAddScenee();

    }

    /**
     * True only when the group has members and every one is OFFLINE: member 0 being offline sets
     * the flag, and any online member after it clears the flag for good. [OFFLINE, OFFLINE] gives
     * true, [OFFLINE, ON, OFFLINE] gives false, and an empty group gives false.
     */
    private boolean getAllOffLine() {
        boolean allOffline = false;
        for (int i = 0; i < group.getMemberSize(); i++) {
            if (group.getMemberLight(i).status.equals(ConnectionStatus.OFFLINE)) {
                if (i == 0) {
                    allOffline = true;
                }
            } else {
                allOffline = false;
            }
        }
        return allOffline;
    }

    // add the group scene with name
    private void addGroupScene(String sceneName) {
        // A free app scene id is registered with the controller before any member is written; the
        // appScene field keeps it for the confirmation and failure handling.
        int appSceneId = BltcSceneController.getFreeAppSceneId(group.meshAddress);
        BltcAppScene appScene = new BltcAppScene(sceneName, appSceneId);
        this.appScene = appScene;
        BltcSceneController.setAppScene(group.meshAddress, appScene);
        // The mesh scene id used on every member is derived from the group address and the app
        // scene id.
        int sceneId = BltcSceneController.getSceneId(group.meshAddress, appScene.id);
        // onlineMesh and the failure list are reset for each walk.
        onlineMesh = 0;
        busyDialog.show();
        addSceneFailed = new ArrayList<String>();
        // The walk starts at member 0 and ends once order reaches the member count.
        saveScene(0, group.getMemberSize(), sceneId);
    }

    private void saveScene(final int order, final int end, final int sceneId) {

        // While addScene is set, the confirmation target is recomputed on every step from
        // onlineLight.
        if (addScene) {
            onlineMesh = group.getMemberAddr(onlineLight);
        }

        // Past the last member, the walk finishes: for 3 members the steps are orders 0, 1 and 2,
        // and order 3 calls addSuccess.
        if (order >= end) {
            addSuccess(sceneId);
            return;
        }

        int meshAddr = group.getMemberAddr(order);
        BltcLight light = BltcLights.getInstance().getByMeshAddress(meshAddr);
        // statusLight continues the walk by calling saveScene with order + 1, at once for an
        // offline member or after its 500 ms check.
        statusLight(meshAddr, sceneId, order, end);
    }


    private void addSuccess(final int sceneId) {

        // While addScene is set, the confirmation target is asked for the scene. If no reply
        // arrives within 3 s and that member is offline, a warning whose buttons leave edit mode
        // is shown.
        if (addScene) {

            receive = false;
            BltcMeshCommand.getInstance().scene_Get(onlineMesh, sceneId);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!receive) {
                        BltcLight light = BltcLights.getInstance().getByMeshAddress(onlineMesh);
                        if (light.status.equals(ConnectionStatus.OFFLINE)) {
                            BltcUtil.showOffLineWarning(BltcGroupSettingActivity.this, light.name, receiveGo, receiveGo);
                        }
                        receive = false;
                    }
                }
            }, 3000);
        }

        // The busy dialog closes 300 ms after the walk ends, whether or not a confirmation is
        // pending.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                busyDialog.dismiss();
            }
        }, 300);

        // Failed member names are reported once the walk ends; the message's confirm button also
        // leaves edit mode.
        if (addSceneFailed.size() > 0) {
            dialogMessage.setTitle(getString(R.string.warnning_title));
            dialogMessage.setMessage(String.format(getString(R.string.alert_group_scene_add_failed), addSceneFailedString()));
            dialogMessage.setButtonName(getString(R.string.button_i_know));
            dialogMessage.setOnButtonClickListener(new BltcDialogMessage.OnButtonClickListener() {
                @Override
                public void onPositiveButtonClick(View view) {
                    dialogMessage.dismiss();
                    // Offline members are skipped rather than counted as failed, so this equals
                    // the member count only when every member's query failed twice; a group with
                    // any offline member keeps the app scene.
                    if (addSceneFailed.size() == group.getMemberSize()) {
                        BltcSceneController.removeAppSceneAndScene(group.meshAddress, appScene);
                    }
                    hideEditSceneUI();
                }
            });
            dialogMessage.show();
        }
    }

    /**
     * Quotes each failed name and joins them with R.string.symbol: ["A", "B"] becomes 'A', then
     * the symbol, then 'B'. An empty list gives an empty string.
     */
    private String addSceneFailedString() {
        int size = addSceneFailed.size();
        String words = "";

        if (size > 0) {
            for (int i = 0; i < addSceneFailed.size(); i++) {
                words += "'" + addSceneFailed.get(i) + "'";
                if (i != addSceneFailed.size() - 1) {
                    words += getString(R.string.symbol);
                }
            }
        }
        return words;
    }

    private void statusLight(final int meshAddr, final int sceneId, final int order, final int end) {
        // Reset before each query, so the next 500 ms check reads only what this query's callback
        // sets.
        getStatus = false;
        BltcLight light = BltcLights.getInstance().getByMeshAddress(meshAddr);
        // An offline member is skipped at once and is not counted as a failure.
        if (light.status.equals(ConnectionStatus.OFFLINE)) {
            saveScene(order + 1, end, sceneId);
            return;
        }
        // A successful query builds a scene with the walk's id from the live brightness, colour,
        // colour temperature and cycle time. It stores the scene in the controller under the
        // member's address and sends scene_Add to that member.
        QueryStatusRunnable queryStatusRunnable =
                new QueryStatusRunnable(meshAddr, new QueryStatusRunnable.QueryStatusCallback() {
                    @Override
                    public void getStatusSuccess(int meshAddress, int color, int colorTemperature, int cycleTime, byte mode, int brightness) {
                        BltcLight light = BltcLights.getInstance().getByMeshAddress(meshAddress);

                        BltcScene scene = new BltcScene();
                        scene.id = sceneId;
                        scene.brightness = brightness;
                        scene.color = color;
                        scene.colorTemperature = colorTemperature;
                        // Single-colour lights are stored with mode 2; all others keep the mode
                        // held on the light object, not the mode the query returned.
                        if (light.type == BltcLight.LightType.Single_Color) {
                            scene.mode = 2;
                        } else {
                            scene.mode = light.mode;
                        }
                        scene.cycleTime = cycleTime;

                        BltcSceneController.setScene(light.meshAddress, scene);
                        BltcMeshCommand.getInstance().scene_Add(light.meshAddress, scene.id, scene);
                        // Set on every successful store, which turns on the confirmation step in
                        // saveScene and addSuccess.
                        addScene = true;
                        getStatus = true;
                    }

                    @Override
                    public void getStatusFail(int meshAddress) {
                        getStatus = false;
                    }
                });
        queryStatusRunnable.run();
        // The outcome is read 500 ms later: a success by then moves the walk to the next member,
        // otherwise the retry rule below applies.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getStatus) {
                    saveScene(order + 1, end, sceneId);
                } else {
                    // A member that fails is queried once more and is added to addSceneFailed
                    // only if that try fails too. On the second failure retry drops back to 0 and
                    // the walk moves on. retry is a field shared by all members, so a member that
                    // fails once and then succeeds leaves retry at 1. The next member that fails
                    // then skips its second try.
                    if (retry == 0) {
                        statusLight(meshAddr, sceneId, order, end);
                        retry++;
                    } else if (retry == 1) {
                        retry = 0;
                        BltcLight light = BltcLights.getInstance().getByMeshAddress(meshAddr);
                        addSceneFailed.add(light.name);
                        saveScene(order + 1, end, sceneId);
                    }
                }
            }
        }, 500);
    }

    /**
     * Rewrites an existing scene. It finds the scene by the name being edited and renames it first
     * when a different new name was accepted, then stores every online member's current state
     * under the same scene id through the same walk used for adding.
     */
    private void modifyGroupScene() {
        BltcAppScene appScene = BltcSceneController.getAppScene(group.meshAddress, editingSceneName);
        this.appScene = appScene; // modify appScene
        // Nothing happens when no app scene has the edited name.
        if (appScene == null) {
            return;
        }
        if ((newSceneName != null) && !newSceneName.equals(editingSceneName)) {
            BltcSceneController.modifySceneName(group.meshAddress, editingSceneName, newSceneName);
        }
        int sceneId = BltcSceneController.getSceneId(group.meshAddress, appScene.id);
        busyDialog.show();
        addSceneFailed = new ArrayList<String>();
        // saveScene returns after starting the walk, whose later steps run from delayed callbacks;
        // the group save and database write below run right away.
        saveScene(0, group.getMemberSize(), sceneId);
        BltcGroups.getInstance().save();
        DatabaseController.getInstance().saveAppSceneAndScene(group.meshAddress, appScene);
    }

    /**
     * The scene to remove is found by editingSceneName, the name of the scene that was
     * long-pressed. Each member's removal is sent only when the controller
     * holds a scene for that member. An exception from one member is swallowed, so the loop still
     * goes on to the others.
     */
    private void removeAppSceneAndScene() {

        // editingSceneName is still set here because goRemoveScene calls this before
        // hideEditSceneUI.
        String sceneName = editingSceneName;
        BltcAppScene appScene = BltcSceneController.getAppScene(group.meshAddress, sceneName);
        int sceneId = BltcSceneController.getSceneId(group.meshAddress, appScene.id);
        for (int i = 0; i < group.getMemberSize(); i++) {
            int memberAddress = group.getMemberAddr(i);
            try {
                BltcScene scene = BltcSceneController.getScene(memberAddress, sceneId);
                if (scene != null) {
                    BltcMeshCommand.getInstance().scene_Remove(memberAddress, scene.id);
                }
            } catch (Exception e) {
                e.toString();
            }

        }

        // All remove commands are sent first, then the controller entry is dropped, then the
        // database copy.
        BltcSceneController.removeAppSceneAndScene(group.meshAddress, appScene);
        DatabaseController.getInstance().removeAppSceneAndScene(group.meshAddress, appScene);
    }

    /**
     * Result codes of checkSceneName, compared with equals by the two scene name dialogs.
     */
    static private final String SCENE_NAME_EMPTY = "scene name empty";
    static private final String SCENE_NAME_DULPLICATE = "scene name duplicate";
    static private final String SCENE_NAME_SPACE_AT_START = "space at start";
    static private final String SCENE_NAME_OK = "scene name is ok";

    /**
     * Looks the scene up under the activity's meshAddress, which is the group address; an unknown
     * name is only logged.
     */
    private void applyScene(String sceneName) {
        BltcAppScene appScene = BltcSceneController.getAppScene(meshAddress, sceneName);
        if (appScene == null) {
            Log.d(TAG, "applyScene, can't get scene " + sceneName);
            return;
        }
        int sceneId = BltcSceneController.getSceneId(group.meshAddress, appScene.id);
        // A single scene_Load to the group address asks every member to load its stored scene with
        // this id.
        BltcMeshCommand.getInstance().scene_Load(group.meshAddress, sceneId);
    }

    // +, for start add scene
    private void prepareAddScene() {
        // A group holds at most five app scenes: with four, the name dialog opens prefilled with
        // the default name for the next free id; with five, a full message naming the group is
        // shown.
        if (group.appScenes.size() < 5) {
            int appSceneId = BltcSceneController.getFreeAppSceneId(group.meshAddress);
            String newSceneName = BltcSceneController.getDefaultAppSceneName(appSceneId);
            showAddSceneNameDialog(newSceneName);
        } else {
            String title = getString(R.string.scene_full_title);
            String message = group.name + getString(R.string.scene_full_message);
            showMessageDialog(title, message);
        }
    }

    private void showMessageDialog(String title, String message) {
        dialogMessage.setTitle(title);
        dialogMessage.setMessage(message);
        dialogMessage.setButtonName(getString(R.string.button_confirm));
        // Installs a listener that does nothing, replacing any earlier one on the shared dialog.
        dialogMessage.setOnButtonClickListener(onMessageDialogClickListener);
        dialogMessage.show();
    }

    private BltcDialogMessage.OnButtonClickListener onMessageDialogClickListener = new BltcDialogMessage.OnButtonClickListener() {
        @Override
        public void onPositiveButtonClick(View view) {
            // do nothing
        }
    };

    private void showAddSceneNameDialog(String newSceneName) {
        dialogEditSceneName.setTitle(getString(R.string.scene_name_input_title));
        dialogEditSceneName.setInputText(newSceneName);
        dialogEditSceneName.setButtonName(getString(R.string.button_confirm), getString(R.string.button_cancel));
        dialogEditSceneName.setOnButtonClickListener(onAddSceneNameDialogButtonClickLisener);
        dialogEditSceneName.show();
    }

    /**
     * Set when an add-name dialog is confirmed, so showEditSceneUI labels the right button cancel
     * instead of remove; showEditSceneUI clears it again.
     */
    private boolean addClick = false;
    private BltcDialogInputText.OnButtonClickListener onAddSceneNameDialogButtonClickLisener = new BltcDialogInputText.OnButtonClickListener() {
        @Override
        public void onPositiveButtonClick(View view) {
            // A valid name enters edit mode with that name as the title, where the add listener's
            // confirm button later reads it; an invalid name shows its warning and nothing is
            // added. The dialog closes in every case.
            String inputText = dialogEditSceneName.getInputText().toString();
            String sceneNameState = checkSceneName(inputText);
            if (sceneNameState.equals(SCENE_NAME_OK)) {
                addClick = true;
                showEditSceneUI(inputText);
            } else if (sceneNameState.equals(SCENE_NAME_EMPTY)) {
                showMessageDialog(getString(R.string.scene_name_empty_title), getString(R.string.scene_name_empty_message));
            } else if (sceneNameState.equals(SCENE_NAME_DULPLICATE)) {
                showMessageDialog(getString(R.string.scene_name_duplicate_title), getString(R.string.scene_name_duplicate_message));
            } else if (sceneNameState.equals(SCENE_NAME_SPACE_AT_START)) {
                showMessageDialog(getString(R.string.scene_name_illegal_title), getString(R.string.scene_name_illegal_message));
            }
            dialogEditSceneName.dismiss();
        }

        @Override
        public void onNegativeButtonClick(View view) {
            addClick = false;
            dialogEditSceneName.dismiss();
        }
    };

    private String checkSceneName(String sceneName) {
        // Checks run in this order: empty, duplicate among the group's app scenes, leading space.
        // " Home" is refused for its leading space unless the group already has a scene with that
        // exact name, which reports a duplicate instead.
        if (sceneName.length() < 1) {
            return SCENE_NAME_EMPTY;
        } else if (isGroupSceneNameDuplicate(sceneName)) {
            return SCENE_NAME_DULPLICATE;
        } else if (sceneName.charAt(0) == ' ') {
            return SCENE_NAME_SPACE_AT_START;
        } else {
            return SCENE_NAME_OK;
        }
    }

    /**
     * Exact, case-sensitive comparison with the names of the group's app scenes.
     */
    private boolean isGroupSceneNameDuplicate(String sceneName) {
        for (int i = 0; i < group.appScenes.size(); i++) {
            if (group.appScenes.get(i).name.equals(sceneName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Edit mode is defined by the two-button bar being visible; no separate flag is kept.
     */
    private boolean isEditingScene() {
        return (twoButtonBar.getVisibility() == View.VISIBLE);
    }

    private void showEditSceneUI(String sceneName) {

        textName.setText(sceneName);
        // The night scene's pencil icon is hidden, so its name cannot be edited from this screen.
        if (sceneName.equals(BltcSceneFunctionBar.SCENE_NAME_NIGHT)) {
            imageGroupNameEdit.setVisibility(View.INVISIBLE);
        } else {
            imageGroupNameEdit.setVisibility(View.VISIBLE);
        }

        // Member management, the timer and the group box are hidden during scene editing, and rows
        // show the settings tool instead of their on/off boxes.
        imageAddNewMemberLight.setVisibility(View.INVISIBLE);
        imageRemoveMemberLight.setVisibility(View.INVISIBLE);
        imageTimer.setVisibility(View.INVISIBLE);
        checkBox.setVisibility(View.INVISIBLE);

        memberListAdapter.setSceneSetting(true);

        twoButtonBar.setVisibility(View.VISIBLE);

        // For the night scene, the night listener replaces whatever listener the caller bound. An
        // add flow gets a cancel button and consumes addClick; any other scene gets a remove
        // button.
        if (sceneName.equals(BltcSceneFunctionBar.SCENE_NAME_NIGHT)) {
            twoButtonBar.setRightButtonName(getString(R.string.button_cancel));
            twoButtonBar.setOnTwoButtonClickListener(onTwoButtonClickListenerForEditNightScene);
        } else if (addClick) {
            twoButtonBar.setRightButtonName(getString(R.string.button_cancel));
            addClick = false;
        } else {
            twoButtonBar.setRightButtonName(getString(R.string.button_remove));
        }
    }

    private void hideEditSceneUI() {

        // Emptying editingSceneName ends the edit; hiding the two-button bar below makes
        // isEditingScene false again.
        editingSceneName = "";

        textName.setText(group.name);
        imageGroupNameEdit.setVisibility(View.VISIBLE);

        imageAddNewMemberLight.setVisibility(View.VISIBLE);
        imageTimer.setVisibility(View.VISIBLE);
        imageRemoveMemberLight.setVisibility(View.VISIBLE);
        checkBox.setVisibility(View.VISIBLE);

        twoButtonBar.setVisibility(View.INVISIBLE);

        memberListAdapter.setSceneSetting(false);
    }

    private BltcSceneFunctionBar.OnSceneClickListener onSceneClickListener
            = new BltcSceneFunctionBar.OnSceneClickListener() {
        @Override
        public void onSceneClick(String sceneName) {
            // Taps and long presses on the bar are ignored while editing.
            if (isEditingScene()) {
                return;
            }
            // The add entry is recognised by this fixed name; the add listener is bound before the
            // name dialog opens.
            if (sceneName.equals("bltc_scenebar_add_scene")) {
                twoButtonBar.setOnTwoButtonClickListener(onTwoButtonClickListenerForAddScene);
                prepareAddScene();
            } else {
                // Any other tap loads the scene on the group and highlights it.
                applyScene(sceneName);
                sceneFunctionBar.setSelectedName(sceneName);
                updateSceneFunctionBar();
            }
        }

        @Override
        public void onSceneLongClick(String sceneName) {
            if (isEditingScene()) {
                return;
            }
            if (!sceneName.equals("bltc_scenebar_add_scene")) {
                // The edit listener is bound before showEditSceneUI, which swaps in the night
                // listener for the night scene. The scene is also loaded on the group, and
                // newSceneName is cleared so that a save without a rename keeps the old name.
                twoButtonBar.setOnTwoButtonClickListener(onTwoButtonClickListenerForEditScene);
                applyScene(sceneName);
                showEditSceneUI(sceneName);
                // Set after showEditSceneUI, which does not read it.
                editingSceneName = sceneName;
                newSceneName = null;
                sceneFunctionBar.setSelectedName(sceneName);
                updateSceneFunctionBar();
            }
        }
    };

    private BltcDialogInputText.OnButtonClickListener onEditSceneNameDialogButtonClickLisener =
            new BltcDialogInputText.OnButtonClickListener() {
                @Override
                public void onPositiveButtonClick(View view) {
                    // Cleared first, so a rejected name leaves no rename pending. The name of the
                    // existing scene being edited counts as a duplicate and is refused. An
                    // accepted name only replaces the title; the rename happens when the edit is
                    // confirmed.
                    newSceneName = null;
                    String inputText = dialogEditSceneName.getInputText().toString();
                    String sceneNameState = checkSceneName(inputText);
                    if (sceneNameState.equals(SCENE_NAME_OK)) {
                        newSceneName = inputText;
                        showEditSceneUI(newSceneName);
                    } else if (sceneNameState.equals(SCENE_NAME_EMPTY)) {
                        showMessageDialog(getString(R.string.scene_name_empty_title), getString(R.string.scene_name_empty_message));
                    } else if (sceneNameState.equals(SCENE_NAME_DULPLICATE)) {
                        showMessageDialog(getString(R.string.scene_name_duplicate_title), getString(R.string.scene_name_duplicate_message));
                    } else if (sceneNameState.equals(SCENE_NAME_SPACE_AT_START)) {
                        showMessageDialog(getString(R.string.scene_name_illegal_title), getString(R.string.scene_name_illegal_message));
                    }
                    dialogEditSceneName.dismiss();
                }

                @Override
                public void onNegativeButtonClick(View view) {
                    dialogEditSceneName.dismiss();
                }
            };

    /**
     * Prefilled with the title text, which in edit mode holds the scene name or a new name already
     * accepted.
     */
    private void showEditSceneNameDialog() {
        dialogEditSceneName.setTitle("輸入場景名稱");
        dialogEditSceneName.setInputText(textName.getText().toString());
        dialogEditSceneName.setButtonName("確認", "取消");
        dialogEditSceneName.setOnButtonClickListener(onEditSceneNameDialogButtonClickLisener);
        dialogEditSceneName.show();
    }

    /**
     * Clears the bar's highlight after a manual change, but never in edit mode, so the scene being
     * edited stays selected.
     */
    private void deSelectScene() {
        if (!isEditingScene()) {
            sceneFunctionBar.setSelectedName("");
        }
    }


    /**
     * Returns the first member whose status is not OFFLINE, looked up through BltcLights, or null
     * when every member is offline or the group is empty.
     */
    private BltcLight getOnlineMemberLight() {
        for (int i = 0; i < group.getMemberSize(); i++) {
            int memberAddress = group.getMemberAddr(i);
            BltcLight light = BltcLights.getInstance().getByMeshAddress(memberAddress);
            if (light.status != ConnectionStatus.OFFLINE) {
                return light;
            }
        }
        return null;
    }


    private void getSceneMap() {
        BltcLight onlineLight = getOnlineMemberLight();
        if (onlineLight != null) {
            getSceneMap(onlineLight);
        } else {
            BltcDebug.DbgLog(TAG, "getScenes, all members are disconnected");
        }
    }

    /**
     * A successful read syncs the group's app scenes with the scene ids this light reports and
     * redraws the bar; a failure is only logged.
     */
    private void getSceneMap(BltcLight light) {
        GetSceneMapRunnable.GetSceneMapCallback cb = new GetSceneMapRunnable.GetSceneMapCallback() {
            @Override
            public void getSceneMapTableSuccess(int meshAddr, List<Integer> sceneIds) {
                BltcSceneController.syncGroupAppScene(group, sceneIds);
                updateSceneFunctionBar();
            }

            @Override
            public void getSceneMapTableFail(int meshAddr) {
                BltcDebug.DbgLog(TAG, "getSceneMap fail, meshAddr=" + meshAddr);
            }
        };
        GetSceneMapRunnable getSceneMapRunnable = new GetSceneMapRunnable(light.meshAddress, cb);
        getSceneMapRunnable.run();
    }

    // the add-scene button is hidden while the group has no members
    private void checkShowAddScenee() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Posted to the UI thread, like the name update in updateSceneFunctionBar.
                if (group.isMemberEmpty()) {
                    sceneFunctionBar.setAddSceneVisibility(View.GONE);
                } else {
                    sceneFunctionBar.setAddSceneVisibility(View.VISIBLE);
                }
            }
        });

    }

}
