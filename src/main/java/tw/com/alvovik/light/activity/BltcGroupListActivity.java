/*
 * Shows the shared group list with an on/off checkbox per group and sends the header buttons to
 * the add, remove and setting screens. The adapter rows are read as positions in
 * BltcGroups.getInstance(), so row i is group i. Tapping a checkbox flips the group's on flag and
 * sends a mesh on/off to the group address, unless every member is offline. A long press opens the
 * setting screen for that group. While the activity is resumed, a Handler redraws the list every
 * 2000 ms; onPause ends that cycle and onDestroy saves the groups.
 */
package tw.com.alvovik.light.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.telink.bluetooth.light.ConnectionStatus;

import tw.com.alvovik.light.MeshCommand.BltcMeshCommand;
import tw.com.alvovik.light.R;
import tw.com.alvovik.light.model.BltcGroup;
import tw.com.alvovik.light.model.BltcGroups;
import tw.com.alvovik.light.model.BltcGroupsIconListAdapter;
import tw.com.alvovik.light.model.BltcIconListAdapter;
import tw.com.alvovik.light.widget.BltcDialogMessage;

public class BltcGroupListActivity extends Activity implements View.OnClickListener {
    private String TAG = BltcGroupListActivity.class.getSimpleName();

    private LinearLayout layoutAddGroupHint;

    private BltcGroupsIconListAdapter mAdapter;

    private ListView gridGroup;

    private ImageView imageBack;

    private ImageView imageGroupAdd;

    private ImageView imageGroupRemove;

    private int selectedGroupPosition = -1;

    private BltcGroups bltcGroups;

    private Handler mHandler = new Handler();

    /**
     * Gate for the refresh loop: refreshListRunnable reposts itself only while this is true.
     * startRefreshList sets it, and onPause and stopRefreshList clear it.
     */
    private boolean isRefreshList = true;

    private BltcIconListAdapter.OnItemClickListener onItemClickListener = new BltcIconListAdapter
            .OnItemClickListener() {
        @Override
        public void onItemClick(int position, View view) {
            // Only the checkbox icon is handled; clicks on other views of the row fall through and
            // do nothing.
            switch (view.getId()){
                case R.id.checkbox_icon:
                    BltcGroup group = BltcGroups.getInstance().get(position);
                    // When every member is offline no command is sent. The flag is forced off and
                    // the list redrawn, so the checkbox drops back to unchecked.
                    if(getAllOffLine(group)){
                        group.on = false;
                        mAdapter.notifyDataSetChanged();
                    }else{
                        // Otherwise the flag toggles and the new value goes to the group's mesh
                        // address. No redraw happens here; the periodic refresh redraws within
                        // 2000 ms while the screen is resumed.
                        if(group.on){
                            group.on = false;
                        }else{
                            group.on = true;
                        }
                        BltcMeshCommand.getInstance().setOn(group.meshAddress, group.on);
                    }
                    break;
            }
        }
    };

    /**
     * Returns true only for a group that has members and whose members are all OFFLINE. Only the
     * first member can set the result true, any online member sets it false, and a later offline
     * member never sets it back. Members offline, online, offline give true, false, false, so the
     * result is false. An empty group gives false, so its checkbox still toggles and sends a
     * command.
     */
    private boolean getAllOffLine(BltcGroup group) {
        boolean allOffline = false;
        for(int i=0; i<group.getMemberSize(); i++){
            if(group.getMemberLight(i).status.
                    equals(ConnectionStatus.OFFLINE)){
                if(i == 0){
                    allOffline = true;
                }
            }else{
                allOffline = false;
            }
        }
        return allOffline;
    }

    private BltcIconListAdapter.OnItemLongClickListener onItemLongClickListener
            = new BltcIconListAdapter.OnItemLongClickListener() {
        @Override
        public void onItemLongClick(int position) {
            BltcGroup group = BltcGroups.getInstance().get(position);
            startGroupSettingActivity(group);
        }
    };

    /**
     * Long press passes the group's mesh address as the GROUP_ADDRESS extra; the setting screen
     * looks the group up from that address.
     */
    private void startGroupSettingActivity(BltcGroup group) {
        Intent intent = new Intent(this, BltcGroupSettingActivity.class);
        intent.putExtra(BltcGroupSettingActivity.GROUP_ADDRESS, group.meshAddress);
        startActivity(intent);
    }

    /**
     * Redraws the whole list, then reposts itself 2000 ms later while isRefreshList holds. After
     * onPause, a run that is already posted still redraws once but posts no follow-up.
     */
    private Runnable refreshListRunnable = new Runnable() {
        @Override
        public void run() {
            mAdapter.notifyDataSetChanged();
            if(isRefreshList)
                mHandler.postDelayed(refreshListRunnable, 2000);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bltc_group_list);
        bltcGroups = BltcGroups.getInstance();

        imageBack = (ImageView) findViewById(R.id.image_back);
        imageBack.setOnClickListener(this);

        imageGroupAdd = (ImageView) findViewById(R.id.image_group_add);
        imageGroupAdd.setOnClickListener(this);

        imageGroupRemove = (ImageView) findViewById(R.id.image_group_remove);
        imageGroupRemove.setOnClickListener(this);

        mAdapter = new BltcGroupsIconListAdapter(this);
        mAdapter.setOnItemClickListeners(onItemClickListener);
        mAdapter.setOnItemLongClickListener(onItemLongClickListener);

        gridGroup = (ListView) findViewById(R.id.list_group);
        gridGroup.setAdapter(mAdapter);

        layoutAddGroupHint = (LinearLayout) findViewById(R.id.layout_add_group_hint);
        layoutAddGroupHint.setOnClickListener(this);

        // Also called from onResume, so groups added or removed on the screens opened from here
        // show on return.
        showAddGroupHintOrList();
    }

    private void startRefreshList() {
        isRefreshList = true;
        mHandler.postDelayed(refreshListRunnable, 2000);
    }

    private void stopRefreshList(){
        isRefreshList = false;
    }

    /**
     * With no groups the list is hidden. Only the list's visibility changes here; the hint layout
     * keeps whatever visibility the layout file gives it.
     */
    public void showAddGroupHintOrList(){
        if(bltcGroups.size() > 0){
            gridGroup.setVisibility(View.VISIBLE);
            mAdapter.notifyDataSetChanged();
        }else{
            gridGroup.setVisibility(View.GONE);
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        showAddGroupHintOrList();
        // Each resume posts a new refresh cycle, which the flag cleared in onPause later stops.
        startRefreshList();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Persists the groups, including on flags toggled on this screen, when the activity is
        // destroyed.
        bltcGroups.save();
    }

    @Override
    protected void onPause() {
        super.onPause();
        isRefreshList = false;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.image_back:
                onBackPressed();
                break;
            case R.id.image_group_add:
            // The hint layout and the add icon lead to the same add screen, both subject to the
            // group cap.
            case R.id.layout_add_group_hint:
                startAddGroupActivity();
                break;
            case R.id.image_group_remove:
                startRemoveGroupActivity();
                break;
        }
    }

    /**
     * Shows a one-button dialog; the confirm listener takes no action of its own.
     */
    private void showMessageDialog(String title , String message) {
        BltcDialogMessage dialogMessage = new BltcDialogMessage(this);
        dialogMessage.setTitle(title);
        dialogMessage.setMessage(message);
        dialogMessage.setButtonName(getString(R.string.button_confirm));
        dialogMessage.setOnButtonClickListener(new BltcDialogMessage.OnButtonClickListener() {
            @Override
            public void onPositiveButtonClick(View view) {

            }
        });

        dialogMessage.show();
    }

    private void startAddGroupActivity() {
        // at most 16 groups
        if(bltcGroups.size() >= 16){
            String title = getString(R.string.group_full_title);
            String message = getString(R.string.group_full_message);
            // The limit 16 is inserted into the message format, and the add screen is not opened.
            showMessageDialog(title, String.format(message , 16));
            return;
        }
        Intent intentGroup = new Intent(this , BltcGroupAddActivity.class);
        startActivity(intentGroup);
    }

    private void startRemoveGroupActivity() {
        Intent intentGroup = new Intent(this , BltcGroupRemoveActivity.class);
        startActivity(intentGroup);
    }

    private void updateSelectedGroupPosition(int position){
        selectedGroupPosition = position;
    }

    private void startGroupSetting(BltcGroup group) {
        Intent intent = new Intent(this , BltcGroupSettingActivity.class);
        int address = group.meshAddress;
        intent.putExtra(BltcGroupSettingActivity.GROUP_ADDRESS, address);
        startActivity(intent);

    }
}
