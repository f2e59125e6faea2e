/*
 * Process-wide list of BltcLight objects, reached through a lazily created singleton, with index
 * access, removal, and linear lookups by mesh address or by MAC address via BltcUtil.isMacMatch.
 */
package tw.com.alvovik.light.activity;

import java.util.ArrayList;

import tw.com.alvovik.light.model.BltcLight;
import tw.com.alvovik.light.util.BltcDebug;
import tw.com.alvovik.light.util.BltcUtil;

public class StrangerLights {
    private static StrangerLights INSTANCE;
    private ArrayList<BltcLight> strangers = new ArrayList<BltcLight>();
    public final static String TAG=StrangerLights.class.getSimpleName();

    /**
     * Double-checked creation: the lock is taken only while no instance exists yet.
     */
    public static StrangerLights getInstance () {
        if (INSTANCE == null) {
            synchronized (StrangerLights.class) {
                if (INSTANCE == null) {
                    INSTANCE = new StrangerLights();
                }
            }
        }
        return INSTANCE;
    }

    //----------------------------------------------------------------------------------------------

    public void add(BltcLight light) {
        strangers.add(light);
        BltcDebug.DbgLog(TAG,"add,mac="+light.macAddress+",size()="+size());
    }

    public BltcLight get(int position) {
        // Out-of-range positions throw IndexOutOfBoundsException from ArrayList.
        return strangers.get(position);
    }

    public void remove(int position) {
        strangers.remove(position);
    }

    public void remove(BltcLight light) {
        // Removes the first element equal to the given light; nothing changes if it is absent.
        strangers.remove(light);
    }

    public void removeAll() {
        // Removing the list's own elements empties it.
        strangers.removeAll(strangers);
    }

    public int size() {
        return strangers.size();
    }

    //----------------------------------------------------------------------------------------------

    public BltcLight getByMeshAddress(int meshAddress) {
        // Returns the first match in insertion order, or null when there is none, which the
        // isExist overloads turn into a boolean.
        for (BltcLight light : strangers) {
            if (light.meshAddress == meshAddress)
                return light;
        }
        return null;
    }

    public BltcLight getByMacAddress(String macAddress) {
        for (BltcLight light : strangers) {
            if (BltcUtil.isMacMatch(light.macAddress, macAddress))
                return light;
        }
        return null;
    }

    public boolean isExist(int meshAddress) {
        return getByMeshAddress(meshAddress) != null;
    }

    public boolean isExist(String macAddress) {
        return getByMacAddress(macAddress) != null;
    }
}
