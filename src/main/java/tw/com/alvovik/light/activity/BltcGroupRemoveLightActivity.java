/*
 * Lets the user pick lights in one group and remove them from it. onCreate parses the group's mesh
 * address from a string extra, looks the group up and copies its members into targetLights, which
 * the inner adapter shows as a multi-select icon list. Confirm first warns if any listed light is
 * offline, then asks about each selected light separately. Each confirmed removal updates the
 * database, removes the group's scenes and schedule sets from the light, updates the group and
 * sends a mesh command. When the last member is gone, the group's scenes and timers are cleared
 * and the activity finishes with RESULT_OK.
 */
package tw.com.alvovik.light.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.telink.bluetooth.light.ConnectionStatus;

import java.util.ArrayList;

import tw.com.alvovik.light.DataBase.DatabaseController;
import tw.com.alvovik.light.MeshCommand.BltcMeshCommand;
import tw.com.alvovik.light.R;
import tw.com.alvovik.light.model.BltcAppScene;
import tw.com.alvovik.light.model.BltcGroup;
import tw.com.alvovik.light.model.BltcGroups;
import tw.com.alvovik.light.model.BltcIconListAdapter;
import tw.com.alvovik.light.model.BltcLight;
import tw.com.alvovik.light.model.BltcLights;
import tw.com.alvovik.light.model.BltcScene;
import tw.com.alvovik.light.model.BltcSceneController;
import tw.com.alvovik.light.model.BltcScheduleSet;
import tw.com.alvovik.light.model.BltcScheduleSetController;
import tw.com.alvovik.light.model.BltcTimers;
import tw.com.alvovik.light.util.BltcUtil;
import tw.com.alvovik.light.widget.BltcBusyDialog;
import tw.com.alvovik.light.widget.BltcDialogConfirm;
import tw.com.alvovik.light.widget.BltcDialogInputText;
import tw.com.alvovik.light.widget.BltcTwoButtonBar;

public class BltcGroupRemoveLightActivity extends Activity implements View.OnClickListener {

    private ImageView imageBack;
    private TextView textGroupName;
    private ListView gridLights;

    private BltcTwoButtonBar twoButtonBar;
    private BltcDialogInputText dialogInput;

    /**
     * Built from targetLights, so list position i always stands for targetLights.get(i).
     */
    private BltcRemoveLightGridListAdapter mAdapter;

    private int meshAddress;
    private BltcGroup group;
    /**
     * Parsed from the "GROUP_REMOVE_STRING" extra, which holds the address as decimal text.
     */
    private int removeMemberGroupAddress;
    private BltcGroups bltcGroups;
    private BltcBusyDialog busyDialog;

    /**
     * Rebuilt from the group each time the adapter's setData runs, so after a removal it holds
     * only the remaining members.
     */
    private ArrayList<BltcLight> targetLights;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bltc_group_remove_light);

        // Back Button.
        imageBack = findViewById(R.id.image_back);
        imageBack.setOnClickListener(this);

        // Group Name.
        textGroupName = findViewById(R.id.text_name);

        twoButtonBar = findViewById(R.id.two_button_bar_group_add);
        twoButtonBar.setLeftButtonName(getString(R.string.button_confirm));
        twoButtonBar.setRightButtonName(getString(R.string.button_cancel));
        twoButtonBar.setOnTwoButtonClickListener(onTwoButtonClickListener);

        dialogInput = new BltcDialogInputText(this);

        bltcGroups = BltcGroups.getInstance();
        // A non-numeric or missing extra makes parseInt throw NumberFormatException. The group
        // found here must exist, because its name is read just below.
        removeMemberGroupAddress = Integer.parseInt(getIntent().getStringExtra("GROUP_REMOVE_STRING"));
        group = BltcGroups.getInstance().getByMeshAddress(removeMemberGroupAddress);

        textGroupName.setText(group.name);

        // Show all Lights in the group.
        bltcLightsToTargetLights();

        gridLights = findViewById(R.id.grid_list_light);
        // The constructor calls setData, which rebuilds targetLights again, so group must already
        // be set here.
        mAdapter = new BltcRemoveLightGridListAdapter(this);
        gridLights.setAdapter(mAdapter);

        busyDialog = new BltcBusyDialog(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.image_back:
                onBackPressed();
                break;
        }
    }

    // When click button on the bottom(two buttons).
    private BltcTwoButtonBar.OnTwoButtonClickListener onTwoButtonClickListener = new BltcTwoButtonBar.OnTwoButtonClickListener() {

        @Override
        public void clickLeft() {
            // Confirm path: if an offline light is found, the warning dialog either continues with
            // removal or leaves the screen.
            final Runnable goRunable = new Runnable() {
                @Override
                public void run() {
                    removeMember();
                }
            };
            final Runnable noGoRunable = new Runnable() {
                @Override
                public void run() {
                    onBackPressed();
                }
            };
            checkOffLineTargetLight(goRunable, noGoRunable);
        }

        @Override
        public void clickRight() {
            // Cancel just leaves the screen, with no dialog and no change.
            final Runnable goRunable = new Runnable() {
                @Override
                public void run() {
                    onBackPressed();
                }
            };
            goRunable.run();
        }
    };

    /**
     * Copies the group's current members by index, so the list follows any earlier
     * removeMemberAddr calls.
     */
    private void bltcLightsToTargetLights() {
        targetLights = new ArrayList<>();
        for (int i = 0; i < group.getMemberSize(); i++) {
            targetLights.add(group.getMemberLight(i));
        }
    }

    // Check if target light offline or not.
    private void checkOffLineTargetLight(final Runnable goRunnable, final Runnable noGoRunnable) {
        // Checks every listed light, not only the selected ones.
        BltcLight offlineDevice = getOffLineTargetLight();
        if (offlineDevice != null) {
            BltcUtil.showOffLineWarning(this, offlineDevice.name, goRunnable, noGoRunnable);
        } else {
            goRunnable.run();
        }
    }

    // Get light if offline.
    private BltcLight getOffLineTargetLight() {
        BltcLight light;

        // Looks lights up by their displayed name rather than by mesh address, and returns the
        // first offline one in list order.
        for (int i = 0; i < mAdapter.getCount(); i++) {
            String deviceName = mAdapter.getItemName(i);

            light = BltcLights.getInstance().get(deviceName);
            if (light.status == ConnectionStatus.OFFLINE) {
                return light;
            }
        }
        return null;
    }


    // Remove member from group.
    private void removeMember() {
        // Selected addresses are read once. memberLightRemove then runs for each of them in one
        // pass, so one dialog is requested per light.
        ArrayList<Integer> removeList = mAdapter.getSelectedDeviceAddrList();
        BltcLight light;

        for (int i = 0; i < removeList.size(); i++) {
            light = BltcLights.getInstance().getByMeshAddress(removeList.get(i));
            memberLightRemove(light);
        }
    }

    private void memberLightRemove(final BltcLight light) {
        // Runs only after the user confirms. Steps run in this order: database, scenes, schedule
        // sets, group membership, mesh command, empty-group cleanup, list refresh.
        Runnable removeRunnable = new Runnable() {
            @Override
            public void run() {
                // The scene cleanup below reads group.appScenes and group.meshAddress, which are
                // still intact at this point.
                DatabaseController.getInstance().removeMember(group.meshAddress, light.meshAddress);

                // For each app scene, the scene ID is derived from the group address and the
                // scene's ID. The light's matching scene entry is then dropped.
                for (BltcAppScene appScene : group.appScenes) {
                    int sceneId = BltcSceneController.getSceneId(group.meshAddress, appScene.id);
                    BltcScene backendscene = BltcSceneController.getScene(light.meshAddress, sceneId);
                    light.scenes.remove(backendscene);
                }

                BltcTimers timers = BltcTimers.getInstance();
                // Only timers aimed at this group's address have per-member schedule sets on the
                // light. Those sets are matched by the converted name and by the same
                // alarmIdStart.
                for (int i = 0; i < timers.size(); i++) {
                    BltcTimers.BltcTimer timer = timers.getTimer(i);
                    if (timer.targetMeshAddr == group.meshAddress) {
                        String scheduleSetName = BltcScheduleSetController.getInstance()
                                .converToGroupMemberScheduleName(timer.name);
                        // Matches are collected first and removed afterwards, because removing
                        // from light.scheduleSets inside its for-each could throw
                        // ConcurrentModificationException.
                        ArrayList<BltcScheduleSet> scheduleSetList = new ArrayList<>();

                        // Find scheduleSet in target light whose name matches the member schedule name of the timer.
                        for (BltcScheduleSet scheduleSet : light.scheduleSets) {
                            if (scheduleSet.name.equals(scheduleSetName) &&
                                    scheduleSet.alarmIdStart == timer.alarmIdStart) {
                                scheduleSetList.add(scheduleSet);
                            }
                        }

                        // Remove the scheduleSet that we found from previous.
                        for (BltcScheduleSet scheduleSet : scheduleSetList) {
                            light.scheduleSets.remove(scheduleSet);
                        }
                    }
                }

                // The membership is changed only after the cleanup above. delGroup then tells the
                // light itself over the mesh to leave the group.
                group.removeMemberAddr(light.meshAddress);
                BltcMeshCommand.getInstance().delGroup(light.meshAddress, group.meshAddress);


                // If the group has no member -> delete all scene and timer.
                if (group.getMemberSize() <= 0) {
                    group.removeAllScene();
                    group.removeAllTimerAndScheduleSet();

                    Log.d("HEPLog", "Result");
                    // The caller gets back the intent that started this screen, including its
                    // group extra.
                    setResult(Activity.RESULT_OK, getIntent());

                    finish();
                }
                // This still runs after finish(). It rebuilds targetLights from the group so the
                // removed light disappears from the list.
                mAdapter.notifyListDataChanged();
            }
        };

        // An offline light gets the offline warning and a confirmed light goes straight to
        // removal; otherwise a confirm dialog is shown. Neither path does anything on decline.
        if (light.status == ConnectionStatus.OFFLINE) {
            BltcUtil.showOffLineWarning(this, light.name, removeRunnable, null);
        } else {
            showRemoveMemberWarning(light, removeRunnable, null);
        }
    }

    // Show the warning dialog whether you remove light from the group.
    private void showRemoveMemberWarning(final BltcLight target, final Runnable go, final Runnable noGo) {
        BltcDialogConfirm dialogConfirm = new BltcDialogConfirm(this);
        dialogConfirm.setTitle(getString(R.string.group_remove_member_title));
        // The message resource is filled with the light name first, then the group name.
        dialogConfirm.setMessage(String.format(getString(R.string.group_remove_member_message), target.name, group.name));
        dialogConfirm.setButtonName(getString(R.string.button_confirm), getString(R.string.button_cancel));
        dialogConfirm.setOnButtonClickListener(new BltcDialogConfirm.OnButtonClickListener() {
            @Override
            public void onPositiveButtonClick(View view) {
                if (go != null) {
                    go.run();
                }
            }

            @Override
            public void onNegativeButtonClick(View view) {
                if (noGo != null) {
                    noGo.run();
                }
            }
        });
        dialogConfirm.show();
    }


    /**
     * Icon list over targetLights. Positions map by index to lights, so selection can be turned
     * into mesh addresses.
     */
    private class BltcRemoveLightGridListAdapter extends BltcIconListAdapter {

        public BltcRemoveLightGridListAdapter(Context context) {
            super(context);
            setData();
        }

        /**
         * Rebuilds targetLights from the group, then passes the names and type icons to the base
         * adapter in the same order.
         */
        public void setData() {
            //creat a realtime new Light list
            bltcLightsToTargetLights();

            setItemType(ItemType.MAIN_ITEM_NO_CHECKBOX);
            setSelectedMode(SelectMode.MULTI_SELECT);
            setSelectedIcon(R.drawable.icon_mark_minus);


            ArrayList<Integer> iconResIDList = new ArrayList<>();
            ArrayList<String> nameList = new ArrayList<>();
            BltcLight light;
            for (int i = 0; i < targetLights.size(); i++) {
                light = targetLights.get(i);
                nameList.add(light.name);

                // Single_Color and SC use the single lamp icon, Dual_Color and CCT use the dual
                // lamp icon, and Switch uses the switch logo.
                if (light.type == BltcLight.LightType.Single_Color) {
                    iconResIDList.add(R.drawable.icon_single_lamp);

                } else if (light.type == BltcLight.LightType.Dual_Color) {
                    iconResIDList.add(R.drawable.icon_dual_lamp);

                } else if (light.type == BltcLight.LightType.CCT) {
                    iconResIDList.add(R.drawable.icon_dual_lamp);

                } else if (light.type == BltcLight.LightType.SC) {
                    iconResIDList.add(R.drawable.icon_single_lamp);

                } else if (light.type == BltcLight.LightType.Switch) {
                    iconResIDList.add(R.drawable.switch_logo);
                }
            }

            String[] names = nameList.toArray(new String[0]);
            super.setData(iconResIDList.toArray(new Integer[0]), names);
        }

        /**
         * Walks targetLights by index and keeps the mesh address of each selected position.
         */
        public ArrayList<Integer> getSelectedDeviceAddrList() {
            ArrayList<Integer> selectedAddrList = new ArrayList<>();

            for (int i = 0; i < targetLights.size(); i++) {
                if (this.isSelected(i)) {
                    selectedAddrList.add(targetLights.get(i).meshAddress);
                }
            }

            return selectedAddrList;
        }

        /**
         * Data is rebuilt on the calling thread. The view refresh is posted to the UI thread,
         * because removal may run from a dialog callback.
         */
        public void notifyListDataChanged() {
            setData();

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mAdapter.notifyDataSetChanged();
                }
            });
        }
    }
}
