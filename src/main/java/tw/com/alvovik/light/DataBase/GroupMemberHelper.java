/*
 * Keeps group membership rows in step with lists of member addresses, checking, adding, refreshing
 * and removing rows through groupMemberDao. updateMemberTables writes one row per listed member,
 * and removeMemberTable deletes one group and member pair when it exists.
 */
package tw.com.alvovik.light.DataBase;

import android.util.Log;

import java.util.List;

import tw.com.alvovik.light.model.BltcGroups;

public class GroupMemberHelper {
    private String TAG = getClass().getSimpleName();
    BtLightDatabase btLightDatabase;

    public GroupMemberHelper(BtLightDatabase btLightDatabase) {
        this.btLightDatabase = btLightDatabase;
    }

    /**
     * Returns true when both lists have the same size and every source address appears in
     * reloadList. For example, [3, 5] against [5, 3] passes, while [3, 5] against [3] fails on
     * size.
     */
    public boolean checkLoadCorrect(List<Integer> source, List<Integer> reloadList){
        if(source.size()!=reloadList.size()) {
            Log.d(TAG, "Size not correct");
            return false;
        }
        for(int member: source){
            if(!isExist(member,reloadList)){
                Log.d(TAG, "no match source members");
                return false;
            }
        }
        return true;
    }

    private boolean isExist(int member, List<Integer> members) {
        for (int m: members) {
            if(m == member)
                return true;
        }
        return false;
    }


    public void updateMemberTables(int group_meshAddress, List<Integer> members) {

        for(int member:members){
            // An existing pair is rewritten with the same addresses and updated by its uid; a
            // missing pair is inserted with uid 0, so the database assigns a new key.
            GroupMemberTable groupMemberTable= btLightDatabase.groupMemberDao().getMemberTable(group_meshAddress,member);
            if(groupMemberTable != null){
                groupMemberTable.update(group_meshAddress,member);
                btLightDatabase.groupMemberDao().update(groupMemberTable);
                continue;
            }
            GroupMemberTable memberTable = new GroupMemberTable(group_meshAddress,member);
            btLightDatabase.groupMemberDao().insert(memberTable);
        }
    }

    public void removeMemberTable(int group, int member){

        BltcGroups.getInstance().getByMeshAddress(group);
        GroupMemberTable memberTable = btLightDatabase.groupMemberDao().getMemberTable(group,member);
        if(memberTable != null){
            btLightDatabase.groupMemberDao().delete(memberTable);
        }
    }

}
