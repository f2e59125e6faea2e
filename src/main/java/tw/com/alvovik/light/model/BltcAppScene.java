/*
 * Names an app-level scene by a string and a numeric id; scenes sort by ascending id, and toString
 * prints the id in hex.
 */
package tw.com.alvovik.light.model;

import java.io.Serializable;

public class BltcAppScene implements Serializable,Comparable<BltcAppScene> {
    public String name;
    public int id;

    public BltcAppScene(String name,int id){
        this.name=name;
        this.id=id;
    }

    @Override
    public String toString() {
        StringBuilder builder=new StringBuilder();
        builder.append("AppScene,name="+name+",id=0x"+Integer.toHexString(id));
        return builder.toString();
    }

    /**
     * ids 1, 9, 17 and so on count as night scenes; a negative id gives a negative remainder, so
     * -7 % 8 is -7 and never matches.
     */
    public boolean isNightAppScene() {
        return id%8==1;
    }

    @Override
    public int compareTo(BltcAppScene o) {
        Integer o1=Integer.valueOf(id);
        Integer o2=Integer.valueOf(o.id);

        int result=o1.compareTo(o2);
        return result;
    }
}
