/*
 * Holds one `light_table` row: `uid`, type code, name, `meshAddress` and MAC string. It is filled
 * from a `BltcLight` by `updateTable`, which never writes `uid`. That leaves a new object's key at
 * 0 and keeps an existing row's key through updates.
 */
package tw.com.alvovik.light.DataBase;

import java.util.List;

import tw.com.alvovik.light.model.BltcAppScene;
import tw.com.alvovik.light.model.BltcLight;
import tw.com.alvovik.light.model.BltcScene;
import tw.com.alvovik.light.model.BltcScheduleSet;
import tw.com.alvovik.light.util.BltcDebug;

//get data from light.class
public class LightTable {

    public int uid;

    public int type;

    public String name;

    public int meshAddress;

    public String macAddress;

    /**
     * Matches the table name written into the DAO's SQL strings.
     */
    public static final String TABLE_NAME = "light_table";

    List<BltcScheduleSet> scheduleSets;

    List<BltcAppScene> appScenes;

    List<BltcScene> scenes;

    public LightTable(){
    }

    public LightTable(BltcLight bltcLight){
        updateTable(bltcLight);
    }

    public void updateTable(BltcLight bltcLight){
        type = bltcLight.type.getTypeCode();
        name = bltcLight.name;
        meshAddress = bltcLight.meshAddress;
        macAddress = bltcLight.macAddress;
        // A null MAC or one with no ':' is only logged; the value is stored as given.
        if(macAddress == null || macAddress.lastIndexOf(':') < 0){
            BltcDebug.DbgLog("LightTable", "abnormal mac string");
        }
    }
}
