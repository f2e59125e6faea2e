/*
 * Keeps each light's and each group's named app scenes in step with the numbered scenes stored on
 * lights. Mesh addresses below 32768 are lights and use app scene ids 1 to 5 directly as scene
 * ids. Addresses 32769 to 32784 are groups whose app scenes map into a block of eight scene ids,
 * and a group's scenes are stored on each member light. App scenes and scenes live in lists held
 * by the BltcLights and BltcGroups singletons, which these static methods read and change in
 * place, and the sync methods rebuild app scenes from the scene lists passed in.
 */
package tw.com.alvovik.light.model;

import com.telink.bluetooth.light.ConnectionStatus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import tw.com.alvovik.light.MeshCommand.BltcMeshCommand;
import tw.com.alvovik.light.R;
import tw.com.alvovik.light.util.BltcDebug;
import tw.com.alvovik.light.util.BltcUtil;

public class BltcSceneController {

    /**
     * All three sentinels are negative, so they never collide with a valid app scene id, scene id
     * or list index.
     */
    public static final int APP_SCENE_FULL = -999;
    public static final int APP_SCENE_NOT_EXIST = -990;
    public static final int SCENE_ID_ILLEGAL = -1010;
    public static final int APP_SCENE_MAX_COUNT = 5;

    private static  String TAG = "BltcSceneController";

    /**
     * Preset values that createNightAppScene and setNightScene write into a night app scene and
     * night scene; the night app scene takes app scene id 1.
     */
    public static String NightAppSceneName = BltcUtil.getStringResource(R.string.scene_name_night);
    public static int NightAppSceneId = 1;
    public static int NightSceneColor = 0xFFFFFFFF;
    public static int NightSceneBrightness = 7;
    public static int NightSceneCT = 0;
    public static byte NightSceneMode = BltcScene.MODE_CT;
    public static int NightSceneCycleTime = BltcUtil.getIntegerResource(R.integer.RGB_CYCLE_DEFAULT_SECOND);



    public static int getAppSceneCount(int meshAddr)
    {
        // Addresses below 32768 are looked up as lights, everything else as groups.
        if(meshAddr < 32768)
        {
            return BltcLights.getInstance().getByMeshAddress(meshAddr).appScenes.size();
        }else
        {
            return BltcGroups.getInstance().getByMeshAddress(meshAddr).appScenes.size();
        }
    }

    public static int getFreeAppSceneId(int meshAddr)
    {
        ArrayList<BltcAppScene> scenes = getAppScenes(meshAddr);

        // With no app scenes yet, the first id, 1, is free.
        if(scenes == null || scenes.size() == 0)
        {
            return 1;
        }

        // Returns the lowest unused id from 1 to 5, e.g. used ids 1, 2 and 4 give 3; when all five
        // are taken the result is APP_SCENE_FULL.
        for(int appSceneId=1; appSceneId <= APP_SCENE_MAX_COUNT; appSceneId++)
        {
            if(!isAppSceneIdExist(appSceneId, scenes))
                return appSceneId;
        }

        return APP_SCENE_FULL;
    }
    private static ArrayList<BltcAppScene> getAppScenes(int meshAddr)
    {
        ArrayList<BltcAppScene> scenes = null;
        if(meshAddr < 32768)
        {
            scenes = BltcLights.getInstance().getByMeshAddress(meshAddr).appScenes;
        }else
        {
            scenes = BltcGroups.getInstance().getByMeshAddress(meshAddr).appScenes;
        }
        return scenes;
    }
    public static boolean isAppSceneIdExist(int appSceneId, ArrayList<BltcAppScene> scenes)
    {
        for(BltcAppScene appScene : scenes)
        {
            if(appScene.id == appSceneId)
                return true;
        }

        return false;
    }

    /**
     * Returns the list index of the app scene with this id, or APP_SCENE_NOT_EXIST when the list
     * is empty or has no such id.
     */
    private static int getAppScenePosition(int meshAddr, int appSceneId )
    {
        ArrayList<BltcAppScene> appScenes = getAppScenes(meshAddr);

        if(appScenes == null || appScenes.size() == 0)
            return  APP_SCENE_NOT_EXIST;

        for(int i = 0; i < appScenes.size(); i++)
        {
            if(appScenes.get(i).id == appSceneId)
                return i;
        }

        return  APP_SCENE_NOT_EXIST;
    }

    public static BltcAppScene getAppScene(int meshAddr, String sceneName)
    {
        ArrayList<BltcAppScene> appScenes = getAppScenes(meshAddr);

        return getAppScene(appScenes, sceneName);
    }
    public static BltcAppScene getAppScene(ArrayList<BltcAppScene> scenes, String name)
    {
        if(scenes == null || name == null)
            return null;

        for(BltcAppScene appScene : scenes)
        {
            // Names are compared exactly and case-sensitively; the first match wins.
            if(appScene.name.equals(name))
            {
                return appScene;
            }
        }

        return null;
    }
    public static BltcAppScene getAppScene(ArrayList<BltcAppScene> scenes, int appSceneId)
    {
        if(scenes == null)
            return null;

        // Ids below 0 or above 8 (APP_SCENE_MAX_COUNT + 3) are refused without searching.
        if(appSceneId < 0 || appSceneId > APP_SCENE_MAX_COUNT + 3)
            return null;

        for(BltcAppScene appScene : scenes)
        {
            if(appScene.id == appSceneId)
            {
                return appScene;
            }
        }

        return null;
    }
    public static void setAppScene(int meshAddr, BltcAppScene appScene)
    {
        ArrayList<BltcAppScene> appScenes = getAppScenes(meshAddr);

        // An app scene with the same id is replaced at its position, keeping list order; otherwise
        // the new one is appended.
        if(isAppSceneIdExist(appScene.id, appScenes))
        {
            appScenes.set(getAppScenePosition(meshAddr, appScene.id), appScene);

        }else {
            appScenes.add((appScene));
        }
    }
    public static int getSceneId(int meshAddr, int appSceneId)
    {
        // Only app scene ids 1 to 5 map to a scene id.
        if(appSceneId > 5)
            return SCENE_ID_ILLEGAL;

        if(appSceneId < 1)
            return SCENE_ID_ILLEGAL;

        //for light
        if(meshAddr < 32768)
        {
            return appSceneId;
        }
        //for group
        else if(meshAddr >= 32769 && meshAddr <= 32784)
        {
            BltcGroups.getInstance();
            int groupNum = meshAddr - 32769;
            // Each group owns eight scene ids starting at 9 + 8 * groupNum; e.g. address 32770
            // (groupNum 1) with app scene 3 gives 5 + 4 + 8 + 2 = 19.
            return APP_SCENE_MAX_COUNT + 4 + groupNum * 8 + (appSceneId -1);
        }
        else
        {
            // Address 32768 and anything above 32784 have no scene ids.
            return SCENE_ID_ILLEGAL;
        }
    }
    public static BltcScene getScene(int groupAddr, int sceneId)
    {
        ArrayList<BltcScene> scenes = getScenes(groupAddr);
        if(scenes == null)
            return null;

        return getScene(scenes, sceneId);
    }
    public static BltcScene getScene(ArrayList<BltcScene> scenes, int sceneId)
    {
        for(BltcScene scene : scenes)
        {
            if(scene.id == sceneId)
                return scene;
        }

        return null;
    }
    public static BltcScene getScene(int meshAddr, BltcAppScene appScene)
    {
        //not for group
        if(meshAddr >= 32768 )
            return null;
        //light scenes null
        if(getScenes(meshAddr) == null)
            return null;

        // Group addresses and lights without a scene list were filtered out above, so this maps
        // the app scene id straight to the light's scene id.
        int sceneId = getSceneId(meshAddr, appScene.id);

        return getScene(meshAddr, sceneId);
    }
    private static ArrayList<BltcScene> getScenes(int meshAddr)
    {
        //for group
        if(meshAddr >= 32768 )
            return null;

        //for group when scope is 0
        if(meshAddr < 1)
            return null;

        // Only addresses from 1 to 32767 reach here; the light's own scenes list is returned by
        // reference, so callers change it in place.
        ArrayList<BltcScene> scenes = BltcLights.getInstance().getByMeshAddress(meshAddr).scenes;

        return scenes;
    }

    public static void setScene(int meshAddr, BltcScene scene)
    {
        //light
        if(meshAddr < 32768)
        {
            ArrayList<BltcScene> scenes = getScenes(meshAddr);
            if(scenes == null)
                return;

            BltcLight bltcLight = BltcLights.getInstance().getByMeshAddress(meshAddr);
            // Replaces the scene with the same id in place, otherwise appends.
            for(int i = 0; i < scenes.size(); i++)
            {
                BltcScene bltcScene = scenes.get(i);

                if(bltcScene.id == scene.id)
                {
                    scenes.set(i, scene);
                    return;
                }
            }


            scenes.add(scene);
            //group
        }else
        {
            BltcGroup bltcGroup = BltcGroups.getInstance().getByMeshAddress(meshAddr);

            // A group has no scene list of its own: the same scene object is stored on every
            // member light through the light branch.
            for(int i = 0; i < bltcGroup.getMemberSize(); i++)
            {
                int addr = bltcGroup.getMemberAddr(i);
                setScene(addr, scene);
            }
        }
    }
    private static void removeScene(int meshAddr, int sceneId)
    {
        if(meshAddr < 32768)
        {
            ArrayList<BltcScene> scenes = getScenes(meshAddr);
            if(scenes == null)
                return;
            for(BltcScene bltcScene : scenes)
            {
                if(bltcScene.id == sceneId)
                {
                    // Removing inside the for-each is followed at once by return, so the iterator
                    // is not advanced again after the list changes.
                    scenes.remove(bltcScene);
                    return;
                }
            }
        }else
        {
            // For a group, the scene is removed from every member light.
            BltcGroup bltcGroup = BltcGroups.getInstance().getByMeshAddress(meshAddr);

            for(int i = 0; i < bltcGroup.getMemberSize(); i++)
            {
                int addr = bltcGroup.getMemberAddr(i);
                removeScene(addr, sceneId);
            }
        }
    }
    public static void removeAppSceneAndScene(int meshAddr, BltcAppScene appScene)
    {
        int sceneid;
        ArrayList<BltcAppScene> appScenes = getAppScenes(meshAddr);
        for(BltcAppScene bltcAppScene : appScenes)
        {
            if(bltcAppScene.id == appScene.id)
            {
                // The matching scene id is removed from the light or from every group member
                // before the app scene itself is dropped.
                sceneid = getSceneId(meshAddr, appScene.id);
                removeScene(meshAddr, sceneid);
                appScenes.remove(bltcAppScene);
                return;
            }
        }
    }
    public static void modifySceneName(int meshAddr, String oldName, String name)
    {
        BltcAppScene appScene = getAppScene(meshAddr, oldName);
        if(appScene == null)
            return;

        appScene.name = name;
    }
    public static String getDefaultAppSceneName(int appSceneId)
    {
        // App scene 1 gets the night name; others get the default name plus id - 1, e.g. id 3
        // gives the default name followed by 2.
        if(appSceneId == 1)
            return BltcUtil.getStringResource(R.string.scene_name_night);
        else
            return BltcUtil.getStringResource(R.string.default_scene_name) + Integer.toString(appSceneId - 1);
    }

    private static boolean isAppSceneNameDuplicate(int meshAddr, String name)
    {
        ArrayList<BltcAppScene> appScenes = getAppScenes(meshAddr);
        for(BltcAppScene bltcAppScene : appScenes)
        {
            if(bltcAppScene.name.equals(name))
                return true;
        }
        return  false;
    }
    public static final String SCENE_NAME_EMPTY = "scene name empty";
    public static final String SCENE_NAME_DULPLICATE = "scene name duplicate";
    public static final String SCENE_NAME_SPACE_AT_START = "space at start";
    public static final String SCENE_NAME_OK = "scene name is ok";

    public static String checkSceneName(int meshAddr, String name)
    {
        // Checks run in this order: empty, duplicate among this address's app scenes, then leading
        // space; a name failing several reports only the first.
        if(name.length() < 1)
            return SCENE_NAME_EMPTY;

        if(isAppSceneNameDuplicate(meshAddr, name))
            return SCENE_NAME_DULPLICATE;

        if(name.charAt(0) == ' ')
            return SCENE_NAME_SPACE_AT_START;

        return SCENE_NAME_OK;
    }
    public static BltcAppScene createAppSceneAndScene(int meshAddr,  String name, int color, int brightness, int CT, byte mode, int cycleTime)
    {
        int appSceneId;
        // The night name always claims app scene id 1; any other name takes the lowest free id.
        if(name.equals(BltcUtil.getStringResource(R.string.scene_name_night)))
            appSceneId = 1;
        else
            appSceneId = getFreeAppSceneId(meshAddr);

        BltcAppScene appScene= new BltcAppScene(name, appSceneId);
        // The app scene is stored before its scene; when no id was free, appSceneId is
        // APP_SCENE_FULL and getSceneId below yields SCENE_ID_ILLEGAL.
        setAppScene(meshAddr, appScene);

        int sceneId = getSceneId(meshAddr, appScene.id);

        BltcScene scene = new BltcScene();
        scene.id = sceneId;
        scene.color = color;
        scene.brightness = brightness;
        scene.colorTemperature = CT;
        scene.mode = mode;
        scene.cycleTime = cycleTime;

        // For a group this writes the scene to each member light.
        setScene(meshAddr, scene);

        return appScene;
    }

    public static BltcAppScene createNightAppScene()
    {
        return new BltcAppScene(NightAppSceneName, NightAppSceneId);
    }

    /**
     * Overwrites every field of the given scene with the night presets and returns the same
     * object.
     */
    public static BltcScene setNightScene(BltcScene scene, int id)
    {
        scene.id = id;
        scene.color = NightSceneColor;
        scene.brightness = NightSceneBrightness;
        scene.colorTemperature = NightSceneCT;
        scene.mode = NightSceneMode;
        scene.cycleTime = NightSceneCycleTime;

        return scene;
    }

    public static void appendDefaultNightScene( BltcLight light)
    {
        light.appScenes.add(createNightAppScene());

        BltcScene lightNightScene = new BltcScene();
        setNightScene(lightNightScene, 1);
        light.scenes.add(lightNightScene);

        // Besides the light's own night scene (id 1) this adds night scenes with ids 9, 17, ...,
        // 65, i.e. 9 + 8 * groupNum for groupNum 0 to 7, matching getSceneId for app scene 1 of
        // the first eight group addresses.
        for(int i = 1; i <= 8; i++)
        {
            BltcScene groupNightScene = new BltcScene();
            setNightScene(groupNightScene,  i * 8 + 1);
            light.scenes.add(groupNightScene);
        }
    }
    /**
     * For every app scene of the group and every member light, the group's scene id is looked up
     * on that light and, if present, a remove command is sent over the mesh and the local copy
     * dropped.
     */
    public void removeSceneReleationToGroup(BltcGroup bltcGroup)
    {
        for(BltcAppScene appScene : bltcGroup.appScenes)
        {
            for(int i = 0; i < bltcGroup.getMemberSize(); i++)
            {
                int meshAddr = bltcGroup.getMemberAddr(i);
                BltcScene scene = getScene(meshAddr, getSceneId(bltcGroup.meshAddress, appScene.id));
                if(scene != null)
                {
                    BltcMeshCommand.getInstance().scene_Remove(meshAddr, scene.id);
                    removeScene(meshAddr, scene.id);
                }
            }
        }
    }

    public static void syncLightScene(BltcLight light, ArrayList<BltcScene> scenes)
    {
        // Sorting relies on BltcScene.compareTo, so the incoming list is reordered by ascending id
        // in place.
        Collections.sort(scenes);

        //remove app scenes missing from the light while it is online
        if(light.status != ConnectionStatus.OFFLINE)
        {
            // Only while the light is not offline, app scenes whose scene id is absent from the
            // list are removed; i-- revisits the slot the next app scene shifted into.
            for(int i = 0; i < light.appScenes.size(); i++)
            {
                BltcAppScene appScene = light.appScenes.get(i);
                int sceneid = getSceneId(light.meshAddress, appScene.id);
                boolean find = false;

                for(BltcScene scene : scenes)
                {
                    if(sceneid == scene.id)
                    {
                        find = true;
                        break;
                    }
                }
                //delete scene not find in light
                if(!find)
                {
                    removeAppSceneAndScene(light.meshAddress, appScene);
                    i--;
                }
            }
        }

        for(int i = 0; i < scenes.size(); i++)
        {
            BltcScene scene = scenes.get(i);
            int appSceneId = getAppSceneId(light.meshAddress, scene.id);

            // Light scene ids up to 8 without an app scene get one with a default name, e.g. scene
            // 3 becomes app scene 3.
            if(scene.id <= getSceneIdMax(light.meshAddress) && getAppScene(light.appScenes, scene.id) == null)
            {
                String name = getDefaultAppSceneName(appSceneId);
                BltcAppScene appScene = new BltcAppScene(name, appSceneId);
                light.appScenes.add(appScene);
            }

            // Scenes already known locally are updated field by field, keeping the existing
            // object; new ones are appended.
            BltcScene tempScene = getScene(light.scenes, scene.id);
            if(tempScene == null)
            {
                light.scenes.add(scene);
            }else
            {
                tempScene.brightness = scene.brightness;
                tempScene.color = scene.color;
                tempScene.colorTemperature = scene.colorTemperature;
                tempScene.mode = scene.mode;
                tempScene.cycleTime = scene.cycleTime;
            }
        }

        // The list is rebuilt only if the first entry is not the night scene.
        if(light.appScenes.size() >= 1 && !isNightAppScene(light.appScenes.get(0)))
            light.appScenes = sortNightSceneFirst(light.appScenes);
    }

    public static boolean isNightAppScene(BltcAppScene appScene)
    {
        if(appScene.name.equals(BltcUtil.getStringResource(R.string.scene_name_night)))
            return true;
        else
            return false;
    }
    private static ArrayList<BltcAppScene> sortNightSceneFirst(ArrayList<BltcAppScene> scenes)
    {
        // Builds a new list: the first night-named entry, then every non-night entry in original
        // order; further night-named entries are not copied.
        ArrayList<BltcAppScene> newScenes = new ArrayList<BltcAppScene>();

        for(BltcAppScene bltcAppScene : scenes)
        {
            if(isNightAppScene(bltcAppScene))
            {
                newScenes.add(bltcAppScene);
                break;
            }
        }

        for(BltcAppScene bltcAppScene : scenes)
        {
            if(!isNightAppScene(bltcAppScene))
                newScenes.add(bltcAppScene);
        }

        return newScenes;
    }

    public static void syncGroupScene(BltcGroup group, ArrayList<BltcScene> scenes )
    {
        // Unlike the light sync, removal here does not depend on connection status, and only app
        // scenes are kept in step; scene values are not stored on the group.
        Collections.sort(scenes);
        //remove
        for(int i = 0; i < group.appScenes.size(); i++)
        {
            BltcAppScene appScene = group.appScenes.get(i);
            int sceneid = getSceneId(group.meshAddress, appScene.id);
            boolean find = false;

            for(int j = 0; j < scenes.size(); j++)
            {
                if(sceneid == scenes.get(j).id )
                {
                    find = true;
                    break;
                }
            }
            //delete scene not find in group
            if(!find)
            {
                // Removal is by object, and i-- keeps the loop from skipping the next entry.
                group.appScenes.remove(appScene);
                i--;
            }
        }

        for(int i = 0; i < scenes.size(); i++)
        {
            BltcScene scene = scenes.get(i);
            // Each scene id is turned back into a group-relative app scene id; one without an app
            // scene gets a default-named one.
            int appSceneId = getAppSceneId(group.meshAddress, scene.id);
            BltcAppScene appScene = getAppScene(group.appScenes, appSceneId);

            if(appScene == null)
            {
                String name = getDefaultAppSceneName(appSceneId);
                appScene = new BltcAppScene(name, appSceneId);
                group.appScenes.add(appScene);
            }else
            {
                BltcDebug.DbgLog(TAG, "appScene exist," + appScene.name + ",Id=" + appScene.id + ",sceneId=" + scene.id);
            }
        }

        if(group.appScenes.size() >= 1 && !isNightAppScene(group.appScenes.get(0)))
            group.appScenes = sortNightSceneFirst(group.appScenes);
    }

    public static void syncGroupAppScene(BltcGroup group, List<Integer> sceneIds)
    {
        int miniId, maxId;
        miniId = getSceneIdMini(group.meshAddress);
        maxId = getSceneIdMax(group.meshAddress);

        // Walks backwards so removing an entry does not shift the ones still to be checked.
        for(int i = group.appScenes.size() - 1; i >= 0; i--)
        {
            BltcAppScene appScene = group.appScenes.get(i);
            boolean find = false;
            for(int sceneId : sceneIds)
            {
                //skip scene ids outside this group's range
                if(sceneId < miniId || sceneId > maxId)
                {
                    // Ids outside this group's block, e.g. outside 9 to 16 for address 32769,
                    // belong to other groups and are ignored.
                    continue;
                }

                int  appSceneId = getAppSceneId(group.meshAddress, sceneId);
                //find
                if(appScene.id == appSceneId)
                {
                    find = true;
                    break;
                }
            }

            //delete
            if(!find)
                group.appScenes.remove(appScene);
        }

        // add
        for(int sceneId : sceneIds)
        {
            // Adds a default-named app scene for each in-range id that has none.
            if(sceneId < miniId || sceneId > maxId)
                continue;

            int  appSceneId = getAppSceneId(group.meshAddress, sceneId);
            if(!isAppSceneIdExist(appSceneId, group.appScenes))
            {
                String name = getDefaultAppSceneName(appSceneId);
                BltcAppScene appScene = new BltcAppScene(name, appSceneId);
                group.appScenes.add(appScene);
            }
        }
    }
    public static int getAppSceneId(int meshAddr, int sceneId)
    {
        //for light, app scene id equals scene id
        if(meshAddr < 32768)
        {
            return sceneId;
        }

        // Reverses getSceneId for groups, e.g. scene 19 on address 32770 gives 19 - 16 = 3;
        // results of 0 or below are clamped to 1.
        int appSceneId =  sceneId - ((meshAddr - 32768)* 8);

        if(appSceneId <= 0)
            appSceneId = 1;

        return appSceneId;
    }
    public static int getSceneIdMax(int meshAddr)
    {
        //for light
        if(meshAddr < 32768)
        {
            // A light's upper bound is 8.
            return 8;
        }else if(meshAddr >= 32769 && meshAddr <= 32784)
        {
            // Group blocks end at 8 * (groupNum + 1) + 8, e.g. 16 for address 32769.
            int groupNum = meshAddr - 32769;
            return (groupNum + 1 ) * 8 + 8;
        }else
        {
            return 0;
        }
    }
    public static int getSceneIdMini(int meshAddr)
    {
        //for light
        if(meshAddr < 32768)
        {
            // For a light the lower bound returned is also 8.
            return 8;
        }else if(meshAddr >= 32769 && meshAddr <= 32784)
        {
            int groupNum = meshAddr - 32769;
            // Group blocks start at 8 * (groupNum + 1) + 1, e.g. 9 for address 32769 and 17 for
            // 32770.
            return (groupNum + 1 ) * 8 + 1;
        }else
        {
            return 0;
        }
    }

}
