/*
 * Feeds the group list to the shared icon list adapter as three parallel arrays: names, one group
 * icon per group, and an on flag per group. The arrays are built from BltcGroups when the adapter
 * is made and again on each notifyDataSetChanged, which hands them to the base class before it
 * redraws. Building the flags also writes each group's on field.
 */
package tw.com.alvovik.light.model;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;

import tw.com.alvovik.light.R;

public class BltcGroupsIconListAdapter extends BltcIconListAdapter {

    /**
     * Field initializers run before the constructor body, so setData there receives arrays that
     * are already filled.
     */
    private Integer[] mIcons = getGroupIcons();
    private String[] mNames = getGroupNames();
    private Boolean[] mChecked = getGroupCheckeds();

    private boolean isAllOn;
    public BltcGroupsIconListAdapter(Context context) {
        super(context);
        setData(mIcons,mNames,mChecked);
        setShowSelectedIcon(false);
        setSelectedMode(SelectMode.NO_SELECT);
        setItemType(ItemType.MAIN_ITEM);
    }

    /**
     * The three builders skip the same null entries, so the arrays keep equal length and matching
     * order.
     */
    private String[] getGroupNames(){
        BltcGroups group = BltcGroups.getInstance();
        ArrayList<String> groupNames = new ArrayList<>();
        for (int i = 0; i < group.size(); i++) {
            BltcGroup bltcGroup = group.get(i);
            if (bltcGroup != null) {
                groupNames.add(bltcGroup.name);
            }
        }
        String[] names = groupNames.toArray(new String[groupNames.size()]);
        return names;
    }

    private Integer[] getGroupIcons(){
        BltcGroups group = BltcGroups.getInstance();
        ArrayList<Integer> groupIcons = new ArrayList<>();

        for (int i = 0; i < group.size(); i++) {
            BltcGroup bltcGroup = group.get(i);
            if (bltcGroup != null) {
                groupIcons.add(R.drawable.icon_group_sign);
            }
        }
        Integer[] icons = groupIcons.toArray(new Integer[groupIcons.size()]);
        return icons;
    }


    /**
     * A group is marked on unless isGroupAllOff holds, and that result is also stored in
     * bltcGroup.on; both branches of the dimmer check add the same value.
     */
    private Boolean[] getGroupCheckeds(){
        BltcGroups group = BltcGroups.getInstance();
        ArrayList<Boolean> groupcheck = new ArrayList<>();
        for (int i = 0; i < group.size(); i++) {
            BltcGroup bltcGroup = group.get(i);
            if (bltcGroup != null) {
                Log.d("hep.Groupsiconlist", "groupcheck isgroupalloff: " + BltcGroups.isGroupAllOff(bltcGroup));
                if (BltcGroups.isGroupAllOff(bltcGroup)){
                    bltcGroup.on =false;
                    if (BltcGroups.getInstance().isExistDimmerAndLowPercent(bltcGroup)) {
                        groupcheck.add(false);
                        Log.d("hep", "group false");
                    } else {
                        groupcheck.add(false);
                        Log.d("hep", "group false");
                    }
                } else {
                    bltcGroup.on = true;
                    if (BltcGroups.getInstance().isExistDimmerAndLowPercent(bltcGroup)) {
                        groupcheck.add(true);
                        Log.d("hep", "group true");
                    } else {
                        groupcheck.add(true);
                        Log.d("hep", "group true");
                    }
                }
            }
        }
        Boolean[] checks = groupcheck.toArray(new Boolean[groupcheck.size()]);
        return checks;
    }

    @Override
    public void notifyDataSetChanged() {
        // All three arrays are rebuilt before the super call so the list shows current names and
        // on states, including groups added since construction.
        mIcons = getGroupIcons();
        mNames = getGroupNames();
        mChecked = getGroupCheckeds();
        setData(mIcons,mNames,mChecked);
        super.notifyDataSetChanged();
    }

}
