/*
 * Lets the user pick lights from a list and put them in a mesh group. The group is either a new
 * one, which gets a free group address and a name from an input dialog, or an existing one whose
 * address comes from the "GROUP_ADDR_STRING" extra. On confirm, the activity first checks for
 * offline lights and then runs AddGroupHelper over the selected mesh addresses. Its callback
 * queues warnings for full or failed lights, adds the lights that succeeded as members, and gives
 * each of them the group's night scene where it is missing. It then saves the group through
 * DatabaseController and closes once no warning dialog is showing. In onCreate the mode fields
 * must be set before the target list is built, and the list must be built before the adapter,
 * which reads it in its constructor.
 */
package tw.com.alvovik.light.activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telink.bluetooth.light.ConnectionStatus;
import com.telink.util.MeshUtils;

import java.util.ArrayList;

import tw.com.alvovik.light.DataBase.DatabaseController;
import tw.com.alvovik.light.MeshCommand.AddGroupHelper;
import tw.com.alvovik.light.R;
import tw.com.alvovik.light.model.BltcAppScene;
import tw.com.alvovik.light.model.BltcGroup;
import tw.com.alvovik.light.model.BltcGroups;
import tw.com.alvovik.light.model.BltcIconListAdapter;
import tw.com.alvovik.light.model.BltcLight;
import tw.com.alvovik.light.model.BltcLights;
import tw.com.alvovik.light.model.BltcScene;
import tw.com.alvovik.light.model.BltcSceneController;
import tw.com.alvovik.light.util.BltcUtil;
import tw.com.alvovik.light.widget.BltcBusyDialog;
import tw.com.alvovik.light.widget.BltcDialogInputText;
import tw.com.alvovik.light.widget.BltcDialogQueueMessage;
import tw.com.alvovik.light.widget.BltcTwoButtonBar;

public class BltcGroupAddActivity extends Activity implements View.OnClickListener, View.OnLongClickListener {

    private String TAG = BltcGroupAddActivity.class.getSimpleName();
    private ImageView imageBack; //button on action bar
    private TextView textGroupName; //group name
    private RelativeLayout empty;//layer of function
    private BltcTwoButtonBar twoButtonBar;
    private BltcGroups bltcGroups;
    private ListView gridLights;

    private BltcBusyDialog busyDialog;
    private BltcDialogQueueMessage warningQueueDialog;
    private Handler mHandler = new Handler();
    private BltcAddLightGridListAdapter mAdapter;
    private BltcDialogInputText dialogInput;//input dialog
    private ArrayList<BltcLight> targetLights;//lights for grid list
    private Boolean[] lightsChecked;//status of lights for grid list
    /**
     * True when started with a group address: confirm then calls addNewMember instead of
     * setNewGroup, and cancelling the name dialog closes only the dialog.
     */
    private boolean isGroupAddNewMember = false;
    /**
     * Mesh address of the existing group in add-member mode, parsed from the intent extra.
     */
    private int addMemberGroupAddress;
    /**
     * Group being built in new-group mode; only prepareCreateNewGroup assigns it.
     */
    private BltcGroup groupEditing;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bltc_group_add);

        empty = (RelativeLayout) findViewById(R.id.layout_empty);
        imageBack = (ImageView) findViewById(R.id.image_back);
        imageBack.setOnClickListener(this);
        textGroupName = (TextView) findViewById(R.id.text_name);
        textGroupName.setOnLongClickListener(this);
        twoButtonBar = (BltcTwoButtonBar) findViewById(R.id.two_button_bar_group_add);
        twoButtonBar.setLeftButtonName(getString(R.string.button_confirm));
        twoButtonBar.setRightButtonName(getString(R.string.button_cancel));
        twoButtonBar.setOnTwoButtonClickListener(onTwoButtonClickListener);
        dialogInput = new BltcDialogInputText(this);
        dialogInput.setOnKeyListener(onKeyListener);

        bltcGroups = BltcGroups.getInstance();

        // The extra carries the group's mesh address as a decimal string; its presence alone
        // selects add-member mode.
        String groupAddrString = getIntent().getStringExtra("GROUP_ADDR_STRING");
        if (groupAddrString != null) {
            // Exceptions here are only logged. The mode flag is set right after parsing succeeds,
            // before the group lookup, so a failed lookup still leaves the activity in add-member
            // mode.
            try {
                addMemberGroupAddress = Integer.parseInt(groupAddrString);
                isGroupAddNewMember = true;
                BltcGroup group = BltcGroups.getInstance().getByMeshAddress(addMemberGroupAddress);
                textGroupName.setText(group.name);
                textGroupName.setEnabled(false);
                // Clears the layer background just as an accepted name does in the input dialog,
                // since the name is already known here.
                empty.setBackgroundResource(0);
            } catch (Exception e) {
                Log.d(TAG, e.toString());
            }
        } else {
            // A new group needs a name first, so the name dialog opens at once.
            isGroupAddNewMember = false;
            //prepare group name to add group
            prepareCreateNewGroup();
        }

        //initial grid list
        bltcLightsToTargetLights();
        gridLights = (ListView) findViewById(R.id.grid_list_light);
        mAdapter = new BltcAddLightGridListAdapter(this);
        mAdapter.setOnItemClickListeners(onItemClickListener);

        gridLights.setAdapter(mAdapter);

        busyDialog = new BltcBusyDialog(this);
        warningQueueDialog = new BltcDialogQueueMessage(this);

    }

    /**
     * Asks MeshUtils for a group address not in the current list, then derives a default name from
     * its low byte; for an address of 0x8005 the index passed is 5. The name dialog is then
     * prefilled with that default.
     */
    private void prepareCreateNewGroup() {

        groupEditing = new BltcGroup();
        ArrayList<Integer> groupAddressList = bltcGroups.getGroupAddressList();
        groupEditing.meshAddress = MeshUtils.allocGroupAddress(groupAddressList);
        groupEditing.name = bltcGroups.getGroupDefaultName(groupEditing.meshAddress & 0xff);

        showEditGroupNameDialog(groupEditing.name);
    }

    //convert light list from Bltc lights to target lights
    private void bltcLightsToTargetLights() {
        // Rebuilt from scratch on each call, so entries from a previous call don't remain.
        targetLights = new ArrayList<BltcLight>();
        BltcLights bltcLights = BltcLights.getInstance();

        // In add-member mode, lights that are already members of the group are skipped, matched by
        // mesh address.
        if (isGroupAddNewMember) {
            BltcGroups bltcGroups = BltcGroups.getInstance();
            BltcGroup bltcGroup = bltcGroups.getByMeshAddress(addMemberGroupAddress);
            for (int i = 0; i < bltcLights.size(); i++) {
                BltcLight bltcLight = bltcLights.get(i);
                boolean isAlreadyGroup = false;
                for (int j = 0; j < bltcGroup.getMemberSize(); j++) {
                    BltcLight memLight = bltcGroup.getMemberLight(j);
                    if (memLight.meshAddress == bltcLight.meshAddress) {
                        isAlreadyGroup = true;
                        break;
                    }
                }
                if (isAlreadyGroup) {
                    continue;
                }
                // In both modes, offline lights and switches never become targets.
                if (bltcLight.status != ConnectionStatus.OFFLINE &&
                        bltcLight.type != BltcLight.LightType.Switch) {
                    targetLights.add(bltcLight);
                }
            }
        } else {
            for (int i = 0; i < bltcLights.size(); i++) {
                BltcLight bltcLight = bltcLights.get(i);
                if (bltcLight.status != ConnectionStatus.OFFLINE &&
                        bltcLight.type != BltcLight.LightType.Switch) {
                    targetLights.add(bltcLight);
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        // The back icon cancels: nothing is sent to the mesh or saved.
        if (v.getId() == R.id.image_back) {
            setResult(RESULT_CANCELED);
            onBackPressed();
        }
    }

    /**
     * Messages are queued rather than shown directly, so several calls in a row are shown one
     * after another; finishActivity waits for this queue before closing.
     */
    private void showWarningDialog(final String title, final String message,
                                   final String buttonName) {
        warningQueueDialog.offer(title, message, buttonName);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                warningQueueDialog.show();
            }
        });
    }

    /**
     * Runs its checks in this order: empty name, duplicate name, nothing selected, then the
     * 30-light limit. Each failing check queues a warning and returns before any mesh command is
     * sent.
     */
    private void setNewGroup() {
        String newName = textGroupName.getText().toString();

        //check name is empty?
        if (newName == null || newName.isEmpty()) {
            showWarningDialog(getString(R.string.group_name_empty_title), getString(R.string.group_name_empty_message), getString(R.string.button_i_know));
            return;
        }

        //check name is duplicate?
        if (bltcGroups.isNameExist(newName)) {
            showWarningDialog(getString(R.string.group_name_duplicate_title), getString(R.string.group_name_dulplicate_message), getString(R.string.button_i_know));
            return;
        }

        ArrayList<Integer> checkedDeviceAddrList = mAdapter.getSelectedDeviceAddrList();
        if (checkedDeviceAddrList.size() == 0) {
            showWarningDialog(getString(R.string.warnning_title), getString(R.string.alert_add_group_null), getString(R.string.button_i_know));
            return;
        }


        // Counts the group's current members plus the selection. For example, 31 selected lights
        // give 31 > 30, so the warning is formatted with 30 and 31.
        int totalLightSize = groupEditing.getMemberSize() + checkedDeviceAddrList.size();
        if (totalLightSize > 30) {
            String format = getString(R.string.alert_add_group_light_full_msg);
            String message = String.format(format, 30, totalLightSize);
            showWarningDialog(BltcUtil.getStringResource(R.string.warnning_title), message, BltcUtil.getStringResource(R.string.button_i_know));
            return;

        }

        if (checkedDeviceAddrList.size() > 0) {
            busyDialog.show();
            // The callback runs once the helper is done with all addresses. It first dismisses the
            // busy dialog, then queues warnings for full and failed lights, and only then records
            // the lights that succeeded.
            AddGroupHelper helper = new AddGroupHelper(groupEditing.meshAddress, checkedDeviceAddrList, new AddGroupHelper.ResultCallback() {

                @Override
                public void addGroupEnd(int total, ArrayList<Integer> deviceAddrListSuccess, ArrayList<Integer> deviceAddrListFail, ArrayList<Integer> deviceAddrListFull) {
                    busyDialog.dismiss();
                    showAddGroupNgMessage(deviceAddrListFull, deviceAddrListFail);
                    setNewGroupSuccess(deviceAddrListSuccess);
                }
            });
            helper.run();
        }
    }


    /**
     * With no successes, the group is never added to BltcGroups and the activity simply closes.
     * Otherwise the group is registered first, so the scene lookups below can find it by its mesh
     * address.
     */
    private void setNewGroupSuccess(ArrayList<Integer> deviceAddrListSuccess) {

        if (deviceAddrListSuccess.size() == 0) {
            finishActivity();
            return;
        }



        //add group
        bltcGroups.add(groupEditing);

        //create groupAppScene to add lights
        BltcAppScene appScene = BltcSceneController.getAppScene(groupEditing.meshAddress, BltcSceneController.NightAppSceneName);
        // A group without a night app scene gets a newly created one attached to it.
        if (appScene == null) {
            appScene = BltcSceneController.createNightAppScene();
            groupEditing.appScenes.add(appScene);
        }

        for (int i = 0; i < deviceAddrListSuccess.size(); i++) {

            BltcLight light = BltcLights.getInstance().getByMeshAddress(deviceAddrListSuccess.get(i));
            groupEditing.addMemberAddr(light.meshAddress);
            //add the group's night scene to the light if it is missing
            int nightScnemId = BltcSceneController.getSceneId(groupEditing.meshAddress, appScene.id);
            BltcScene scene = BltcSceneController.getScene(groupEditing.meshAddress,
                    nightScnemId);

            // Only when no scene exists under that id is a night scene built, sent to the light's
            // mesh address with setScene, and added to the light's own scene list.
            if (scene == null) {
                BltcScene nightScene = new BltcScene();
                nightScene = BltcSceneController.setNightScene(nightScene, nightScnemId);
                Log.d("HEPLogScene", "nightScene: " + nightScene + ", mesh: " + light.meshAddress);
                BltcSceneController.setScene(light.meshAddress, nightScene);
                light.scenes.add(nightScene);
            }
        }
        // The group is saved only after all successful members and scenes have been added, so the
        // stored copy includes them.
        DatabaseController databaseController = DatabaseController.getInstance();
        databaseController.saveGroup(groupEditing, null);

        finishActivity();
    }

    /**
     * Unlike setNewGroup, this path checks neither the name nor an empty selection. With nothing
     * selected, no command is sent and the activity stays open.
     */
    private void addNewMember() {

        ArrayList<Integer> checkedDeviceAddrList = mAdapter.getSelectedDeviceAddrList();

        BltcGroups bltcGroups = BltcGroups.getInstance();
        BltcGroup bltcGroup = bltcGroups.getByMeshAddress(addMemberGroupAddress);

        // Uses the same 30-light limit as new groups, counted against the group's existing
        // members.
        int totalLightSize = bltcGroup.getMemberSize() + checkedDeviceAddrList.size();
        if (totalLightSize > 30) {
            String format = getString(R.string.alert_add_group_light_full_msg);
            String message = String.format(format, 30, totalLightSize);
            showWarningDialog(BltcUtil.getStringResource(R.string.warnning_title), message, BltcUtil.getStringResource(R.string.button_i_know));
            return;
        }

        if (checkedDeviceAddrList.size() > 0) {
            busyDialog.show();
            AddGroupHelper helper = new AddGroupHelper(addMemberGroupAddress, checkedDeviceAddrList, new AddGroupHelper.ResultCallback() {

                @Override
                public void addGroupEnd(int total, ArrayList<Integer> deviceAddrListSuccess, ArrayList<Integer> deviceAddrListFail, ArrayList<Integer> deviceAddrListFull) {
                    busyDialog.dismiss();
                    showAddGroupNgMessage(deviceAddrListFull, deviceAddrListFail);
                    addNewMemberSuccess(deviceAddrListSuccess);
                }
            });
            helper.run();
        }

    }

    /**
     * Each non-empty list queues its own warning, so up to two warnings can appear. At most two
     * light names are listed; a third entry adds the "many lights" line with the full count
     * instead. For 5 full lights, that is two names, then the count 5, then the table-full text.
     */
    private void showAddGroupNgMessage(ArrayList<Integer> deviceAddrListFull, ArrayList<Integer> deviceAddrListFail) {
        StringBuilder stringBuilderFull = new StringBuilder();
        if (deviceAddrListFull.size() > 0) {
            for (int i = 0; i < deviceAddrListFull.size(); i++) {
                if (i >= 2) {
                    stringBuilderFull.append(String.format(getString(R.string.many_lights), deviceAddrListFull.size()));
                    break;
                }
                BltcLight light = BltcLights.getInstance().getByMeshAddress(deviceAddrListFull.get(i));
                stringBuilderFull.append(light.name + "\n");
            }
            stringBuilderFull.append(getString(R.string.device_group_table_full));
            showWarningDialog(getString(R.string.warnning_title), stringBuilderFull.toString(), getString(R.string.button_i_know));

        }
        StringBuilder stringBuilderFail = new StringBuilder();
        if (deviceAddrListFail.size() > 0) {
            for (int i = 0; i < deviceAddrListFail.size(); i++) {
                if (i >= 2) {
                    stringBuilderFail.append(String.format(getString(R.string.many_lights), deviceAddrListFail.size()));
                    break;
                }
                BltcLight light = BltcLights.getInstance().getByMeshAddress(deviceAddrListFail.get(i));
                stringBuilderFail.append(light.name + "\n");
            }
            stringBuilderFail.append(getString(R.string.add_group_fail));
            showWarningDialog(getString(R.string.warnning_title), stringBuilderFail.toString(), getString(R.string.button_i_know));
        }

    }

    /**
     * Reloads the group from BltcGroups by address, then adds members, the night app scene and
     * per-light night scenes in the same way as setNewGroupSuccess, and saves.
     */
    private void addNewMemberSuccess(ArrayList<Integer> deviceAddrListSuccess) {
        if (deviceAddrListSuccess.size() == 0) {
            finish();
        }


        BltcGroups bltcGroups = BltcGroups.getInstance();
        BltcGroup bltcGroup = bltcGroups.getByMeshAddress(addMemberGroupAddress);

        BltcAppScene appScene = BltcSceneController.getAppScene(bltcGroup.meshAddress, BltcSceneController.NightAppSceneName);
        if (appScene == null) {
            appScene = BltcSceneController.createNightAppScene();
            bltcGroup.appScenes.add(appScene);
        }

        for (int i = 0; i < deviceAddrListSuccess.size(); i++) {

            BltcLight light = BltcLights.getInstance().getByMeshAddress(deviceAddrListSuccess.get(i));
            bltcGroup.addMemberAddr(light.meshAddress);
            //add the group's night scene to the light if it is missing
            int nightScnemId = BltcSceneController.getSceneId(bltcGroup.meshAddress, appScene.id);
            BltcScene scene = BltcSceneController.getScene(bltcGroup.meshAddress,
                    nightScnemId);

            if (scene == null) {
                BltcScene nightScene = new BltcScene();
                nightScene = BltcSceneController.setNightScene(nightScene, nightScnemId);
                BltcSceneController.setScene(light.meshAddress, nightScene);
                light.scenes.add(nightScene);
            }
        }

        DatabaseController databaseController = DatabaseController.getInstance();
        databaseController.saveGroup(bltcGroup, null);

        finishActivity();
    }

    /**
     * Multi-select list without checkboxes; a selected row is marked with the plus icon.
     */
    private class BltcAddLightGridListAdapter extends BltcIconListAdapter {
        public BltcAddLightGridListAdapter(Context context) {
            super(context);
            setItemType(ItemType.MAIN_ITEM_NO_CHECKBOX);
            setSelectedMode(SelectMode.MULTI_SELECT);
            setSelectedIcon(R.drawable.icon_mark_plus);

            ArrayList<Integer> list = new ArrayList<>();
            ArrayList<String> names = new ArrayList<>();

            for (int i = 0; i < targetLights.size(); i++) {
                BltcLight light = targetLights.get(i);

                // The icon follows the light type: Single_Color and SC get the single-lamp icon,
                // Dual_Color and CCT the dual-lamp icon. A light of any other type gets no row.
                if (light.type == BltcLight.LightType.Single_Color) {
                    list.add(R.drawable.icon_single_lamp);
                    names.add(light.name);
                } else if (light.type == BltcLight.LightType.SC) {
                    list.add(R.drawable.icon_single_lamp);
                    names.add(light.name);
                } else if (light.type == BltcLight.LightType.Dual_Color) {
                    names.add(light.name);
                    list.add(R.drawable.icon_dual_lamp);
                } else if (light.type == BltcLight.LightType.CCT) {
                    names.add(light.name);
                    list.add(R.drawable.icon_dual_lamp);
                }
            }
            String[] nameList = names.toArray(new String[names.size()]);
            Integer[] iconIds = list.toArray(new Integer[list.size()]);
            super.setData(iconIds, nameList);

        }


        /**
         * Returns the mesh addresses of selected rows in row order, taking each address from
         * targetLights at the same index.
         */
        public ArrayList<Integer> getSelectedDeviceAddrList() {
            ArrayList<Integer> selectedDeviceAddrList = new ArrayList<>();
            for (int i = 0; i < targetLights.size(); i++) {
                if (isSelected(i)) {
                    selectedDeviceAddrList.add(targetLights.get(i).meshAddress);
                }
            }
            return selectedDeviceAddrList;
        }

    }

    /**
     * Reopens the name dialog prefilled with the current name. Returning false leaves the long
     * click unconsumed.
     */
    @Override
    public boolean onLongClick(View v) {
        if (v.getId() == R.id.text_name) {
            showEditGroupNameDialog(groupEditing.name);
        }
        return false;
    }


    //show input dialog
    private void showEditGroupNameDialog(String originName) {

        // A null name leaves whatever text the dialog already holds.
        if (originName != null) {
            dialogInput.setInputText(originName);
        }
        dialogInput.setTitle(getString(R.string.group_name_input_title));//change title
        dialogInput.setButtonName(getString(R.string.button_confirm), getString(R.string.button_cancel));//change button names
        dialogInput.setOnButtonClickListener(inputDialogButtonClickListener);//set click listener
        dialogInput.show();//show it
    }

    //listener of input dialog
    private BltcDialogInputText.OnButtonClickListener inputDialogButtonClickListener = new BltcDialogInputText.OnButtonClickListener() {

        // The keyboard is hidden before validation. A failure there, such as having no focused
        // view, is only logged.
        @Override
        public void onPositiveButtonClick(View view) {

            try {
                InputMethodManager inputMethodManager =
                        (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMethodManager.hideSoftInputFromWindow(BltcGroupAddActivity.this.getCurrentFocus()
                        .getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            } catch (Exception e) {
                Log.d(TAG, e.toString());
            }
            String newName = dialogInput.getInputText();

            // Checks for an empty, duplicate, or illegal name in that order. On any of them a
            // warning is queued and the dialog stays open for another try.
            if (newName == null || newName.isEmpty()) {
                showWarningDialog(getString(R.string.group_name_empty_title), getString(R.string.group_name_empty_message), getString(R.string.button_i_know));
            } else if (bltcGroups.isNameExist(newName)) {
                showWarningDialog(getString(R.string.group_name_duplicate_title), getString(R.string.group_name_dulplicate_message), getString(R.string.button_i_know));
            } else if (!bltcGroups.isNameLegal(newName)) {
                showWarningDialog(getString(R.string.group_name_illegal_title), getString(R.string.group_name_illegal_message), getString(R.string.button_i_know));
            } else {

                // An accepted name is stored on groupEditing and shown in the label; it is checked
                // again in setNewGroup on confirm.
                empty.setBackgroundResource(0);
                groupEditing.name = newName;
                BltcGroupAddActivity.this.updateLabel(groupEditing.name);
                dialogInput.dismiss();
            }
        }

        @Override
        public void onNegativeButtonClick(View view) {
            dialogInput.dismiss();
            // In new-group mode, a group can't be created without a name, so cancelling the name
            // dialog also cancels the activity.
            if (isGroupAddNewMember == false) {
                BltcGroupAddActivity.this.setResult(Activity.RESULT_CANCELED);
                onBackPressed();
            }
        }
    };

    private void updateLabel(String text) {
        textGroupName.setText(text);
    }


    private final BltcTwoButtonBar.OnTwoButtonClickListener onTwoButtonClickListener = new BltcTwoButtonBar.OnTwoButtonClickListener() {

        // Chooses between adding members to an existing group and creating a new one, depending on
        // the mode set in onCreate.
        final Runnable goRunable = new Runnable() {
            @Override
            public void run() {
                if (isGroupAddNewMember) {
                    addNewMember();
                } else {
                    setNewGroup();
                }
            }
        };
        // Shared by the cancel button and the "don't continue" choice of the offline warning.
        final Runnable noGoRunable = new Runnable() {
            @Override
            public void run() {

                setResult(RESULT_CANCELED);
                onBackPressed();
            }
        };

        @Override
        public void clickLeft() {
            // Confirm goes through the offline check first, so the user can stop before commands
            // are sent to unreachable lights.
            checkOffLineTargetLight(goRunable, noGoRunable);
        }

        @Override
        public void clickRight() {
            noGoRunable.run();
        }

    };

    /**
     * With an offline light in the list, BltcUtil shows a warning naming it and is given both
     * runnables to act on the user's choice. Otherwise the add proceeds at once.
     */
    private void checkOffLineTargetLight(Runnable goRunabel, Runnable noGoRunable) {
        BltcLight light = getOffLineTargetLight();
        if (light != null) {
            BltcUtil.showOffLineWarning(this, light.name, goRunabel, noGoRunable);
        } else {
            goRunabel.run();
        }
    }

    //get offline light from grid list
    private BltcLight getOffLineTargetLight() {
        // Rows are matched to lights by name, not by index, and the first offline one found is
        // returned. The list was built only from lights that were not offline, so this finds
        // status changes since then.
        for (int i = 0; i < mAdapter.getCount(); i++) {
            String name = mAdapter.getItemName(i);
            BltcLight light = BltcLights.getInstance().get(name);
            if (light.status == ConnectionStatus.OFFLINE) {
                return light;
            }
        }
        return null;
    }

    private void finishActivity() {

        // Re-posts itself every 100 ms while a warning dialog is showing, so queued warnings about
        // full or failed lights are seen before the activity closes with RESULT_OK.
        Runnable runComplete = new Runnable() {
            @Override
            public void run() {
                if (warningQueueDialog.isShowing()) { // wait until the warning messages are dismissed
                    mHandler.postDelayed(this, 100);
                    return;
                }

                setResult(RESULT_OK);
                finish();
            }
        };

        mHandler.post(runComplete);
    }

    public final DialogInterface.OnKeyListener onKeyListener = new DialogInterface.OnKeyListener() {
        @Override
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            // Back in the name dialog finishes with RESULT_OK even though no group has been
            // created. Returning false lets the dialog handle the key as well.
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                setResult(RESULT_OK);
                finish();
            }
            return false;
        }
    };

    private final BltcIconListAdapter.OnItemClickListener onItemClickListener = new BltcIconListAdapter.OnItemClickListener() {

        @Override
        public void onItemClick(int pos, View v) {
            // a light can belong to at most 8 groups
            if (targetLights.get(pos).groupTable.size() >= 8) {
                // The selection is forced off and a warning naming the light is queued, so a light
                // with a full group table never reaches AddGroupHelper.
                mAdapter.setSelected(pos, false);

                String content = targetLights.get(pos).name + "\n" +
                        getString(R.string.device_group_table_full);
                BltcGroupAddActivity.this.showWarningDialog(BltcUtil.getStringResource(R.string.warnning_title),
                        content, BltcUtil.getStringResource(R.string.button_i_know));

            }
        }
    };

}
