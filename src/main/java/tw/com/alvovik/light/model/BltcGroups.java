/*
 * Holds the app's light groups as one shared instance and keeps them in step with the lights,
 * stored rows and shared settings. Groups are keyed by mesh address, and member lights are looked
 * up by address through BltcLights, so the on/off queries depend on that list being filled. load
 * merges database rows into the list, updateFromShareSetting merges an imported setting, and the
 * two convert methods build the arrays used to export one. Getters that take an index, name or
 * address return null when nothing matches rather than throwing.
 */
package tw.com.alvovik.light.model;

import android.util.Log;

import com.telink.bluetooth.light.ConnectionStatus;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import tw.com.alvovik.light.DataBase.DatabaseController;
import tw.com.alvovik.light.DataBase.GroupHelper;
import tw.com.alvovik.light.R;
import tw.com.alvovik.light.ShareSetting.ParserSettingData;
import tw.com.alvovik.light.util.BltcUtil;

public class BltcGroups implements Serializable{

    private String TAG = getClass().getSimpleName();

    /**
     * Created lazily by getInstance; volatile so that the double-checked creation hands other
     * threads a fully built object.
     */
    private static volatile BltcGroups bltcGroups = null;
    private ArrayList<BltcGroup> groups;

    /**
     * The addresses 0x8001 through 0x8010 span 16 values, matching MAX_GROUP_COUNT.
     */
    public static final int MINI_GROUP_ADDRESS = 0x8001;
    public static final int MAX_GROUP_ADDRESS = 0x8010;
    public static final int MAX_GROUN_MEMBER_COUNT = 30;
    public static final int MAX_GROUP_COUNT = 16;

    public static final String fileName = "welcome.groups";

    /**
     * The second null check inside the lock stops two threads that both passed the first check
     * from each building an instance.
     */
    public static BltcGroups getInstance() {
        if (bltcGroups == null) {
            synchronized (BltcLights.class) {
                if (bltcGroups == null) {
                    bltcGroups = new BltcGroups();
                }
            }
        }
        return bltcGroups;
    }

    private BltcGroups() {
        groups = new ArrayList<>();
    }

    public void add(BltcGroup bltcGroup) {
        groups.add(bltcGroup);
    }

    public void remove(int i) {
        // An out-of-range index is ignored without any error.
        if (i >= 0 && groups.size() > 0 && i < groups.size()) {
            groups.remove(i);
        }
    }

    public BltcGroup get(int i) {
        if (i >= 0 && groups.size() > 0 && i < groups.size()) {
            return groups.get(i);
        }
        return null;
    }

    /**
     * Calls equals on each group's name, so every group must have a non-null name, unlike in
     * isNameExist, which skips null names.
     */
    public BltcGroup get(String name) {
        for (BltcGroup group : groups) {
            if (group.name.equals(name)) {
                return group;
            }
        }
        return null;
    }

    public int size() {
        return groups.size();
    }

    public boolean isNameExist(String name) {
        for (BltcGroup group : groups) {
            if (group.name != null) {
                if (group.name.equals(name)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Rejects an empty name or a leading space.
     */
    public boolean isNameLegal(String input) {
        // input must not be null; only the first character is checked, so "a " passes.
        if (input.isEmpty() || input.charAt(0) == ' ') {

            return false;
        } else {
            return true;
        }
    }


    /**
     * Returns the index of the first group with this name, or -1; removeGroup relies on that -1.
     */
    public int getPosition(String name) {
        for (int i = 0; i < groups.size(); i++) {
            if (groups.get(i).name.equals(name)) {
                return i;
            }
        }
        return -1;
    }


    public BltcGroup getByMeshAddress(int meshAddress) {
        for(BltcGroup group : groups) {
            if (group.meshAddress == meshAddress) {
                return group;
            }
        }
        return null;
    }

    /**
     * Removes only the first group with this name, found through getPosition, and returns false
     * when none matches.
     */
    public boolean removeGroup(String name) {
        int i = getPosition(name);
        if (i > -1) {
            BltcGroup group = groups.remove(i);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Merges the rows handed to the callback into the shared list and skips any row whose mesh
     * address is already present, so groups already in memory win over stored ones. The callback
     * reads the static field directly, so getInstance must have run before it fires.
     */
    public static void load() {
        DatabaseController.getInstance().loadGroups(new GroupHelper.LoadGroupsCompleteCallback() {
            @Override
            public void onComplete(List<BltcGroup> rows) {
                for (BltcGroup rowGroup : rows) {
                    boolean exist = false;
                    for (BltcGroup group : BltcGroups.bltcGroups.groups) {
                        if (group.meshAddress == rowGroup.meshAddress) {
                            exist = true;
                            break;
                        }
                    }
                    if (!exist) {
                        BltcGroups.bltcGroups.groups.add(rowGroup);
                    }
                }
            }
        });
    }

    public boolean save() {

        return true;
    }

    /**
     * Counts members that are unknown, OFF or OFFLINE; the group is all off only when every member
     * falls into one of those. For members 1, 2 and 3 with 2 ON, count is 2, not 3, so false. A
     * group with no members gives 0 == 0 and counts as all off.
     */
    public static boolean isGroupAllOff(BltcGroup group) {
        int count = 0;
        for (int i = 0; i < group.getMemberSize(); i++) {
            int addr = group.getMemberAddr(i);
            BltcLight light = BltcLights.getInstance().getByMeshAddress(addr);
            if (light == null) {
                count++;
                continue;
            }
            if (light.status == ConnectionStatus.OFF) {
                count++;
                continue;
            }
            if (light.status == ConnectionStatus.OFFLINE) {
                count++;
            }
        }
        return count == group.getMemberSize();
    }

    /**
     * Takes lights from the group itself rather than from BltcLights, so getMemberLight must not
     * return null for any index, since status is read from it.
     */
    public static BltcLight getOffLineMember(BltcGroup group) {
        for (int i = 0; i < group.getMemberSize(); i++) {
            BltcLight light = group.getMemberLight(i);
            if (light.status == ConnectionStatus.OFFLINE) {
                return light;
            }
        }
        return null;
    }

    /**
     * Walks the singleton rather than this; they are the same object once getInstance has run.
     */
    public ArrayList<Integer> getGroupAddressList() {
        ArrayList<Integer> addressList = new ArrayList<>();
        for (int i = 0; i < BltcGroups.getInstance().size(); i++) {
            int address = BltcGroups.getInstance().get(i).meshAddress;
            addressList.add(address);
        }
        return addressList;
    }

    /**
     * Appends the number to a localized prefix; createNewGroup passes the address minus 0x8000, so
     * 0x8003 gets the prefix followed by 3.
     */
    public String getGroupDefaultName(int meshAddress) {
        return BltcUtil.getStringResource(R.string.default_group_name) + meshAddress;
    }

    public boolean isExistDimmerAndLowPercent(BltcGroup group) {
        for (int i = 0; i < group.getMemberSize(); i++) {
            int addr = group.getMemberAddr(i);
            BltcLight light = BltcLights.getInstance().getByMeshAddress(addr);
            // True as soon as one known member is a dimmer flagged as low percent; addresses with
            // no BltcLight are skipped.
            if (light != null && light.type.equals(BltcLight.LightType.DIMMER) && light.dimmerLowPercent) {
                return true;
            }
        }
        return false;
    }


    public boolean isExistInMembers(BltcGroup group, int meshAddress) {
        for (int i = 0; i < group.getMemberSize(); i++) {
            int addr = group.getMemberAddr(i);
            if (addr == meshAddress) {
                return true;
            }
        }
        return false;
    }

    /**
     * Replaces the light's group table with the given addresses, then adds the light to each
     * listed group, creating and adding any group that does not exist yet. It never takes the
     * light out of groups left off the list; updateGroupMember does that.
     */
    public void updateGroupSetting(BltcLight light, List<Integer> groups) {
        light.groupTable.clear();
        light.groupTable.addAll(groups);
        for (int i = 0; i < light.groupTable.size(); i++) {
            int groupAddress = light.groupTable.get(i);
            BltcGroup group = BltcGroups.getInstance().getByMeshAddress(groupAddress);
            if (group != null) {
                if (!BltcGroups.getInstance().isExistInMembers(group, light.meshAddress)) {
                    group.addMemberAddr(light.meshAddress);
                }
            } else {
                group = createNewGroup(groupAddress);
                group.addMemberAddr(light.meshAddress);
                BltcGroups.getInstance().add(group);
            }
        }
    }
    /**
     * Returns null below 0x8000, the existing group when one has this address, or otherwise a new
     * default-named group that is not yet in the list, so the caller must add it.
     */
    public BltcGroup createNewGroup(int groupAddress) {
        if (groupAddress < 0x8000)
            return null;
        BltcGroup group = getByMeshAddress(groupAddress);
        if (group != null)
            return group;
        group = new BltcGroup();
        group.meshAddress = groupAddress;
        group.name = getGroupDefaultName(groupAddress - 0x8000);
        return group;
    }
    /**
     * Makes one light's membership match the list: each group whose address is in groups gains the
     * light, and every other group loses it. Addresses with no group in the list are not created
     * here.
     */
    public void updateGroupMember(int meshAddress, ArrayList<Integer> groups) {
        for (int i = 0; i < BltcGroups.getInstance().size(); i++) {
            BltcGroup group = BltcGroups.getInstance().get(i);
            if (groups.contains(group.meshAddress)) {
                if (!group.isMemberExist(meshAddress)) {
                    group.addMemberAddr(meshAddress);
                }
            } else {
                if (group.isMemberExist(meshAddress)) {
                    group.removeMemberAddr(meshAddress);
                }
            }
        }
    }

    /**
     * Merges an imported setting in two passes, first groups and members, then group scenes, so
     * the second pass can find groups created by the first. Members are only added, never removed,
     * and the names of existing groups are overwritten.
     */
    public void updateFromShareSetting(ParserSettingData.Setting setting) {
        Log.d(TAG, "updateFromShareSetting start");

        int group_id = 0;
        String group_name = null;

        // update group
        for(int i=0;i<setting.group.length;i++) {
            group_id = setting.group[i].id;
            group_name = setting.group[i].name;

            BltcGroup group = getByMeshAddress(group_id);

            // A group new to this device gets the shared members plus a night app scene, and a
            // night scene is pushed to any member light that lacks it. Member addresses with no
            // BltcLight are skipped.
            if (group == null) {
                group = new BltcGroup();
                group.meshAddress = group_id;
                group.name = group_name;
                add(group);

                //create group member
                for(int j=0;j<setting.group[i].list.length;j++) {
                    int groupMember = setting.group[i].list[j].id;
                    group.addMemberAddr(groupMember);
                }

                // add app scene to group
                BltcAppScene appScene = BltcSceneController.createNightAppScene();
                group.appScenes.add(appScene);
                // The night scene id is derived from the group address and app scene id; the same
                // id is then looked up on the group and on each member light.
                int nightSceneId = BltcSceneController.getSceneId(group.meshAddress, appScene.id);

                BltcScene groupScene = BltcSceneController.getScene(group.meshAddress, nightSceneId);

                // check if group has default scene
                // create default scene for group
                if (groupScene == null) {
                    BltcScene sceneNight = new BltcScene();
                    sceneNight = BltcSceneController.setNightScene(sceneNight, nightSceneId);
                    // add default scene to group's light if not exist
                    for (int j = 0; j < group.getMembersAddresses().size(); j++) {
                        int meshAddress = group.getMembersAddresses().get(j);
                        BltcScene lightScene = BltcSceneController.getScene(meshAddress, nightSceneId);
                        if (lightScene == null) {
                            BltcLight light = BltcLights.getInstance().getByMeshAddress(meshAddress);
                            if (light != null) {
                                light.scenes.add(sceneNight);
                            }
                        }
                    }
                }


            } else {
                // For an existing group, the name is replaced and missing members are appended;
                // members absent from the setting stay in the group.
                group.name = group_name;

                // new group member
                // if not exist group member, add it to group's member
                for(int j=0;j<setting.group[i].list.length;j++) {
                    int groupMember = setting.group[i].list[j].id;
                    if (!isExistInMembers(group, groupMember)) {
                        group.addMemberAddr(groupMember);
                    }
                }

            }

        }

        Log.d(TAG, "Update scene of groups");
        // group app scene
        for(int i = 0; i < setting.scene.length; i++) {
            // Only ids of 0x8000 and above are handled as group scene entries; lower ids are
            // skipped in this pass.
            if (setting.scene[i].id >= 0x8000) {

                BltcGroup group = getByMeshAddress(setting.scene[i].id);

                if (group == null) {
                    Log.e(TAG, "updateFromShareSetting, update group scene, got null group");
                    continue;
                }

                ParserSettingData.SceneData[] scenedata = setting.scene[i].scene;
                for(int j = 0; j < scenedata.length; j++) {
                    int scene_id = scenedata[j].scene_id;
                    // Maps the mesh scene id back to the group's app scene id by removing 8 per
                    // group index; for group 0x8002 and scene_id 21 this gives 21 - 2 * 8 = 5.
                    int app_scene_id = scene_id - (group.meshAddress - 0x8000) * 8;

                    ParserSettingData.SceneData sceneData = scenedata[j];

                    BltcAppScene appScene = BltcSceneController.getAppScene(group.appScenes, app_scene_id);

                    // if app scene is null, create new app scene and scene then add to group and light
                    if (appScene == null) {
                        // A new app scene is named from the setting, and each known member light
                        // without a scene of this id gets an empty BltcScene carrying only that
                        // id.
                        BltcAppScene groupAppscene = new BltcAppScene(sceneData.name, app_scene_id);
                        group.appScenes.add(groupAppscene);

                        ArrayList<Integer> groupMembers = group.getMembersAddresses();

                        for (int member_index = 0; member_index < groupMembers.size(); member_index++) {
                            int member = groupMembers.get(member_index);
                            BltcLight light = BltcLights.getInstance().getByMeshAddress(member);

                            // A member address with no BltcLight is skipped.
                            if (light == null) {
                                continue;
                            }
                            BltcScene lightScene = BltcSceneController.getScene(light.meshAddress, scene_id);
                            if (lightScene == null) {
                                BltcScene newLightScene = new BltcScene();
                                newLightScene.id = scene_id;
                                light.scenes.add(newLightScene);
                            }
                        }
                    } else {
                        // update group's app scene name
                        appScene.name = sceneData.name;
                    }
                }

                // sort app scene list
                Collections.sort(group.appScenes);
            }
        }

        Log.d(TAG, "updateFromShareSetting end");
    }

    /**
     * Builds one entry per group in list order, with member addresses in member order, in the same
     * shape that the group pass of updateFromShareSetting reads.
     */
    public ParserSettingData.Group[] convertToGroupSettingArray(){
        ParserSettingData.Group[] groupSettingArray = new ParserSettingData.Group[size()];
        for (int i = 0; i<size(); i++){
            BltcGroup group = get(i);
            ParserSettingData.Group group_setting = new ParserSettingData.Group();
            group_setting.id = group.meshAddress;
            group_setting.name = group.name;

            ParserSettingData.Member[] memberList = new ParserSettingData.Member[group.getMemberSize()];
            for(int j = 0; j < group.getMemberSize(); j++) {
                ParserSettingData.Member member = new ParserSettingData.Member();
                member.id = group.getMemberAddr(j);
                memberList[j] = member;
            }
            group_setting.list = memberList;
            groupSettingArray[i] = group_setting;
        }

        return groupSettingArray;
    }

    /**
     * Exports each group's app scenes except the night one, rebuilding each mesh scene id with
     * getSceneId. A group left with no exportable scenes gets no entry, so the result can be
     * shorter than size().
     */
    public ParserSettingData.Scene[] convertToGroupSceneSettingArray(){
        ArrayList<ParserSettingData.Scene> sceneSettingArray = new ArrayList<>();
        for (int i = 0; i< size(); i++){
            ParserSettingData.Scene scene_setting;

            BltcGroup group = get(i);
            scene_setting = new ParserSettingData.Scene();
            scene_setting.id = group.meshAddress;
            ArrayList<ParserSettingData.SceneData> scene_data = new ArrayList<>();
            for(int j = 0; j < group.appScenes.size(); j++) {
                try {
                    BltcAppScene appScene = group.appScenes.get(j);
                    if (!appScene.isNightAppScene()) {
                        ParserSettingData.SceneData groupdata = new ParserSettingData.SceneData();
                        groupdata.name = appScene.name;
                        groupdata.scene_id = BltcSceneController.getSceneId(group.meshAddress, appScene.id);
                        scene_data.add(groupdata);
                    }
                }catch (Exception e){
                    Log.d(TAG,"convertToLightSceneArray,"+e.toString());
                }
            }
            if (scene_data.size() > 0) {
                scene_setting.scene = scene_data.toArray(new ParserSettingData.SceneData[scene_data.size()]);
                sceneSettingArray.add(scene_setting);
            }
        }
        ParserSettingData.Scene[] scene_array = sceneSettingArray.toArray(new ParserSettingData.Scene[sceneSettingArray.size()]);

        return scene_array;
    }

}
