/*
 * Holds one lighting scene as stored on a light: its id, colour, brightness, colour temperature,
 * mode and cycle time, and it can be loaded from a SceneTable record. Scenes sort by ascending id,
 * and the static helpers convert between zero-based list indexes and one-based scene ids.
 */
package tw.com.alvovik.light.model;

import java.io.Serializable;

import tw.com.alvovik.light.DataBase.SceneTable;
import tw.com.alvovik.light.R;
import tw.com.alvovik.light.util.BltcUtil;

public class BltcScene implements Serializable, Comparable<BltcScene> {
    //smartLight, group or app scene
    public static final int NOT_USED = -1;

    public static final int SCENE_FULL = -99;

    public int id;
    //value (RGB)
    public int color = 0xFF808080;
    public int brightness = -1;
    public int colorTemperature = 50;

    public static final byte MODE_RGB = 0;
    public static final byte MODE_CT = MODE_RGB + 1;
    public static final byte MODE_BR = MODE_CT + 1;

    /**
     * As signed bytes the cycle modes are -128, -127 and -126, so each equals its non-cycle mode
     * plus -128.
     */
    public static final byte MODE_RGB_CYCLE = MODE_RGB + -128 ;
    public static final byte MODE_CT_CYCLE = MODE_RGB + -127 ;
    public static final byte MODE_BR_CYCLE = MODE_BR + -128;


    //0:RGB, 1:CT, 2:Birghtness, 128:RGBCycle, 129:CTCycle, 130:BrightnessCycle
    public byte mode = MODE_RGB;
    //Cycle time
    public int cycleTime = BltcUtil.getIntegerResource(R.integer.RGB_CYCLE_DEFAULT_SECOND);

    public BltcScene (){}

    //initialize from a DB record
    public BltcScene(SceneTable table)
    {
        this.id = table.id;
        this.color = table.color;
        this.brightness = table.brightness;
        this.colorTemperature = table.colorTemperature;
        this.mode = table.getMode();
        this.cycleTime = table.cycleTime;
    }

    @Override
    public String toString() {

        StringBuilder s =new StringBuilder();

        s.append("scene id=" + Integer.toString(id));
        s.append(",color=" + "0x" + Integer.toHexString(color));
        s.append(",brightness=" + Integer.toString(brightness));
        s.append(",CT=" + Integer.toString(colorTemperature));
        s.append(",mode=" + Integer.toString(mode));
        s.append(",cycleTime=" + Integer.toString(cycleTime));

        return s.toString();

    }

    @Override
    public int compareTo(BltcScene BltcScene) {
        // Subtracting ids gives ascending id order, e.g. ids 3 and 9 give -6, so 3 sorts first.
        return (id - BltcScene.id);
    }
    //index is zero-based, scene id starts from 1
    public static int indexToSceneId(int index)
    {
        // Example: index 0 maps to scene id 1, and sceneIdToIndex maps 1 back to 0.
        return index + 1;
    }
    public static int sceneIdToIndex(int sceneId){return sceneId - 1;}
}
