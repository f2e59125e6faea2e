/*
 * Row form of one scene stored for an owner address. update fills every column from a BltcScene
 * and derives uid from owner and scene id.
 */
package tw.com.alvovik.light.DataBase;

import tw.com.alvovik.light.model.BltcScene;

public class SceneTable {
	public static final String TABLE_NAME = "scene_table";

	public int uid; //write as (ownerAddress x 100 + sceneId)
	public int ownerAddress;
	public int id;
	public int color;
	public int brightness;
	public int colorTemperature;
	public int mode;
	public int cycleTime;

	public SceneTable(){}

	public SceneTable(int ownerAddress, BltcScene scene){
		update(ownerAddress, scene);
	}

	public void    update(int ownerAddress, BltcScene scene){
		// Example: ownerAddress 3 with scene id 5 gives uid 305.
		this.uid              = (ownerAddress*100+scene.id);
		this.ownerAddress     = ownerAddress;
		this.id               = scene.id;
		this.color            = scene.color;
		this.brightness       = scene.brightness;
		this.colorTemperature = scene.colorTemperature;
		this.mode             = scene.mode;
		this.cycleTime        = scene.cycleTime;
	}

	public byte getMode(){
		// Keeps only the low 8 bits: mode 200 returns byte -56, and setMode(-56) stores -56, which
		// reads back unchanged.
		return (byte)(0xff&mode);
	}

	public void setMode(byte mode){
		this.mode = mode;
	}
}
