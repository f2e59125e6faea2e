/*
 * Lets the user mark several groups and delete them along with their stored data. On confirm, each
 * marked group is first checked for an offline member; such a group gets a warning whose go action
 * runs removeGroup and whose noGo action leaves. With no offline members, removal runs at once.
 * removeGroup clears each marked group's database rows, app scenes, timers and member group
 * assignments, then drops it from the shared BltcGroups list and saves. Cancel, the back icon and
 * the end of removal all call onBackPressed.
 */
package tw.com.alvovik.light.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import tw.com.alvovik.light.DataBase.DatabaseController;
import tw.com.alvovik.light.MeshCommand.DelGroupRunnable;
import tw.com.alvovik.light.MeshCommand.MeshCmdQueue;
import tw.com.alvovik.light.R;
import tw.com.alvovik.light.model.BltcAppScene;
import tw.com.alvovik.light.model.BltcGroup;
import tw.com.alvovik.light.model.BltcGroups;
import tw.com.alvovik.light.model.BltcIconListAdapter;
import tw.com.alvovik.light.model.BltcLight;
import tw.com.alvovik.light.model.BltcSceneController;
import tw.com.alvovik.light.model.BltcTimers;
import tw.com.alvovik.light.util.BltcUtil;
import tw.com.alvovik.light.widget.BltcTwoButtonBar;

public class BltcGroupRemoveActivity extends Activity implements View.OnClickListener {

    private String TAG = BltcGroupRemoveActivity.class.getSimpleName();

    private ListView removelistGroups;

    private ListView gridGroups;

    private ImageView imageBack;

    private BltcTwoButtonBar twoButtonBar;

    private BltcGroupRemoveListAdapter mAdapter;

    private BltcGroups bltcGroups;

    /**
     * Per-row flags built by getGroupCheckeds in the adapter constructor and passed to setData.
     */
    private Boolean[] mChecked;

    private BltcTwoButtonBar.OnTwoButtonClickListener onTwoButtonClickListener = new BltcTwoButtonBar
            .OnTwoButtonClickListener() {
        // go and noGo are shared by every warning dialog, so each warning confirms or abandons the
        // removal of all marked groups, not only its own group.
        final Runnable go = new Runnable() {
            @Override
            public void run() {
                removeGroup();
            }
        };

        final Runnable noGo = new Runnable() {
            @Override
            public void run() {
                onBackPressed();
            }
        };

        @Override
        public void clickLeft() {
            boolean isMemberOffLine = false;
            // Adapter row i is read as group i. Each marked group with an offline member shows its
            // own warning, so two such groups show two warnings.
            for(int i = 0; i < mAdapter.getCount(); i++){
                if(mAdapter.isSelected(i)){
                    BltcGroup group = bltcGroups.get(i);
                    BltcLight offLight = BltcGroups.getOffLineMember(group);
                    if(offLight != null){
                        isMemberOffLine = true;
                        BltcUtil.showGroupMemberOffLineWarning(
                                BltcGroupRemoveActivity.this,
                                group.name,
                                offLight.name,
                                go, noGo);
                    }
                }
            }
            if(!isMemberOffLine){
                go.run();
            }
        }

        @Override
        public void clickRight() {
            noGo.run();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bltc_group_remove);

        bltcGroups = BltcGroups.getInstance();

        mAdapter = new BltcGroupRemoveListAdapter(this);
        gridGroups = (ListView) findViewById(R.id.grid_list_group);

        gridGroups.setAdapter(mAdapter);

        imageBack = (ImageView) findViewById(R.id.image_back);
        imageBack.setOnClickListener(this);

        twoButtonBar = (BltcTwoButtonBar) findViewById(R.id.two_button_bar_group_remove);
        twoButtonBar.setLeftButtonName(getString(R.string.button_confirm));
        twoButtonBar.setRightButtonName(getString(R.string.button_cancel));
        twoButtonBar.setOnTwoButtonClickListener(onTwoButtonClickListener);
    }


    /**
     * Collects the names of the non-null groups in list order.
     */
    private String[] getNames(){
        ArrayList<String> names = new ArrayList<String>();
        for (int i = 0; i < bltcGroups.size(); i++) {
            BltcGroup group = bltcGroups.get(i);
            if (group != null) {
                names.add(group.name);
            }
        }
        return names.toArray(new String[names.size()]);
    }

    private void removeGroup(){
        int groupSize = bltcGroups.size();
        // Walks from the last index down, so removing an entry never shifts the indices still to
        // be checked. With groups 0 to 3 and rows 1 and 3 marked, 3 goes first and then 1, both at
        // their original places. Walking forward would move old 3 to index 2 after removing 1.
        while (groupSize > 0){
            groupSize --;
            if(mAdapter.isSelected(groupSize)){
                BltcGroup group = bltcGroups.get(groupSize);
                if(group != null){
                    DatabaseController.getInstance().removeGroup(group);
                    removeGroupAppSceneAndScene(group);
                    removeTimerTargetToGroup(group);
                    removeGroupMember(group);
                }
                // The entry is removed and the groups saved even when the stored group was null.
                bltcGroups.remove(groupSize);
                bltcGroups.save();
            }
        }
        // Runs once, after every marked group has been handled.
        onBackPressed();
    }

    private void removeGroupAppSceneAndScene(BltcGroup group) {
        // Iterating a copy keeps this loop apart from any change that removeAppSceneAndScene makes
        // to group.appScenes.
        List<BltcAppScene> appScenes = new ArrayList<>();
        for(BltcAppScene appScene : group.appScenes){
            appScenes.add(appScene);
        }
        for(BltcAppScene appScene : appScenes){
            BltcSceneController.removeAppSceneAndScene(group.meshAddress , appScene);
        }
    }

    private void removeTimerTargetToGroup(BltcGroup group) {
        BltcTimers bltcTimers = BltcTimers.getInstance();
        // After a removal the next timer shifts into slot i, so the index steps back. The database
        // rows go with the timer's own data, as the background group cleanup finds it removed.
        for(int i = 0 ; i < bltcTimers.size() ; i++){
            BltcTimers.BltcTimer timer = bltcTimers.getTimer(i);
            if(timer.targetMeshAddr == group.meshAddress){
                DatabaseController.getInstance().removeTimerAndScheduleSet(timer);
                bltcTimers.removeTimerAndScheduleSet(timer.name, group.meshAddress);
                i--;
            }
        }
    }

    private void removeGroupMember(BltcGroup group) {
        // Queues one DelGroupRunnable per member, built from the member's address and the group
        // address. An empty group queues nothing.
        for(int i = 0 ; i < group.getMemberSize() ; i++){
            MeshCmdQueue.getInstance().Offer(
                    new DelGroupRunnable(
                            group.getMemberAddr(i) , group.meshAddress));
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.image_back:
                onBackPressed();
                break;
        }
    }

    private class BltcGroupRemoveListAdapter extends BltcIconListAdapter {
        /**
         * Builds main-item rows with a minus mark and multi-select. Only non-null groups get a
         * name and icon, but both arrays are sized by the full group count.
         */
        public BltcGroupRemoveListAdapter(Context context) {
            super(context);
            this.setItemType(ItemType.MAIN_ITEM);
            this.setSelectedIcon(R.drawable.icon_mark_minus);
            this.setSelectedMode(BltcIconListAdapter.SelectMode.MULTI_SELECT);
            ArrayList<Integer> icons = new ArrayList<Integer>();
            String names[];

            BltcGroups bltcGroups = BltcGroups.getInstance();
            // Computed before the names, and as a side effect it writes each group's on flag.
            mChecked = getGroupCheckeds();

            ArrayList<String> arrayListNames = new ArrayList<String>();
            for (int i = 0; i < bltcGroups.size(); i++) {
                BltcGroup group = bltcGroups.get(i);
                if (group != null) {
                    arrayListNames.add(group.name);
                    icons.add(R.drawable.icon_group_sign);

                }
            }

            // If any group was null, the arrays are longer than the lists, and the slots past the
            // last element hold null.
            names = arrayListNames.toArray(new String[bltcGroups.size()]);
            super.setData(icons.toArray(new Integer[bltcGroups.size()]), names, mChecked);
        }

        /**
         * For each non-null group, sets group.on to whether any member is on and adds that same
         * value as the row flag. Both dimmer branches add the same value, so the dimmer check does
         * not change the result.
         */
        private Boolean[] getGroupCheckeds() {
            BltcGroups bltcGroups = BltcGroups.getInstance();
            ArrayList<Boolean> checkeds = new ArrayList<Boolean>();

            for (int i = 0; i < bltcGroups.size(); i++) {
                BltcGroup group = bltcGroups.get(i);
                if (group != null) {
                    if (BltcGroups.isGroupAllOff(group)) {
                        group.on = false;
                        if (BltcGroups.getInstance().isExistDimmerAndLowPercent(group)) {
                            checkeds.add(false);
                        } else {
                            checkeds.add(false);
                        }
                    } else {
                        group.on = true;
                        if (BltcGroups.getInstance().isExistDimmerAndLowPercent(group)) {
                            checkeds.add(true);
                        } else {
                            checkeds.add(true);
                        }
                    }
                }
            }
            return checkeds.toArray(new Boolean[checkeds.size()]);
        }
    }

}
