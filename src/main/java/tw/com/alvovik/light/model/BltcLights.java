/*
 * Keeps the app's shared list of lights in memory and answers lookups on it by list position,
 * name, MAC address or mesh address. The list and a rolling mesh-address cursor live in a static
 * core object, reached through a lazily created singleton whose constructor registers a callback
 * that writes reported firmware versions onto matching lights. load merges lights read through
 * DatabaseController into the list, and updateFromShareSetting merges parsed share settings,
 * lights first and then their scenes. The two convertTo methods turn the list back into
 * ParserSettingData arrays, and other helpers map numeric codes to light types and build default
 * display names.
 */
package tw.com.alvovik.light.model;

import android.util.Log;

import com.telink.bluetooth.light.ConnectionStatus;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import tw.com.alvovik.light.DataBase.DatabaseController;
import tw.com.alvovik.light.DataBase.LightHelper;
import tw.com.alvovik.light.MeshCommand.BltcMeshCommand;
import tw.com.alvovik.light.ShareSetting.ParserSettingData;
import tw.com.alvovik.light.util.BltcUtil;

public class BltcLights {
    private final String TAG = this.getClass().getSimpleName();
    public final static String fileName = "welcome.lights";

    /**
     * Holds the light list and the cursor used by allocateMeshAddress; because it is static, every
     * caller works on this same object.
     */
    private static class BltcLightsCoreData implements Serializable {
        /**
         * Last mesh address handed out; it is 0 before the first allocation and after
         * allocateMeshAddress finds no free address.
         */
        int preallocateMeshAddress = 0;
        ArrayList<BltcLight> lights = new ArrayList<BltcLight>();
    }

    //Singleton ->Core Data
    private static BltcLightsCoreData coreData = new BltcLightsCoreData();
    /**
     * Built on first use by getStype and maps each SType code to its constant.
     */
    private HashMap<Integer, BltcLight.SType> lightStypeMap;


    //Singleton->Entry
    private static volatile BltcLights bltcLights;

    /**
     * Instance field initializers run before this body, so updateFwVerCallback is already assigned
     * when it is registered here.
     */
    private BltcLights() {
        BltcMeshCommand.getInstance().setUpdateFwVerCallback(updateFwVerCallback);
    }

    /**
     * Double-checked locking: the volatile field lets the unlocked first check see a fully built
     * instance, and the second check inside the lock stops two threads from both constructing one.
     */
    public static BltcLights getInstance() {
        if (bltcLights == null) {
            synchronized (BltcLights.class) {
                if (bltcLights == null) {
                    bltcLights = new BltcLights();
                }
            }
        }

        return bltcLights;
    }

    /**
     * A position at or past the end is logged and answered with the last light instead, e.g.
     * position 7 in a five-light list returns the light at index 4.
     */
    public BltcLight get(int position) {
        int lightsSize = bltcLights.size();
        if (position < lightsSize) {
            return coreData.lights.get(position);
        } else {
            Log.d("BltcLights", "position(" + position + ") over maximum(" + lightsSize + ")");
            return coreData.lights.get(lightsSize-1);
        }
    }
    
    /**
     * Names are compared exactly with equals, so any difference in case or spacing counts as a
     * different name.
     */
    public boolean isNameExist(String name){
        for(BltcLight light : coreData.lights){
            if(light.name.equals(name))
                return true;
        }
        return false;
    }
    
    /**
     * Returns the first light in list order with this name, or null.
     */
    public BltcLight get(String name) {
        for (BltcLight light : coreData.lights)
            if (light.name.equals(name))
                return light;

        return null;
    }

    /**
     * Matching is left to BltcUtil.isMacMatch, so its rules decide whether differently formatted
     * MACs match; the first match in list order wins.
     */
    public int getPosition(String mac) {
        for (int i = 0; i < coreData.lights.size(); i++) {
            if (BltcUtil.isMacMatch(coreData.lights.get(i).macAddress, mac))
                return i;
        }
        return -1;//找不到
    }

    public BltcLight getByMacAddress(String mac) {
        for (int i = 0; i < coreData.lights.size(); i++) {
            BltcLight lt = coreData.lights.get(i);
            if (BltcUtil.isMacMatch(lt.macAddress, mac))
                return lt;
        }

        return null;//找不到
    }

    /**
     * Mesh addresses are compared as plain ints; if two lights share one, the first in list order
     * wins.
     */
    public int getPosition(int meshAddress) {
        for (int i = 0; i < coreData.lights.size(); i++) {
            if (coreData.lights.get(i).meshAddress == meshAddress)
                return i;
        }
        return -1;//找不到
    }

    public BltcLight getByMeshAddress(int meshAddress) {
        for (BltcLight light : coreData.lights)
            if (light.meshAddress == meshAddress)
                return light;
        return null;//找不到
    }

    public void add(BltcLight light) {
        coreData.lights.add(light);
    }

    public void remove(int index) {
        coreData.lights.remove(index);
    }

    public int size() {
        return coreData.lights.size();
    }

    /**
     * Any exception raised while matching is logged and ends the scan, so the result is then false
     * even if a later light would have matched.
     */
    public boolean isExist(String mac) {
        try {
            for (BltcLight light : coreData.lights) {
                if (BltcUtil.isMacMatch(light.macAddress, mac))
                    return true;
            }
        }catch ( Exception e ){
            Log.d( this.getClass().getSimpleName(), "isExist(String mac)," + e.toString() );
        }

        return false;
    }

    public boolean isExist(int meshAddress) {
        for (BltcLight light : coreData.lights) {
            if (light.meshAddress == meshAddress)
                return true;
        }
        return false;
    }

    /**
     * Hands out mesh addresses from 1 to 255, continuing from the last one given, wrapping after
     * 255 and skipping any address a light in the list already uses. Example: with cursor 0 and
     * lights at 1, 2 and 3 it tries 1, 2 and 3 and returns 4; cursor 255 moves to 256, which wraps
     * to 1. The result is stored in the cursor, so the next call starts after it, and 0 is
     * returned when no free address is found.
     */
    public int allocateMeshAddress() {
        // Marks addresses found in use, indexed directly by address 1 to 255; slot 0 stays unused.
        boolean[] usedAddress = new boolean[256];
        Arrays.fill(usedAddress, false);
        int freeAddress = 1;
        int travelCount = 1;

        //取得未使用的mesh address
        while (true) {
            coreData.preallocateMeshAddress += 1;

            // Values below 1, such as after a 0 result, restart at 1, and 256 wraps back to 1.
            if (coreData.preallocateMeshAddress < 1) {
                coreData.preallocateMeshAddress = 1;
            } else if (coreData.preallocateMeshAddress > 255) {
                coreData.preallocateMeshAddress -= 255;
            }

            if (isExist(coreData.preallocateMeshAddress)) //該address正在使用中，繼續找
            {
                usedAddress[coreData.preallocateMeshAddress] = true;

                // After 255 probes have found only used addresses, the walk stops and a linear
                // scan from 1 picks the lowest address not marked as used.
                if (travelCount >= 255) {
                    for (; freeAddress <= 255 && usedAddress[freeAddress]; freeAddress++) {
                    }

                    if (freeAddress >= 255) //整個mesh address區間都已經使用
                    {
                        coreData.preallocateMeshAddress = 0; //沒有可用的mesh address
                    } else {
                        coreData.preallocateMeshAddress = freeAddress;
                    }
                } else if (++travelCount <= 255) {
                    continue;
                }
            }

            // Reached either with a free address or with the scan result once the walk has given
            // up.
            return coreData.preallocateMeshAddress;
        }
    }

    /**
     * Overwrites the status of the light at this list index; the index must lie within the list.
     */
    public void updateStatus(int index, ConnectionStatus status) {
        coreData.lights.get(index).status = status;
    }

    //Notify callback
    private BltcMeshCommand.UpdateFwVerCallback updateFwVerCallback = new BltcMeshCommand.UpdateFwVerCallback() {
        // Stores the version on the first light in list order that has the reported mesh address.
        @Override
        public void updateFwVer(int meshAddress, String fwVer) {
            // Ignored if the reported mesh address is not in the list.
            BltcLight light = getByMeshAddress(meshAddress);
            if (light != null)
                light.fwVer = fwVer;
        }
    };
    //Load/Save
    public static void load() {
        // Adds each database light whose mesh address is not yet in the list, so lights already
        // held take priority. Because each added light joins the list before the next one is
        // checked, repeated addresses within dbLights are dropped too, and nothing already in the
        // list is removed.
        DatabaseController.getInstance().loadLights(new LightHelper.LoadLightsCompleteCallback() {
            @Override
            public void onComplete(List<BltcLight> dbLights) {
                for (BltcLight light : dbLights) {
                    boolean meshAddressRepeat = false;
                    for (BltcLight coreLight : coreData.lights) {
                        if (coreLight.meshAddress == light.meshAddress) {
                            meshAddressRepeat = true;
                            break;
                        }
                    }
                    if (meshAddressRepeat == false) {
                        coreData.lights.add(light);
                    }
                }
                Log.d("loadLights", "dbLights.size=" + dbLights.size() + ", lights.size=" + coreData.lights.size());
            }
        });
    }

    public boolean save() {
        return true;
    }

    //全域轉換
    public BltcLight.LightType getLightType(int typeCode) {
        // Compares against each known LightType code in turn; a code that matches none of
        // Single_Color, Dual_Color, SC, CCT or Switch yields UNKNOW, so other LightType values
        // never come back from here.
        Log.d("typecode", "typecode : " + typeCode);
        if (typeCode == BltcLight.LightType.Single_Color.getTypeCode())
            return BltcLight.LightType.Single_Color;
        else if (typeCode == BltcLight.LightType.Dual_Color.getTypeCode())
            return BltcLight.LightType.Dual_Color;
        else if (typeCode == BltcLight.LightType.SC.getTypeCode())
            return BltcLight.LightType.SC;
        else if (typeCode ==  BltcLight.LightType.CCT.getTypeCode())
            return BltcLight.LightType.CCT;
        else if (typeCode == BltcLight.LightType.Switch.getTypeCode())
            return BltcLight.LightType.Switch;
        else {
            Log.d("typecode", "UNKNOW typecode : " + typeCode);
            return BltcLight.LightType.UNKNOW;
        }
    }

    /**
     * Builds a name from the type and a three-character suffix. SC is shown as Single Color and
     * CCT as Dual Color, while other types use their constant name with underscores turned into
     * spaces. The suffix is the last three characters of the MAC without colons, e.g.
     * AA:BB:CC:DD:EE:FF on an SC light gives Single Color EFF; with no MAC or one shorter than
     * three characters, the mesh address padded to at least three digits is used instead, e.g. 7
     * gives 007.
     */
    public String getDefaultName(BltcLight l) {
        String devType = "";
        if (l.type.name().equals("SC"))
            devType = "Single_Color".replace("_", " ");
        else if (l.type.name().equals("CCT"))
            devType = "Dual_Color".replace("_", " ");
        else
            devType = l.type.name().replace("_", " ");

        String devMac = "";
        if (l.macAddress != null)
            devMac = l.macAddress.replace(":", "");
        if (devMac.length() != 3) {
            if (devMac.length() > 3) {
                devMac = devMac.substring(devMac.length() - 3);
            } else {
                devMac = String.format("%03d", l.meshAddress);
            }
        }
        return devType + " " + devMac;
    }

    /**
     * Handles lights first so that the scene pass below can find lights created here. A light
     * found by mesh address keeps its scenes but has its name, type and MAC overwritten, while an
     * unknown address creates a light seeded with the default night scene.
     */
    public void updateFromShareSetting(ParserSettingData.Setting setting) {
        Log.d(TAG, "updateFromShareSetting start");
        //create or update light first
        for (int i = 0; i < setting.light.length; ++i) {
            int setting_address = setting.light[i].id;
            //find the light with the same mesh address
            BltcLight lg = getByMeshAddress(setting_address);

            // if don't have the light, create a new light and add it.
            if (lg == null) {
                lg = new BltcLight();
                lg.meshAddress = setting_address;
                BltcSceneController.appendDefaultNightScene(lg);
                add(lg);
                Log.d(TAG, "updateFromShareSetting, creat new light, meshAddress=" + lg.meshAddress + ",mac=" + lg.macAddress);
            }

            Log.d(TAG, "updateFromShareSetting,light name update, from " + lg.name + " to " + setting.light[i].name);
            lg.name = setting.light[i].name;
            lg.type = getLightType(setting.light[i].type);
            lg.macAddress = ParserSettingData.settingMacToLightMac(setting.light[i].mac);//判斷並轉換格式
        }

        //assign scene second
        for(int i = 0; i< setting.scene.length; ++i)
        {
            // skip group addresses
            if(setting.scene[i].id >= 0x8000)
                continue;

            ParserSettingData.SceneData[] scene_data = setting.scene[i].scene;
            // Each scene id below 0x8000 is expected to be the mesh address of a light already in
            // the list, whether it was added by the pass above or was present before.
            BltcLight lg = getByMeshAddress(setting.scene[i].id);

            for(int j = 0; j< scene_data.length; ++j){
                int setting_scene_id = scene_data[j].scene_id;

                // A scene the light lacks gets both an app scene and a mesh scene with the same
                // id; a scene it already has only takes the new name.
                BltcAppScene ascene = BltcSceneController.getAppScene(lg.appScenes, setting_scene_id);

                if(ascene == null) {
                    ascene = new BltcAppScene(scene_data[j].name, scene_data[j].scene_id);
                    lg.appScenes.add(ascene);

                    BltcScene scene = new BltcScene();
                    scene.id = setting_scene_id;
                    lg.scenes.add(scene);

                    Log.d(TAG, "updateFromShareSetting, create new AppScene " + ascene.name + ",appSceneId=" + ascene.id + ",sceneId=" + setting_scene_id);
                }
                else //update name
                {
                    Log.d(TAG, "updateFromShareSetting, update AppScene name from " + ascene.name + " to " + scene_data[j].name);
                    ascene.name = scene_data[j].name;
                }
            }

            // Sorting once after all additions keeps appScenes in BltcAppScene's natural order.
            Collections.sort(lg.appScenes);
        }
        Log.d(TAG, "updateFromShareSetting end");
    }

    /**
     * Exports every light in list order. The MAC loses its colons, is cut to its last eight
     * characters and lowercased, e.g. AA:BB:CC:DD:EE:FF becomes ccddeeff, and the type is written
     * as its numeric code.
     */
    public ParserSettingData.LightSetting[] convertToLightSettingArray() {
        ArrayList<ParserSettingData.LightSetting> list = new ArrayList<>();

        for (int i = 0; i < size(); ++i) {
            BltcLight lt = get(i);
            ParserSettingData.LightSetting setting = new ParserSettingData.LightSetting();
            setting.id = lt.meshAddress;
            setting.name = lt.name;
            String mac = lt.macAddress.replace(":", "");
            if (mac.length() > 8) {
                mac = mac.substring(mac.length() - 8, mac.length());
            }
            setting.mac = mac;
            setting.mac = setting.mac.toLowerCase();
            setting.type = lt.type.getTypeCode();
            list.add(setting);
        }

        return  list.toArray(new ParserSettingData.LightSetting[list.size()]);
    }

    /**
     * Exports, for each light, the scenes that are not night scenes, keyed by the light's mesh
     * address in the same layout updateFromShareSetting reads. A scene that throws while being
     * converted is logged and left out, and a light with no exported scenes gets no entry at all.
     */
    public ParserSettingData.Scene[] convertToLightSceneArray() {
        ArrayList<ParserSettingData.Scene> list = new ArrayList<>();

        for (int i = 0; i < size(); ++i) {
            BltcLight lt = get(i);
            ParserSettingData.Scene scene = new ParserSettingData.Scene();
            scene.id = lt.meshAddress;

            ArrayList<ParserSettingData.SceneData> scenelist = new ArrayList<>();

            for(int j=0;j<lt.appScenes.size(); j++ )
            {
                try
                {
                    BltcAppScene a_ascene = lt.appScenes.get(j);

                    if (!a_ascene.isNightAppScene()) {
                        ParserSettingData.SceneData sceneData = new ParserSettingData.SceneData();
                        sceneData.name = a_ascene.name;
                        // The exported id is the mesh scene's id taken from BltcSceneController,
                        // not the app scene's id.
                        BltcScene s = BltcSceneController.getScene(lt.meshAddress, a_ascene);
                        sceneData.scene_id = s.id;
                        scenelist.add(sceneData);
                    }
                }catch ( Exception e ){
                    Log.d( TAG, "convertToLightSceneArray," + e.toString() );
                }
            }

            if(scenelist.size() > 0) {
                scene.scene = scenelist.toArray(new ParserSettingData.SceneData[scenelist.size()]);
                list.add(scene);
            }
        }

        return  list.toArray(new ParserSettingData.Scene[list.size()]);
    }

    private void initStypeMap() {
        lightStypeMap = new HashMap<>();
        lightStypeMap.put(BltcLight.SType.BM021.getCode(), BltcLight.SType.BM021);
        lightStypeMap.put(BltcLight.SType.BM026_PA_OUTDOOR.getCode(), BltcLight.SType.BM026_PA_OUTDOOR);
        lightStypeMap.put(BltcLight.SType.BM026_NON_PA.getCode(), BltcLight.SType.BM026_NON_PA);
        lightStypeMap.put(BltcLight.SType.GW_PA.getCode(), BltcLight.SType.GW_PA);
        lightStypeMap.put(BltcLight.SType.GW_NON_PA.getCode(), BltcLight.SType.GW_NON_PA);
        lightStypeMap.put(BltcLight.SType.RC_BOARD_PA.getCode(), BltcLight.SType.RC_BOARD_PA);
        lightStypeMap.put(BltcLight.SType.RC_BOARD_NON_PA.getCode(), BltcLight.SType.RC_BOARD_NON_PA);
        lightStypeMap.put(BltcLight.SType.E3_8266_BOARD.getCode(), BltcLight.SType.E3_8266_BOARD);
        lightStypeMap.put(BltcLight.SType.BM027_PA.getCode(), BltcLight.SType.BM027_PA);
        lightStypeMap.put(BltcLight.SType.BM027_NON_PA.getCode(), BltcLight.SType.BM027_NON_PA);
        lightStypeMap.put(BltcLight.SType.BM020.getCode(), BltcLight.SType.BM020);
        lightStypeMap.put(BltcLight.SType.BM023.getCode(), BltcLight.SType.BM023);
        lightStypeMap.put(BltcLight.SType.BM025.getCode(), BltcLight.SType.BM025);
        lightStypeMap.put(BltcLight.SType.BM026_PA.getCode(), BltcLight.SType.BM026_PA);
        lightStypeMap.put(BltcLight.SType.BM028_PA.getCode(), BltcLight.SType.BM028_PA);
        lightStypeMap.put(BltcLight.SType.BM028_NON_PA.getCode(), BltcLight.SType.BM028_NON_PA);
    }

    /**
     * Builds the map on the first call; any code not found in it gives UNKNOW.
     */
    public BltcLight.SType getStype(int code) {
        if (lightStypeMap == null || lightStypeMap.isEmpty()) {
            initStypeMap();
        }
        BltcLight.SType type = lightStypeMap.get(code);
        return type == null ? BltcLight.SType.UNKNOW : type;
    }


    /**
     * True only for SC, CCT, RGB, RGBW, RGBWW and FIXTURE; every other type, including
     * Single_Color, Dual_Color and Switch, gives false.
     */
    public boolean isGroupAble(BltcLight light) {
        return  (light.type == BltcLight.LightType.SC || light.type == BltcLight.LightType.CCT || light.type == BltcLight.LightType.RGB || light.type == BltcLight.LightType.RGBW || light.type == BltcLight.LightType.RGBWW || light.type == BltcLight.LightType.FIXTURE);
    }


}
