/*
 * Room entity for one row of group_member, pairing a group address with a member address under an
 * autoincrement uid that stays 0 on a new object until setUid is called.
 */
package tw.com.alvovik.light.DataBase;

import android.arch.persistence.room.ColumnInfo;
import android.arch.persistence.room.Entity;
import android.arch.persistence.room.PrimaryKey;

@Entity(tableName = GroupMemberTable.TABLE_NAME)
public class GroupMemberTable {
    public static final String TABLE_NAME = "group_member";

    /**
     * A uid of 0 is written as NULL on insert, so the database assigns the key.
     */
    @PrimaryKey(autoGenerate = true)
    private int uid;
    @ColumnInfo(name = "groupAddr")
    private int groupAddr;
    @ColumnInfo(name = "memberAddr")
    private int memberAddr;

    public GroupMemberTable(int groupAddr, int memberAddr) {
        update(groupAddr,memberAddr);
    }

    /**
     * Sets both addresses but leaves uid untouched, so a row already read keeps its key for
     * update.
     */
    public void update(int groupAddr, int memberAddr) {
        this.groupAddr = groupAddr;
        this.memberAddr = memberAddr;
    }

    public void setUid(int uid){this.uid = uid;}
    public int getUid(){return uid;}

    public void setGroupAddr(int groupAddr) {
        this.groupAddr = groupAddr;
    }

    public int getGroupAddr() {
        return groupAddr;
    }

    public void setMemberAddr(int memberAddr) {
        this.memberAddr = memberAddr;
    }

    public int getMemberAddr() {
        return memberAddr;
    }
}
