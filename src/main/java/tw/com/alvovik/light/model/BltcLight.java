/*
 * Holds the state of one mesh light as public fields: its type codes, on/off state, color,
 * brightness, color temperature, connection status, schedule and scene lists, and group table.
 * Callers read and write the fields directly. The LightTable constructor copies only the stored
 * type, MAC address, mesh address and name, and every other field keeps its default.
 */
package tw.com.alvovik.light.model;

import com.telink.bluetooth.light.ConnectionStatus;

import java.io.Serializable;
import java.util.ArrayList;

import tw.com.alvovik.light.DataBase.LightTable;

public class BltcLight implements Serializable
{
	public static final int DEFAULT_BRIGHTNESS = 100;
	public static final int DEFAULT_COLOR = 0xFFFFFFFF;
	public static final int DEFAULT_COLOR_TEMPERATURE = 100;
	public static final int GROUP_TABLE_MAX_CNT = 8;
	public static final byte DEFAULT_MODE = 0x01;

	public enum LightType
	{
		/**
		 * The type codes have gaps (FIXTURE is 10, Switch is 20), so use getTypeCode rather than
		 * ordinal().
		 */
		SC(1), CCT(2), RGB(3), RGBW(4), RGBWW(5), DIMMER(6), FIXTURE(10), Single_Color(14), Dual_Color(15), Switch(20), UNKNOW(99);

		int typeCode;

		LightType(int typeCode)
		{
			this.typeCode = typeCode;
		}

		public int getTypeCode()
		{
			return typeCode;
		}
	}

	public enum SType
	{
		/**
		 * The codes run from -1 for UNKNOW upward by one, so each code is its ordinal minus one,
		 * e.g. BM021 has ordinal 1 and code 0.
		 */
		UNKNOW(-1), BM021(0), BM026_PA_OUTDOOR(1), BM026_NON_PA(2), GW_PA(3), GW_NON_PA(4), RC_BOARD_PA(5), RC_BOARD_NON_PA(6), E3_8266_BOARD(7), BM027_PA(8), BM027_NON_PA(9), BM020(10), BM023(11), BM025(12),
		BM026_PA(13), BM028_PA(14), BM028_NON_PA(15);

		int mCode;

		SType(int sType)
		{
			mCode = sType;
		}

		public int getCode()
		{
			return mCode;
		}
	}

	public LightType type = LightType.UNKNOW;	// Light type
	public SType sType = SType.UNKNOW;
	public byte mode = DEFAULT_MODE;
	public boolean on = true;					// Switch state
	public int color = DEFAULT_COLOR;			// Color
	public int brightness = DEFAULT_BRIGHTNESS;	// Brightness
	public int colorTemperature = DEFAULT_COLOR_TEMPERATURE;	// Color temperature
	public ConnectionStatus status = ConnectionStatus.OFFLINE;
	public ArrayList<BltcScheduleSet> scheduleSets = new ArrayList<BltcScheduleSet>();	// List of schedule sets
	public ArrayList<BltcAppScene> appScenes = new ArrayList<BltcAppScene>();
	public ArrayList<BltcScene> scenes = new ArrayList<BltcScene>();
	public int cycleTime = 0;
	public boolean dimmerLowPercent = false;
	public ArrayList<Integer> groupTable = new ArrayList<Integer>();

	public String macAddress;	// Mac address
	public String fwVer;		// 韧体版本
	public String name;			// Descriptive text
	public int chipType;
	public int meshAddress = 0;	// Mesh address
	public boolean nightLight = false;	// Night light
	public int otaCode;

	public BltcLight()
	{
		// Both start at -1 rather than the int default of 0.
		chipType = -1;
		otaCode = -1;
	}

	// Builds a light from a database light table
	public BltcLight(LightTable lt)
	{
		chipType = -1;
		otaCode = -1;
		// Maps the stored integer type through the BltcLights singleton.
		type = BltcLights.getInstance().getLightType(lt.type);
		macAddress = lt.macAddress;
		meshAddress = lt.meshAddress;
		name = lt.name;
	}
	
	public int validGroupAddressCnt() {
		int cnt = 0;
		for (int i=0; i<groupTable.size(); i++)
		{
			// Counts only entries from 0x8001 to 0x8010 inclusive; e.g. a table of 0x8001, 0xFFFF
			// and 0x8010 gives 2.
			if (groupTable.get(i)>=0x8001 && groupTable.get(i)<=0x8010)
				cnt++;
		}
		return cnt;
	}
}
