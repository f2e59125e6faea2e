/*
 * Declares the Room reads and writes for the group_member table, where each row pairs a group
 * address with a member address under an auto-assigned uid. Both inserts use REPLACE, so a row
 * whose uid already exists overwrites the stored one, and every read builds fresh objects from the
 * rows it finds.
 */
package tw.com.alvovik.light.DataBase;

import android.arch.persistence.room.Dao;
import android.arch.persistence.room.Delete;
import android.arch.persistence.room.Insert;
import android.arch.persistence.room.Query;
import android.arch.persistence.room.Update;

import java.util.List;

import static android.arch.persistence.room.OnConflictStrategy.REPLACE;

@Dao
public interface GroupMemberDao {
    @Insert(onConflict = REPLACE)
    void insert(GroupMemberTable groupMember);

    @Insert(onConflict = REPLACE)
    void insertGroupMembers(List<GroupMemberTable> members);

    @Delete
    void delete(GroupMemberTable groupMember);

    @Update
    void update(GroupMemberTable groupMember);

    /**
     * Removes every membership row of one group in a single statement, whatever their uids.
     */
    @Query("DELETE FROM group_member WHERE groupAddr = :groupAddress")
    void deleteByGroupAddress(int groupAddress);

    @Query("DELETE FROM group_member WHERE memberAddr = :memberAddress")
    void deleteByMemberAddress(int memberAddress);

    @Query("DELETE FROM group_member")
    void removeAll();

    @Query("select * from group_member")
    List<GroupMemberTable> getAll();

    @Query("select * from group_member where groupAddr= :groupAddress")
    List<GroupMemberTable> getMembersOfGroup(int groupAddress);

    /**
     * Looks up the row for one group and member pair, or returns null when none exists.
     */
    @Query("select * from group_member where groupAddr= :groupAddress and memberAddr= :memberAddress ")
    GroupMemberTable getMemberTable(int groupAddress,int memberAddress);

    @Query("select * from group_member where memberAddr= :memberAddress")
    List<GroupMemberTable> getMembersByMemberAddress(int memberAddress);
}
