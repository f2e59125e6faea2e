/*
 * Builds a single-select icon list of control targets for the base icon list adapter and tracks
 * which entry the user picked. The target type chosen at construction decides the rows: lamps, the
 * 16 groups, or a single "select all" entry. The constructor fills three parallel arrays of icons,
 * names and mesh addresses once, from the light or group singletons, so later changes to those
 * collections do not appear in the list. Clicks record the name and position. setSelect marks a
 * row in the base adapter for a mesh address.
 */
package tw.com.alvovik.light.model;

import android.content.Context;
import android.view.View;

import java.util.ArrayList;

import tw.com.alvovik.light.R;
import tw.com.alvovik.light.util.BltcDebug;
import tw.com.alvovik.light.util.BltcUtil;

public class SelectedTargetAdapter extends BltcIconListAdapter {

    public static final int SELECT_GROUP = 0;
    public static final int SELECT_LAMP = 1;
    /**
     * Sentinel position until an item is clicked; being negative, getAddress maps it to address 0.
     */
    public static final int NO_TARGET_POSITION = -133;
    public static final String NO_TARGET_SELECTED = "no target isChecked";
    private int mTargetType;
    private String[] mNames;
    private Integer[] mAddresses;
    private Integer[] mIcons;

    private String mSelectName = NO_TARGET_SELECTED;
    private int mSelectPosition = NO_TARGET_POSITION;

    private BltcIconListAdapter.OnItemClickListener onItemClickListener = new OnItemClickListener() {
        @Override
        public void onItemClick(int position, View view) {
            clickItem(position);
        }
    };

    public SelectedTargetAdapter(Context context, int targetType) {
        super(context);
        this.mTargetType = targetType;
        // Must run before setData below, because the icon and name arrays are still null until it
        // fills them.
        collectTarget();
        setItemType(ItemType.MAIN_ITEM_NO_CHECKBOX);
        setSelectedMode(SelectMode.SINGLE_SELECT);
        setSelectedIcon(R.drawable.icon_mark_plus);
        setShowSelectedIcon(true);
        setData(mIcons, mNames);
        setOnItemClickListeners(onItemClickListener);
    }

    private void collectTarget() {
        ArrayList<Integer> icons = new ArrayList<>();
        ArrayList<String> names = new ArrayList<>();
        ArrayList<Integer> addresses = new ArrayList<>();

        // Only single-color and dual-color lamps are listed and other light types are skipped, so
        // row indexes need not match indexes in BltcLights.
        if (mTargetType == SELECT_LAMP) {
            BltcLights lights = BltcLights.getInstance();
            for (int i = 0; i < lights.size(); i++) {
                BltcLight light = lights.get(i);
                if (light.type == BltcLight.LightType.SC || light.type == BltcLight.LightType.Single_Color) {
                    icons.add(R.drawable.icon_single_lamp);
                    names.add(light.name);
                    addresses.add(light.meshAddress);
                } else if (light.type == BltcLight.LightType.CCT || light.type == BltcLight.LightType.Dual_Color) {
                    icons.add(R.drawable.icon_dual_lamp);
                    names.add(light.name);
                    addresses.add(light.meshAddress);
                }
            }
        } else if (mTargetType == SELECT_GROUP) {
            BltcGroups groups = BltcGroups.getInstance();
            // group addresses are 0x8000 + group index (1..16)
            for (int i = 1; i <= 16; i++) {
                icons.add(R.drawable.icon_group_sign);
                // For example, i = 1 gives 0x8001 and i = 16 gives 0x8010. Every group slot gets a
                // row even if no group exists at that address.
                int address = (i + 0x8000);
                addresses.add(address);
                BltcGroup group = groups.getByMeshAddress(address);
                if (group != null)
                    names.add(group.name);
                else
                    names.add(groups.getGroupDefaultName(i));
            }
        } else {
            // Any targetType other than the two constants yields a single entry with the
            // all-lights address 0xFFFF.
            icons.add(R.drawable.icon_home);
            names.add(BltcUtil.getStringResource(R.string.light_switch_select_all));
            addresses.add(0XFFFF);
        }

        // The three arrays stay parallel: index i in each describes the same row, which clickItem
        // and getAddress rely on.
        mIcons = icons.toArray(new Integer[icons.size()]);
        mNames = names.toArray(new String[names.size()]);
        mAddresses = addresses.toArray(new Integer[addresses.size()]);
    }

    private void clickItem(int position) {
        mSelectName = mNames[position];
        mSelectPosition = position;
        notifyDataSetChanged();
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    /**
     * Marks the row through the base adapter only. It does not change mSelectName or
     * mSelectPosition, and an address with no matching row changes nothing.
     */
    public void setSelect(int meshAddress) {
        BltcDebug.DbgLog("HEPLog", "meshAddress: " + meshAddress);
        for (int i = 0; i < mAddresses.length; i++) {
            // The Integer element is unboxed against the int, so this compares values rather than
            // references.
            if (mAddresses[i] == meshAddress) {
                setSelected(i, true);
                break;
            }
        }
    }

    public String getSelectedName() {
        return mSelectName;
    }

    public int getSelectedPosition() {
        return mSelectPosition;
    }

    public int getSelectedAddress() {
        // Returns 0 until a row has been clicked, because the sentinel position is out of range.
        return getAddress(mSelectPosition);
    }

    public int getAddress(int position) {
        // Guards both ends: a negative position or one at or past the array length yields 0
        // instead of throwing.
        if (position < mAddresses.length && position >= 0)
            return mAddresses[position];
        else
            return 0;
    }
}
