/*
 * Feeds the lights held by BltcLights into the shared icon-list adapter as three parallel arrays
 * of icon, name and checked state, built so that Switch lights come first and all others follow,
 * each group in list order. The icon depends on the light type and on whether the light is
 * OFFLINE. notifyDataSetChanged rebuilds the arrays from the current list, marks the row of the
 * light set through setDirectConnectLightAddr as selected and recomputes the all-on flag before
 * the base class redraws.
 */
package tw.com.alvovik.light.model;

import android.content.Context;

import com.telink.bluetooth.light.ConnectionStatus;

import java.util.ArrayList;
import java.util.List;

import tw.com.alvovik.light.R;
import tw.com.alvovik.light.activity.BltcGridLightListActivity;
import tw.com.alvovik.light.util.BltcDebug;

public class BltcLightsIconListAdapter extends BltcIconListAdapter {
    private final String TAG = this.getClass().getSimpleName();

    private static final String NO_CONNECT_LIGHT_NAME = "";
    /**
     * 0 stands for no directly connected light; allocateMeshAddress in BltcLights only hands out 1
     * to 255.
     */
    public static final int NO_CONNECT_LIGHT_ADDR = 0;
    private Context mContext;

    private String mConnectLightName = NO_CONNECT_LIGHT_NAME;
    public int mConnectLightAddr = NO_CONNECT_LIGHT_ADDR;
    private boolean isAllOn;

    /**
     * Field initializers run after super(context) and before the rest of the constructor body, so
     * these arrays are filled when setData is called.
     */
    private Integer[] mIcons = getLightIcons();
    private String[] mNames = getLightNames();
    private Boolean[] mChecked = getLightCheckeds();

    /**
     * The selected icon set here marks the row of the directly connected light chosen in
     * notifyDataSetChanged.
     */
    public BltcLightsIconListAdapter(Context context) {
        super(context);
        setData(mIcons, mNames, mChecked);
        setShowSelectedIcon(false);
        setSelectedMode( SelectMode.NO_SELECT );
        setItemType( ItemType.MAIN_ITEM );
        setSelectedIcon( R.drawable.icon_signal );
        setShowSelectedIcon( true );

        mContext = context;
    }

    /**
     * Switch lights go first and all others after them, each group in list order; getLightIcons
     * and getLightCheckeds use the same split, so the three arrays line up row by row.
     */
    private String[] getLightNames() {
        BltcLights lights = BltcLights.getInstance();
        List<String> allNames = new ArrayList<>();
        List<String> temp = new ArrayList<>();
        for (int i = 0; i < lights.size(); i++) {
            if(isFirstSection(lights.get(i)))
                allNames.add(lights.get(i).name);
            else
                temp.add(lights.get(i).name);
        }

        allNames.addAll(temp);

        for(int i=0;i<allNames.size();i++)
            BltcDebug.DbgLog( "HEPLog", allNames.get(i) );

        return allNames.toArray(new String[allNames.size()]);
    }

    private Integer[] getLightIcons(){
        BltcLights lights = BltcLights.getInstance();
        List<Integer> allIcons = new ArrayList<>();
        List<Integer> temp = new ArrayList<>();
        for(int i=0; i<lights.size(); i++) {
            if(isFirstSection(lights.get(i)))
                allIcons.add(getLightIconResourceId(lights.get(i)));
            else
                temp.add(getLightIconResourceId(lights.get(i)));
        }
        allIcons.addAll(temp);
        return allIcons.toArray(new Integer[allIcons.size()]);
    }

    private Boolean[] getLightCheckeds() {
        BltcLights lights = BltcLights.getInstance();
        List<Boolean> allChecks = new ArrayList<>();
        List<Boolean> temp = new ArrayList<>();
        for(int i=0;i< lights.size();i++) {
            if(isFirstSection(lights.get(i)))
                allChecks.add(getLightIsChecked(lights.get(i)));
            else
                temp.add(getLightIsChecked(lights.get(i)));
        }
        allChecks.addAll(temp);

        return allChecks.toArray(new Boolean[allChecks.size()]);
    }

    /**
     * Offline lights get disconnect icons and the rest get lamp icons. Switch lights use the same
     * logo either way, and a type outside these groups gets the not-connected icon when offline
     * and the dual lamp icon otherwise.
     */
    private int getLightIconResourceId(BltcLight light) {
        if(light.status.equals(ConnectionStatus.OFFLINE)) {
            if(light.type == BltcLight.LightType.Single_Color || light.type == BltcLight.LightType.SC)
                return R.drawable.icon_single_disconnect;
            else if(light.type == BltcLight.LightType.Dual_Color || light.type == BltcLight.LightType.CCT)
                return R.drawable.icon_dual_disconnect;
            else if(light.type == BltcLight.LightType.Switch)
                return R.drawable.switch_logo;
            else
                return R.drawable.icon_not_connected;
        } else {
            if (light.type == BltcLight.LightType.Single_Color || light.type == BltcLight.LightType.SC)
                return R.drawable.icon_single_lamp;
            else if (light.type == BltcLight.LightType.Dual_Color || light.type == BltcLight.LightType.CCT)
                return R.drawable.icon_dual_lamp;
            else if(light.type == BltcLight.LightType.Switch)
                return R.drawable.switch_logo;
            else
                return R.drawable.icon_dual_lamp;
        }
    }

    /**
     * Follows only the light's on flag, whatever its connection status.
     */
    private Boolean getLightIsChecked(BltcLight light) {
        if(light.on)
            return true;
        else
            return false;
    }

    /**
     * Fills the arrays in plain list order rather than Switch-first order, and an offline light is
     * always unchecked here.
     */
    public void setLightStatus() {
        BltcLights lights = BltcLights.getInstance();
        mIcons = new Integer[lights.size()];
        mNames = new String[lights.size()];
        mChecked = new Boolean[lights.size()];
        for(int i=0;i<lights.size();i++) {
            mNames[i] = lights.get(i).name;
            if( lights.get(i).status.equals(ConnectionStatus.OFFLINE) ) {
                if(lights.get(i).type == BltcLight.LightType.Single_Color || lights.get(i).type == BltcLight.LightType.SC)
                    mIcons[i] = R.drawable.icon_single_disconnect;
                else if(lights.get(i).type == BltcLight.LightType.Dual_Color || lights.get(i).type == BltcLight.LightType.CCT)
                    mIcons[i] = R.drawable.icon_dual_disconnect;
                else if(lights.get(i).type == BltcLight.LightType.Switch)
                    mIcons[i] = R.drawable.switch_logo;
                else
                    mIcons[i] = R.drawable.icon_not_connected;
                mChecked[i] = false;
            } else {
                if(lights.get(i).type == BltcLight.LightType.Single_Color || lights.get(i).type == BltcLight.LightType.SC)
                    mIcons[i] = R.drawable.icon_single_lamp;
                else if(lights.get(i).type == BltcLight.LightType.Dual_Color || lights.get(i).type == BltcLight.LightType.CCT)
                    mIcons[i] = R.drawable.icon_dual_lamp;
                else if(lights.get(i).type == BltcLight.LightType.Switch)
                    mIcons[i] = R.drawable.switch_logo;
                else
                    mIcons[i] = R.drawable.icon_dual_lamp;

                if(lights.get(i).on)
                    mChecked[i] = true;
                else
                    mChecked[i] = false;
            }
        }
    }

    /**
     * Offline lights keep their current value; the index used is the light's position in
     * BltcLights.
     */
    public void clearAllSelectHome() {
        BltcLights lights = BltcLights.getInstance();
        for(int i=0;i<lights.size();i++) {
            if( !lights.get(i).status.equals(ConnectionStatus.OFFLINE) )
                mChecked[i] = false;
        }
    }

    /**
     * Follows the same rule as clearAllSelectHome but sets the entries to true.
     */
    public void setAllSelectHome() {
        BltcLights lights = BltcLights.getInstance();
        for(int i=0;i<lights.size();i++) {
            if( !lights.get(i).status.equals(ConnectionStatus.OFFLINE) )
                mChecked[i] = true;
        }
    }

    /**
     * Order matters here: the arrays are rebuilt and handed to setData before the selections are
     * set and the base class redraws.
     */
    @Override
    public void notifyDataSetChanged() {
        mNames = getLightNames();
        mIcons = getLightIcons();
        mChecked = getLightCheckeds();
        setData(mIcons, mNames, mChecked);

        for(int i=0;i<mChecked.length;i++) {
            BltcDebug.DbgLog( "HEPLog", "LightIconList notifyDataSetChange name: " + mNames[i] + ", check: " + mChecked[i] );
        }

        // Rows are matched by name, so every light sharing the connected light's name is marked as
        // selected.
        BltcLight connectLight = BltcLights.getInstance().getByMeshAddress(mConnectLightAddr);
        if(connectLight == null)
            mConnectLightName = NO_CONNECT_LIGHT_NAME;
        else
            mConnectLightName = connectLight.name;
        for(int i=0;i<mNames.length;i++) {
            if(mNames[i].equals( mConnectLightName ))
                this.setSelected(i, true);
            else
                this.setSelected(i, false);
        }

        BltcLights lights = BltcLights.getInstance();
        // Once any non-Switch light reports ON, the flag stays true, so it ends true when at least
        // one such light is ON, e.g. statuses ON then OFFLINE still give true; Switch lights are
        // ignored.
        boolean isIncludeOn = false;
        for( int i=0;i<lights.size();i++ ) {
            if(lights.get(i).type != BltcLight.LightType.Switch) {
                if (lights.get(i).status.equals(ConnectionStatus.ON) || isIncludeOn )
                    isIncludeOn = true;
                else
                    isIncludeOn = false;
            }
        }
        if( isIncludeOn ) {
            isAllOn = true;
        } else {
            isAllOn = false;
            new BltcGridLightListActivity().setAllOn(false);
        }

        // Called last so the redraw sees the new arrays and selections.
        super.notifyDataSetChanged();
    }

    public void setAllOn(boolean isAllOn) {
        this.isAllOn = isAllOn;
    }

    public boolean getAllOn() {
        return isAllOn;
    }

    /**
     * Takes effect at the next notifyDataSetChanged, which looks this address up to find the row
     * to select.
     */
    public void setDirectConnectLightAddr(int addr) {
        this.mConnectLightAddr = addr;
    }

    private boolean isFirstSection(BltcLight light){
        return light.type == BltcLight.LightType.Switch;
    }

    private boolean isSecondSection(BltcLight light){
        return false;
    }
}
