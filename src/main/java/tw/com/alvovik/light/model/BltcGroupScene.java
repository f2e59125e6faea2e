/*
 * Holds a name and a list of scene ids, with no behaviour.
 */
package tw.com.alvovik.light.model;

import java.io.Serializable;
import java.util.ArrayList;

public class BltcGroupScene implements Serializable {

    public String name;
    public ArrayList<Integer> sceneIds = new ArrayList<>();
}
