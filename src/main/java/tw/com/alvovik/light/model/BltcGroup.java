/*
 * Describes a light group by its mesh address: display settings with defaults, a list of member
 * light mesh addresses, and the group's schedule sets and app scenes. Member lookups are linear
 * scans over the address list, and light objects are fetched from BltcLights by address. The two
 * removeAll methods delete each scene or timer through DatabaseController, and timers also through
 * BltcTimers, before emptying the in-memory list.
 */
package tw.com.alvovik.light.model;

import java.io.Serializable;
import java.util.ArrayList;

import tw.com.alvovik.light.DataBase.DatabaseController;

public class BltcGroup implements Serializable {


    public static final int DEFAULT_BRIGHTNESS=50;
    public static final int DEFAULT_COLOR=0xff008000;
    public static final int DEFAULT_COLO_TEMPERATURE=50;


    public String name;
    public int meshAddress;
    public boolean on = true;
    public int color = DEFAULT_COLOR;
    public int brightness = DEFAULT_BRIGHTNESS;
    public Byte mode = 1;
    public int cycleTime = 0;
    public int colorTemperature = DEFAULT_COLO_TEMPERATURE;
    private ArrayList<Integer> membersAddresses = new ArrayList<>();
    public ArrayList<BltcScheduleSet> scheduleSets = new ArrayList<>();
    public ArrayList<BltcAppScene> appScenes = new ArrayList<>();

    private DatabaseController databaseController=DatabaseController.getInstance();

    public boolean isMemberExist(int meshAddr) {
        if (findMemberPosition(meshAddr) < 0) {
            return false;
        }
        return true;
    }

    public int findMemberPosition(int meshAddr) {
        for (int i = 0; i < membersAddresses.size(); i++) {
            // The Integer element is unboxed against the int parameter, so == compares values, not
            // references.
            if (membersAddresses.get(i) == meshAddr) {
                return i;
            }
        }
        return -1;
    }

    /**
     * pos is a list index, not a mesh address; an index outside the list throws.
     */
    public BltcLight getMemberLight(int pos) {
        return BltcLights.getInstance().getByMeshAddress(membersAddresses.get(pos));
    }

    public void addMemberAddr(int addr) {
        membersAddresses.add(addr);
    }

    public int getMemberAddr(int pos) {
        return membersAddresses.get(pos);
    }

    public int getMemberSize() {
        return membersAddresses.size();
    }

    public void removeMemberAddr(int addr) {
        for (int i = 0; i < membersAddresses.size(); i++) {
            if (membersAddresses.get(i) == addr) {
                // i is an int, so this calls remove(int index), not remove(Object).
                membersAddresses.remove(i);
            }
        }
    }

    /**
     * Returns the live list; setMembersAddresses likewise keeps the caller's list itself.
     */
    public ArrayList<Integer> getMembersAddresses() {
        return membersAddresses;
    }

    public void setMembersAddresses(ArrayList<Integer> membersAddresses) {
        this.membersAddresses = membersAddresses;
    }

    public void removeAllScene(){
        for(BltcAppScene appScene:appScenes){
            // Each scene is deleted from the database under this group's mesh address before the
            // in-memory list is cleared.
            databaseController.removeAppSceneAndScene(this.meshAddress,appScene);
        }
        appScenes.clear();
    }

    public void removeAllTimerAndScheduleSet(){
        // A copy: removing the timer also takes its set out of scheduleSets.
        for (BltcScheduleSet scheduleSet:new ArrayList<>(scheduleSets)){
            // The timer is found by the group's address and the schedule set's alarmIdStart.
            BltcTimers.BltcTimer timer=BltcTimers.getInstance().getTimer(this.meshAddress,scheduleSet.alarmIdStart);
            databaseController.removeTimerAndScheduleSet(timer);
            BltcTimers.getInstance().removeTimerAndScheduleSet(timer.name,timer.targetMeshAddr);
        }
        scheduleSets.clear();
    }

    public boolean isMemberEmpty() {
        return this.membersAddresses.size()==0;
    }
}
