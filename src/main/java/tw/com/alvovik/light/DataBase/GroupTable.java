/*
 * Room entity for group_table, keyed by group address and holding a name, both copied from a
 * BltcGroup's meshAddress and name.
 */
package tw.com.alvovik.light.DataBase;

import android.arch.persistence.room.ColumnInfo;
import android.arch.persistence.room.Entity;
import android.arch.persistence.room.Ignore;
import android.arch.persistence.room.PrimaryKey;

import java.util.List;

import tw.com.alvovik.light.model.BltcGroup;

@Entity(tableName = GroupTable.TABLE_NAME)
public class GroupTable {
    public static final String TABLE_NAME = "group_table";

    @PrimaryKey()
    public int groupAddr;

    @ColumnInfo(name = "name")
    public String name;

    /**
     * Ignored lists are not stored, and rows read back leave them null.
     */
    @Ignore
    public List<GroupMemberTable> memberTables;

    @Ignore
    public List<AppSceneTable> appSceneTables;

    @Ignore
    public List<ScheduleSetTable> scheduleSetTables;

    public GroupTable(){

    }
    @Ignore
    public GroupTable(BltcGroup group){
        updateTable(group);

    }

    public void updateTable(BltcGroup group){

        groupAddr= group.meshAddress;
        name= group.name;

    }

}
