/*
 * Builds mesh control packets for lights and groups, sends them, and decodes the replies, through
 * one shared instance from getInstance. Outgoing requests are byte arrays passed to
 * TelinkLightService through sendCommand. Many use opcode 0xEA with 0x0A as the first byte and a
 * sub-command as the second. Replies arrive in performed, which dispatches by event type;
 * USER_ALL_NOTIFY replies are split again by their first byte, which is the request's sub-command
 * plus one. Decoded results go either to listener lists or to single callback fields that the
 * latest request overwrites. setDeviceId keeps pending renames that the later set-address reply
 * resolves.
 */
package tw.com.alvovik.light.MeshCommand;

import android.os.Build;

import com.telink.bluetooth.event.NotificationEvent;
import com.telink.bluetooth.light.GetAlarmNotificationParser;
import com.telink.bluetooth.light.NotificationInfo;
import com.telink.bluetooth.light.Opcode;
import com.telink.util.Event;
import com.telink.util.EventListener;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import tw.com.alvovik.light.TelinkLightApplication;
import tw.com.alvovik.light.TelinkLightService;
import tw.com.alvovik.light.model.BltcAlarmInfo;
import tw.com.alvovik.light.model.BltcGroups;
import tw.com.alvovik.light.model.BltcLight;
import tw.com.alvovik.light.model.BltcLights;
import tw.com.alvovik.light.model.BltcScene;
import tw.com.alvovik.light.model.BltcScheduleSet;
import tw.com.alvovik.light.model.BltcScheduleSetController;
import tw.com.alvovik.light.model.BltcTimers;
import tw.com.alvovik.light.util.BltcDebug;
import tw.com.alvovik.light.util.BltcUtil;

/**
 * Implements EventListener<String> so that the application calls performed for each notification
 * type registered in the constructor.
 */
public class BltcMeshCommand implements EventListener<String> {

    /**
     * Event type that the constructor binds to notifications with opcode BLE_GATT_OP_CTRL_DB;
     * performed decodes it into QueryStatusListener calls.
     */
    public final static String QUERY_STATUS_NOTIFY = "tw.com.alvovik.BT_Light.MeshCommand.BltcMeshCommand.QUERY_STATUS_NOTIFY";

    private static final String TAG = "MeshCommand";
    /**
     * Destination setAllOn uses to reach every device at once. 0xFFFF lies outside both the device
     * range 1..0xFF and the group range 0x8000..0xFFFE that addGroup checks.
     */
    public static final int ADDRESS_ALL_DEVICE = 0xFFFF;

    public static final byte ALARM_ACTION_OFF = 0x0;
    public static final byte ALARM_ACTION_ON = 0x1;
    public static final byte ALARM_ACTION_SCENE = 0x2;

    /**
     * Alarm operation codes written to byte 0 of each 0xE5 alarm packet. Add and change carry a
     * full 9-byte schedule; delete, enable and disable carry only an alarm id, padded to 8 bytes.
     */
    public static final byte ALARM_OP_ADD = 0x0;
    public static final byte ALARM_OP_DEL = 0x1;
    public static final byte ALARM_OP_CHANGE = 0x2;
    public static final byte ALARM_OP_ENABLE = 0x3;
    public static final byte ALARM_OP_DISABLE = 0x4;

    /**
     * Number of device addresses covered by one light-id table: table n holds addresses (n-1)*56+1
     * to n*56. Addresses 1..0xFF therefore need five tables, and the fifth holds only 225..255.
     */
    private static final int LIGHT_ID_TABLE_RANGE = 56;

    /**
     * Reply codes found in byte 0 of USER_ALL_NOTIFY params. Each is the sub-command of the
     * matching 0xEA request plus one; getMac sends 0x01 and its reply carries 2.
     */
    private static final int USER_ALL_RESPONSE_MAC = 2;
    private static final int USER_ALL_RESPONSE_GET_MESH_INFO = 4;
    private static final int USER_ALL_RESPONSE_SET_MESH_INFO = 6;
    private static final int USER_ALL_RESPONSE_GET_DEVICE_ID = 8;
    private static final int USER_ALL_RESPONSE_SET_MESH_ADDR = 10;
    private static final int USER_ALL_RESPONSE_GET_CYCLE_PATTERN = 0x11;
    private static final int USER_ALL_RESPONSE_SET_CYCLE_PATTERN = 0x13;

    /**
     * Replies to the five light-id table reads that lightId_GetTables sends with sub-commands
     * 0x1C, 0x1E, 0x20, 0x22 and 0x24.
     */
    private static final int USER_ALL_RESPONSE_GET_ID_TABLE_1 = 0x1D;
    private static final int USER_ALL_RESPONSE_GET_ID_TABLE_2 = 0x1F;
    private static final int USER_ALL_RESPONSE_GET_ID_TABLE_3 = 0x21;
    private static final int USER_ALL_RESPONSE_GET_ID_TABLE_4 = 0x23;
    private static final int USER_ALL_RESPONSE_GET_ID_TABLE_5 = 0x25;
    private static final int USER_ALL_RESPONSE_GET_GROUP_ID_TABLE = 0x27;

    /**
     * Replies to lightId_SetTable. Its sub-command is 0x32 + tableNo*2 for a zero-based tableNo,
     * so table index 0 sends 0x32 and is answered by 0x33.
     */
    private static final int USER_ALL_RESPONSE_SET_ID_TABLE_1 = 0x33;
    private static final int USER_ALL_RESPONSE_SET_ID_TABLE_2 = 0x35;
    private static final int USER_ALL_RESPONSE_SET_ID_TABLE_3 = 0x37;
    private static final int USER_ALL_RESPONSE_SET_ID_TABLE_4 = 0x39;
    private static final int USER_ALL_RESPONSE_SET_ID_TABLE_5 = 0x3B;
    private static final int USER_ALL_RESPONSE_SET_GROUP_ID_TABLE = 0x3D;

    /**
     * Timer table reads use sub-commands 0x47, 0x49 and 0x4B. Timer table writes use 0x4E +
     * tableNum*2, and each reply code is one higher.
     */
    private static final int USER_ALL_RESPONSE_GET_TIMER_ID_TABLE_1 = 0x48;
    private static final int USER_ALL_RESPONSE_GET_TIMER_ID_TABLE_2 = 0x4A;
    private static final int USER_ALL_RESPONSE_GET_TIMER_ID_TABLE_3 = 0x4C;
    private static final int USER_ALL_RESPONSE_SET_TIMER_ID_TABLE_1 = 0x4F;
    private static final int USER_ALL_RESPONSE_SET_TIMER_ID_TABLE_2 = 0x51;
    private static final int USER_ALL_RESPONSE_SET_TIMER_ID_TABLE_3 = 0x53;

    private static final int USER_ALL_RESPONSE_GET_SYNC_TABLE_SNO = 0x55;

    private static final int USER_ALL_RESPONSE_GET_ALARM_MAP_TABLE = 0x5B;

    private static final int USER_ALL_RESPONSE_GET_SCENE_MAP_TABLE = 0x59;

    /**
     * Single callback slots. Each request that takes a callback replaces the stored one, so only
     * the most recent caller hears the next reply of that kind.
     */
    GetPatternCallback getPatternCallback;
    private UpdateFwVerCallback updateFwVerCallback;
    private sno_ReceiveCallBack snoReceiveCallBack;
    private LightId_SetTableCallback lightId_SetTableCallback;
    private GroupId_SetTableCallback groupId_SetTableCallback;


    /**
     * Volatile so that the double-checked lazy creation in getInstance publishes a fully
     * constructed instance to other threads.
     */
    private static volatile BltcMeshCommand bltcMeshCommand;

    static public BltcMeshCommand getInstance() {
        // The unlocked check avoids taking the lock on every call once the instance exists. The
        // second check, inside the lock, stops two threads that both saw null from each creating
        // and registering an instance.
        if (bltcMeshCommand == null) {
            synchronized (BltcMeshCommand.class) {
                if (bltcMeshCommand == null) {
                    bltcMeshCommand = new BltcMeshCommand();
                }
            }
        }
        return bltcMeshCommand;
    }

    /**
     * Registers this object with the application for six notification types. It then binds opcode
     * BLE_GATT_OP_CTRL_DB to QUERY_STATUS_NOTIFY, so those status notifications arrive under that
     * event type, and registers for that type as well.
     */
    public BltcMeshCommand() {
        TelinkLightApplication.getApp().addEventListener("com.telink.bluetooth.light.EVENT_GET_TIME", this);
        TelinkLightApplication.getApp().addEventListener("com.telink.bluetooth.light.USER_ALL_NOTIFY", this);
        TelinkLightApplication.getApp().addEventListener("com.telink.bluetooth.light.GET_DEVICE_STATE", this);
        TelinkLightApplication.getApp().addEventListener("com.telink.bluetooth.light.EVENT_GET_SCENE", this);
        TelinkLightApplication.getApp().addEventListener("com.telink.bluetooth.light.EVENT_GET_GROUP", this);
        TelinkLightApplication.getApp().addEventListener("com.telink.bluetooth.light.EVENT_GET_ALARM", this);
        NotificationEvent.register(Opcode.BLE_GATT_OP_CTRL_DB, QUERY_STATUS_NOTIFY);
        TelinkLightApplication.getApp().addEventListener(QUERY_STATUS_NOTIFY, this);
    }

    public void setAllOn(boolean isOn) {
        setOn(ADDRESS_ALL_DEVICE, isOn, 0);
    }

    public void setOn(int meshAddr, boolean isOn) {
        setOn(meshAddr, isOn, 0);
    }

    /**
     * Sends 0xD0 with a 3-byte payload whose first byte is 1 for on and 0 for off; the other two
     * bytes stay zero.
     */
    public void setOn(int meshAddr, boolean isOn, int delay) {
        byte[] params = new byte[3];
        if (isOn) params[0] = 1;
        else params[0] = 0;
        this.sendCommand((byte) 0xD0, meshAddr, params);
    }

    /**
     * The first argument becomes the packet destination and must be a device address in 1..0xFF.
     * The second must be a group address in 0x8000..0xFFFE and is written little-endian after the
     * add flag 1. For example, addGroup(3, 0x8002) sends 0xD7 to 3 with {1, 0x02, 0x80}.
     * Out-of-range input returns false and sends nothing.
     */
    public boolean addGroup(int groupId, int meshAddress) {
        if (groupId < 1 || groupId > 0xFF || meshAddress < 0x8000 || meshAddress > 0xFFFE)
            return false;
        this.sendCommand((byte) 0xD7, groupId, new byte[]{1, (byte) meshAddress, (byte) (meshAddress >> 8)});
        return true;
    }

    /**
     * Same packet and range checks as addGroup, with flag 0 in the first byte instead of 1.
     */
    public boolean delGroup(int groupId, int meshAddress) {
        if (groupId < 1 || groupId > 0xFF || meshAddress < 0x8000 || meshAddress > 0xFFFE)
            return false;
        this.sendCommand((byte) 0xD7, groupId, new byte[]{0, (byte) meshAddress, (byte) (meshAddress >> 8)});
        return true;
    }

    /**
     * Sends 0xDD with no payload to one device address in 1..0xFF; any other address returns false
     * without sending.
     */
    public boolean getG8(int meshAddress) {
        if (meshAddress < 1 || meshAddress > 0xFF) return false;
        this.sendCommand((byte) 0xDD, meshAddress, new byte[]{});
        return true;
    }

    /**
     * Only the low 8 bits of brightness are sent, as the single 0xD2 payload byte.
     */
    public void setBrightness(int meshAddr, int brightness) {
        byte[] params = {(byte) brightness};
        this.sendCommand((byte) 0xD2, meshAddr, params);
    }

    /**
     * Sends 0xE2 with selector byte 0x05 followed by the low byte of the temperature value. It
     * calls the service directly, which is the same call sendCommand makes.
     */
    public void setColorTemperature(int meshAddr, int colorTemperature) {
        byte mask = 0x05;
        byte[] params = {mask, (byte) colorTemperature};
        TelinkLightService.Instance().sendCommandNoResponse((byte) 0xE2, meshAddr, params);
    }

    /**
     * Splits a 0xRRGGBB int into three bytes after selector 0x04, so 0x00FF8040 becomes {0x04,
     * 0xFF, 0x80, 0x40}. Bits above the lowest 24 are dropped.
     */
    public void setColor(int meshAddr, int color) {
        byte[] params = {0x04, (byte) (color >> 16), (byte) (color >> 8), (byte) color};
        TelinkLightService.Instance().sendCommandNoResponse((byte) 0xE2, meshAddr, params);
    }


    public void kickOut(int meshAddr) {
        sendCommand((byte) 0xE3, meshAddr, new byte[]{});
    }

    /**
     * Uses the same 0xE3 opcode as kickOut but with a 3-byte payload: 0, the low byte of region,
     * then 0 when bIsReset is true and 1 otherwise.
     */
    public void newKickOut(int meshAddr, int region, boolean bIsReset) {
        byte[] params = new byte[3];
        params[0] = 00;
        params[1] = (byte) (region & 0xFF);
        if (bIsReset)
            params[2] = 00;
        else
            params[2] = 01;
        sendCommand((byte) 0xE3, meshAddr, params);
    }

    /**
     * Programs a schedule as two device alarms, each sent as its own 0xE5 packet: one switches on
     * at the start time under alarmIdStart, and one switches off at the stop time under
     * alarmIdStop.
     */
    public void alarmAdd(int meshAddr, BltcScheduleSet schedule) {
        alarmAdd(meshAddr, getAlarmStartParams(ALARM_OP_ADD,schedule));
        alarmAdd(meshAddr, getAlarmStopParams(ALARM_OP_ADD,schedule));
    }

    public void alarmAdd(int meshAddr,byte[] params){
        sendCommand((byte) 0xE5, meshAddr, params);
    }

    /**
     * Builds the 9-byte 0xE5 payload for the start alarm. The bytes are op, alarm id, and a
     * command byte with the on bit. Next come either 0 and a weekday mask in week mode, or month
     * and day otherwise. Then hour and minute, then two zero bytes. The month byte is startMonth
     * plus one, the same offset setTime applies to Calendar.MONTH.
     */
    public byte[] getAlarmStartParams(Byte op,BltcScheduleSet schedule){
        byte[] params = new byte[9];
        params[0] = op;
        params[1] = (byte) (schedule.alarmIdStart & 0xFF);
        params[2] = getAlarmCmdByte(new Byte("1"), schedule);
        if (schedule.isWeekMode){
            params[3] = 0;
            params[4] = getAlarmWeekRepeat(schedule.weekSelectStart);
        }
        else{
            params[3] = (byte)((schedule.startMonth + 1) & 0xFF);
            params[4] = (byte)(schedule.startDay);
        }
        params[5] = (byte) schedule.startHour;
        params[6] = (byte) schedule.startMinute;
        params[7] = 0;
        params[8] = 0;
        return params;
    }
    /**
     * Mirror of getAlarmStartParams for the stop alarm. It uses alarmIdStop, the stop fields and
     * weekSelectStop, and a command byte without the on bit.
     */
    public byte[] getAlarmStopParams(Byte op,BltcScheduleSet schedule){
        byte[] params = new byte[9];
        params[0] = op;
        params[1] = (byte) (schedule.alarmIdStop & 0xFF);
        params[2] = getAlarmCmdByte(new Byte("0"), schedule);
        if (schedule.isWeekMode){
            params[3] = 0;
            params[4] = getAlarmWeekRepeat(schedule.weekSelectStop);
        }
        else{
            params[3] = (byte) ((schedule.stopMonth + 1) & 0xFF);
            params[4] = (byte) (schedule.stopDay);
        }
        params[5] = (byte) schedule.stopHour;
        params[6] = (byte) schedule.stopMinute;
        params[7] = 0;
        params[8] = 0;
        return params;
    }

    /**
     * Combines bit 0 from onOff (1 for the start alarm, 0 for the stop alarm), 0x10 for week mode
     * and 0x80 when the schedule is enabled. An enabled weekly start alarm gives 0x91.
     */
    private byte getAlarmCmdByte(Byte onOff, BltcScheduleSet schedule) {
        byte cmdByte = 0;
        cmdByte |= onOff;
        if (schedule.isWeekMode)
            cmdByte |= 0x10;
        if (schedule.enable)
            cmdByte |= 0x80;
        return cmdByte;
    }

    /**
     * Sets bit i for each selected entry i, so {true, false, true} gives 0x05. Entries from index
     * 8 on shift outside the byte and are dropped by the compound assignment's narrowing cast.
     */
    private byte getAlarmWeekRepeat(boolean[] weekSelectArray) {
        byte repeat = 0;
        for (int i = 0; i < weekSelectArray.length; i++) {
            if (weekSelectArray[i]) repeat |= (0x01 << i);
        }
        return repeat;
    }

    /**
     * Enables or disables both alarms of a schedule with two 8-byte 0xE5 packets. They differ only
     * in byte 1, which holds the start id in the first packet and the stop id in the second; the
     * other bytes stay zero.
     */
    public void alarmSetEnable(int meshAddr,boolean enable,BltcScheduleSet schedule){
        byte[] params = new byte[8];
        Arrays.fill(params,(byte)0);
        if (enable) params[0] = ALARM_OP_ENABLE;
        else params[0] = ALARM_OP_DISABLE;
        params[1] = (byte) (schedule.alarmIdStart & 0xFF);
        sendCommand((byte) 0xE5, meshAddr, params);
        params[1] = (byte) (schedule.alarmIdStop & 0xFF);
        sendCommand((byte) 0xE5, meshAddr, params);
    }

    /**
     * Sends both full alarm payloads with ALARM_OP_CHANGE in byte 0 instead of add, start first
     * and then stop, under the schedule's existing ids.
     */
    public void alarmChange(int meshAddr, BltcScheduleSet schedule) {
        Byte op = ALARM_OP_CHANGE;
        sendCommand((byte) 0xE5, meshAddr, getAlarmStartParams(op,schedule));
        sendCommand((byte) 0xE5, meshAddr, getAlarmStopParams(op,schedule));
    }

    public void alarmRemove(int meshAddr, BltcScheduleSet schedule) {
        alarmRemove(meshAddr, schedule.alarmIdStart);
        alarmRemove(meshAddr, schedule.alarmIdStop);
    }

    /**
     * Delete packet: ALARM_OP_DEL and the low byte of alarmId, padded with zeros to 8 bytes.
     */
    public void alarmRemove(int meshAddr, int alarmId) {
        byte params[] = new byte[8];
        Arrays.fill(params, (byte) 0);
        params[0] = ALARM_OP_DEL;
        params[1] = (byte) (alarmId & 0xFF);
        sendCommand((byte) 0xE5, meshAddr, params);
    }


    public String alarmInfoToString(GetAlarmNotificationParser.AlarmInfo alarmInfo) {
        String result = "Alarm,Id=" + alarmInfo.index;
        result += ",action=" + alarmInfo.action.toString();
        result += ",type=" + alarmInfo.type.toString();
        result += ",status=" + alarmInfo.status.toString();
        result += ",month=" + alarmInfo.getMonth();
        return result;
    }

    public interface AlarmReceiveListener {
        void onReceive(BltcAlarmInfo alarmInfo, int devAddr);
    }

    private ArrayList<AlarmReceiveListener> alarmReceiveListeners = new ArrayList<>();

    /**
     * Decodes params into a new BltcAlarmInfo. The same object goes to each non-null listener,
     * together with the replying device's address. performed calls this for EVENT_GET_ALARM.
     */
    public void alarmReceive(byte[] params, int meshAddr) {
        BltcAlarmInfo alarmInfo = new BltcAlarmInfo();
        alarmInfo.update(params);
        // A copy is walked: GetAlarmRunnable removes its listener from a background thread.
        for (AlarmReceiveListener listener : alarmReceiveListeners.toArray(new AlarmReceiveListener[0])) {
            if (listener != null) listener.onReceive(alarmInfo, meshAddr);
        }
    }

    public void alarmReceiveListenerAdd(AlarmReceiveListener listener) {
        alarmReceiveListeners.add(listener);
    }

    public void alarmReceiveListenerRemove(AlarmReceiveListener listener) {
        alarmReceiveListeners.remove(listener);
    }

    /**
     * Asks for the alarm map with sub-command 0x5A. The reply, code 0x5B, passes through
     * UserAllResponseParser to alarmReceiveMapTable with its code byte removed.
     */
    public void alarmGetMapTable(int meshAddr) {
        sendCommand((byte) 0xEA, meshAddr, new byte[]{0x0A, 0x5A});
    }

    public interface AlarmReceiveMapTableListener {
        void receiveAlarmIds(int meshAddr, List<Integer> alarmIds);
    }

    private ArrayList<AlarmReceiveMapTableListener> alarmReceiveMapTableListeners = new ArrayList<>();

    public void alarmReceiveMapTableListenerAdd(AlarmReceiveMapTableListener listener) {
        alarmReceiveMapTableListeners.add(listener);
    }

    public void alarmReceiveMapTableListenerRemove(AlarmReceiveMapTableListener listener) {
        alarmReceiveMapTableListeners.remove(listener);
    }

    /**
     * 收到列出所有开启的Alarm ID的Response
     */
    private void alarmReceiveMapTable(byte params[], int meshAddr) {
        // The code byte is already removed, so the bitmap starts at params[0]; it is decoded with
        // start value 1, as the scene map is. Listeners are called from the last index down, so
        // one that removes itself during its call does not cause the next one to be skipped.
        List<Integer> idList = BltcUtil.bitMapToIntList(params, 1);
        for (int i = alarmReceiveMapTableListeners.size() - 1; i >= 0; i--) {
            AlarmReceiveMapTableListener listener = alarmReceiveMapTableListeners.get(i);
            if (listener != null) listener.receiveAlarmIds(meshAddr, idList);
        }
        BltcDebug.DbgLog(TAG, "receive alarm map table, result=" + BltcUtil.intListToString(idList));
    }

    /**
     * Requests one alarm with opcode 0xE6 and payload {0x0A, low byte of alarmId}.
     */
    public void alarmGet(int meshAddr, int alarmId) {
        byte params[] = new byte[]{0xA, (byte) (alarmId & 0xFF)};
        sendCommand((byte) 0xE6, meshAddr, params);
    }

    /**
     * Sends the phone's current local time with opcode 0xE4 as 8 bytes. The bytes are the year's
     * low byte then its high byte, the one-based month, day, hour, minute and second. The last is
     * a flag: 0 when setRemoteDim is true, 1 otherwise.
     */
    public void setTime(int meshAddr, boolean setRemoteDim) {
        Calendar calendar = Calendar.getInstance();
        byte year = (byte) (calendar.get(Calendar.YEAR) & 0xFF);
        byte yearHigh = (byte) ((calendar.get(Calendar.YEAR) >> 8) & 0xFF);
        byte mon = (byte) ((calendar.get(Calendar.MONTH) + 1) & 0xFF);
        byte day = (byte) (calendar.get(Calendar.DAY_OF_MONTH) & 0xFF);
        byte hour = (byte) (calendar.get(Calendar.HOUR_OF_DAY) & 0xFF);
        byte min = (byte) (calendar.get(Calendar.MINUTE) & 0xFF);
        byte sec = (byte) (calendar.get(Calendar.SECOND) & 0xFF);
        byte flag = setRemoteDim ? (byte) 0 : (byte) 1;
        byte[] params = new byte[]{year, yearHigh, mon, day, hour, min, sec, flag};
        this.sendCommand((byte) 0xE4, meshAddr, params);
    }

    public void getTime(int meshAddr) {
        this.sendCommand((byte) 0xE8, meshAddr, new byte[]{});
    }


    /**
     * Null-safe minimum-length check, used before fixed-offset reads of reply bytes.
     */
    private static boolean hasLength(byte[] params, int length) {
        return params != null && params.length >= length;
    }

    /**
     * Reverses setTime's layout. The year is params[1]*256 + params[0] with both bytes unsigned,
     * so bytes 0x10, 0x08 give 0x0810. The month loses one for Calendar's zero-based field.
     * Milliseconds keep the current clock value, because only the listed fields are set. The
     * caller ensures at least 7 bytes.
     */
    private Calendar parseGetTimeNotify(byte[] params) {
        int year = (params[1] & 0xFF) * 256 + (params[0] & 0xFF);
        int month = params[2] - 1;
        byte day = params[3];
        byte hour = params[4];
        byte minute = params[5];
        byte second = params[6];
        Calendar calendar = Calendar.getInstance();
        calendar.set(year, month, day);
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, second);
        return calendar;
    }

    @Override
    public void performed(Event<String> event) {
        // Every registered type is cast to NotificationEvent. Only the low byte of the source
        // address is kept, so handlers below see addresses as their low 8 bits.
        NotificationEvent notification = (NotificationEvent) event;
        NotificationInfo notifyInfo = notification.getArgs();
        int deviceAddr = notifyInfo.src & 0xFF;
        byte[] params = notifyInfo.params;
        switch (event.getType()) {
            case "com.telink.bluetooth.light.EVENT_GET_TIME":
                if (!hasLength(params, 7)) break;
                Calendar receivedTime = parseGetTimeNotify(params);
                // Every registered time listener receives the same Calendar object.
                if (deviceTimeResponseListeners.size() > 0) {
                    for (DeviceTimeResponseListener listener : deviceTimeResponseListeners)
                        listener.timeResponse(deviceAddr, receivedTime);
                }
                break;
            case "com.telink.bluetooth.light.EVENT_GET_SCENE":
                scene_respondGet(params, deviceAddr);
                break;
            case "com.telink.bluetooth.light.EVENT_GET_ALARM":
                alarmReceive(params, deviceAddr);
                break;
            // Replies to 0xEA requests, which UserAllResponseParser splits again by their first
            // byte.
            case "com.telink.bluetooth.light.USER_ALL_NOTIFY":
                UserAllResponseParser(params, deviceAddr);
                break;
            case "com.telink.bluetooth.light.GET_DEVICE_STATE":
                getDeviceStateResponseParser(deviceAddr, params);
                break;
            case "com.telink.bluetooth.light.EVENT_GET_GROUP":
                // The payload is decoded by the event's own parse and cast, unchecked, to a list
                // of integers.
                receiveGetGroup(deviceAddr, (List<Integer>) notification.parse());
                break;
            case QUERY_STATUS_NOTIFY:
                if (!hasLength(params, 7)) break;
                BltcDebug.DbgLog(TAG, "QUERY_STATUS_NOTIFY event, deviceAddr=" + deviceAddr + ",params[]=" + com.telink.util.Arrays.bytesToHexString(params, ":"));
                // The first three bytes are packed in reversed order with 0xFF as the fourth byte;
                // BltcUtil.bytesToInt then turns them into the status value handed to listeners.
                byte tmp[] = {params[2], params[1], params[0], (byte) 0xFF};
                int status = BltcUtil.bytesToInt(tmp);
                BltcDebug.DbgLog("", "mQueryStatusListeners.size: " + mQueryStatusListeners.size());
                try {
                    // Walked from the end so that a listener may remove itself. An exception from
                    // any listener ends the loop, so entries at lower indices are not called for
                    // that event.
                    for (int i = mQueryStatusListeners.size() - 1; i >= 0; i--) {
                        BltcDebug.DbgLog("", "mQueryStatusListeners.i: " + i);
                        QueryStatusListener listener = mQueryStatusListeners.get(i);
                        if (null != listener)
                            listener.onReceivedStatus(deviceAddr, status, params[3] & 0xff, params[4] & 0xff, params[5], params[6] & 0xff);
                    }
                } catch (Exception e) {
                    e.getMessage();
                }
                break;
            default:
                BltcDebug.DbgLog(TAG, "no process, deviceAddr=0x" + Integer.toHexString(notifyInfo.src) + ". opcode=0x" + Integer.toHexString(notifyInfo.opcode) + ",params=" + BltcUtil.bytesToHex(params, ':'));
        }
    }

    public interface ReceiveGroupAddressListener {
        void receiveGroupAddr(int meshAddr, List<Integer> groupAddressList);
    }

    private ArrayList<ReceiveGroupAddressListener> receiveGroupAddressListeners = new ArrayList<>();

    public void addReceiveGroupAddressListener(ReceiveGroupAddressListener listener) {
        receiveGroupAddressListeners.add(listener);
    }

    public void removeReceiveGroupAddressListener(ReceiveGroupAddressListener listener) {
        receiveGroupAddressListeners.remove(listener);
    }

    private void receiveGetGroup(int meshAddr, List<Integer> groupAddressList) {
        BltcDebug.DbgLog(TAG, "receiveGetGroup, deviceAddr=" + meshAddr + ",group address list=" + Arrays.toString(groupAddressList.toArray()));
        // A copy is walked: GetG8Runnable removes its listener from a background thread.
        for (ReceiveGroupAddressListener listener : receiveGroupAddressListeners.toArray(new ReceiveGroupAddressListener[0])) {
            if (listener != null) listener.receiveGroupAddr(meshAddr, groupAddressList);
        }
    }


    public interface DeviceTimeResponseListener {
        void timeResponse(int meshAddr, Calendar calendar);
    }

    private ArrayList<DeviceTimeResponseListener> deviceTimeResponseListeners = new ArrayList<>();

    /**
     * Although named like the interface, this method registers a time listener; performed calls
     * each registered one for every time reply of at least 7 bytes.
     */
    public void DeviceTimeResponseListener(DeviceTimeResponseListener listener) {
        deviceTimeResponseListeners.add(listener);
    }


    /**
     * Requests the device's MAC with sub-command 0x01. The reply, code 2, reaches GetMacListeners
     * through userAllResponseMac.
     */
    public void getMac(int meshAddr) {
        this.sendCommand((byte) 0xEA, meshAddr, new byte[]{0x0A, 0x01});
    }

    /**
     * Sub-command 0x0B; yodoSoftwareResetLight sends the identical packet.
     */
    public void softwareResetLight(int meshAddr) {
        this.sendCommand((byte) 0xEA, meshAddr, new byte[]{0x0A, 0x0B});
    }

    public interface GetMeshCallback {
        void respondMesh(String meshId);
    }

    public void yodoSoftwareResetLight(int meshAddr) {
        this.sendCommand((byte) 0xEA, meshAddr, new byte[]{0x0A, 0x0B});
    }

    /**
     * Sends the same 0x01 request as getMac, so its reply is delivered to GetMacListeners.
     */
    public void yodoGetLightModel(int meshAddr) {
        this.sendCommand((byte) 0xEA, meshAddr, new byte[]{0x0A, 0x01});
    }

    /**
     * Packs the first four ASCII bytes of meshId and of mac after {0x0A, 0x05}. Both strings need
     * at least four characters, or indexing throws ArrayIndexOutOfBoundsException; longer strings
     * are cut. The reply, code 6, is only logged as success or fail.
     */
    public void yodoSetMesh(int meshAddr, String meshId, String mac) {
        byte[] params = new byte[10];
        byte[] meshId_Byte = null;
        byte[] mac_Byte = null;
        params[0] = 0xA;
        params[1] = 0x5;

        // StandardCharsets is not available before KitKat, so the charset is named by string
        // there. Its checked exception ends the call without sending.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            try {
                meshId_Byte = meshId.getBytes("US-ASCII");
                mac_Byte = mac.getBytes("US-ASCII");
            } catch (Exception e) {
                BltcDebug.DbgLog("yodoSetMesh", e.toString());
                return;
            }
        } else {
            meshId_Byte = meshId.getBytes(StandardCharsets.US_ASCII);
            mac_Byte = mac.getBytes(StandardCharsets.US_ASCII);
        }
        for (int i = 0; i < 4; i++) {
            params[i + 2] = meshId_Byte[i];
            params[i + 6] = mac_Byte[i];
        }
        this.sendCommand((byte) 0xEA, meshAddr, params);
    }

    /**
     * Sub-command 0x07. The reply's two address bytes are read little-endian and only logged.
     */
    public void getDeviceId(int meshAddr) {
        sendCommand((byte) 0xEA, meshAddr, new byte[]{0x0A, 0x07});
    }


    /**
     * Stores the callback that receives the next cycle-pattern reply, code 0x11.
     */
    public void getPattern(int meshAddr, GetPatternCallback callback) {
        sendCommand((byte) 0xEA, meshAddr, new byte[]{0x0A, 0x10});
        getPatternCallback = callback;
    }


    /**
     * pattern is widened unsigned, so 0xF0 arrives as 240; cycle stays a raw signed byte.
     */
    private void userAllResponseGetPattern(byte cycle, byte pattern) {
        if (getPatternCallback != null) getPatternCallback.respondPattern(cycle, pattern & 0xFF);
    }

    /**
     * Reads a little-endian address: {0x34, 0x12} gives 0x1234.
     */
    private void userAllResponseGetDeviceId(byte[] params) {
        int meshAddr = (params[0] & 0xFF) + (params[1] & 0xFF) * 256;
        BltcDebug.DbgLog("UserAll", String.format("Get Mesh Addr=0x%04X=%d", meshAddr, meshAddr));
    }

    /**
     * Asks the device at originalId to take newId. The payload is {0x0A, 0x09}, the MAC bytes in
     * reverse order at 2..7, then newId little-endian at 8 and 9, so 0x0102 gives 0x02, 0x01. A
     * SetIdData record is kept so that the reply, code 10, can find the light by MAC and update
     * its address. The MAC string must yield at most six bytes.
     */
    public void setDeviceId(int originalId, String mac, int newId) {
        byte[] params = new byte[10];
        byte[] macBytes = hexStringToByteArray(mac, ":");
        params[0] = 0xA;
        params[1] = 0x9;
        for (int i = 0; i < macBytes.length; i++) {
            params[i + 2] = macBytes[macBytes.length - 1 - i];
        }
        params[8] = (byte) (newId & 0xFF);
        params[9] = (byte) (newId/256 & 0xFF);
        sendCommand((byte) 0xEA, originalId, params);

        SetIdData setId = new SetIdData();
        setId.originalId = originalId;
        setId.newId = newId;
        setId.mac = mac;
        putSetIdData(setId);
    }

    /**
     * Removes every match of linkSymbol, treated as a regular expression, then turns each pair of
     * hex digits into one byte: "0A:1F" gives {0x0A, 0x1F}. The digit count left after removal
     * must be even, or charAt throws.
     */
    static byte[] hexStringToByteArray(String s, String linkSymbol) {
        s = s.replaceAll(linkSymbol, "");
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i + 1), 16));
        }
        return data;
    }

    /**
     * Encodes s as US-ASCII and reports whether the result has exactly targetLen bytes; it also
     * returns false when the charset lookup throws.
     */
    private boolean stringToAsciiByteArray(String s, int targetLen, byte[] outByteArray) {
        byte[] temp;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            try {
                temp = s.getBytes("US-ASCII");
            } catch (Exception e) {
                BltcDebug.DbgLog("stringToAsciiByteArray", e.toString());
                return false;
            }
        } else {
            temp = s.getBytes(StandardCharsets.US_ASCII);
        }
        if (temp.length != targetLen) return false;
        return true;
    }


    /**
     * Each case checks for the length it reads. A null reply, or one with only the code byte, is
     * dropped before the switch. All codes are below 0x80, so comparing the signed byte with them
     * is exact.
     */
    private void UserAllResponseParser(byte[] params, int meshAddr) {
        if (!hasLength(params, 1)) return;
        switch (params[0]) {
            case USER_ALL_RESPONSE_MAC:
                // Needs 10 bytes: the reversed MAC in 1..6, the type in 7, the owner address in 8
                // and the sub-type in 9.
                if (!hasLength(params, 10)) break;
                BltcDebug.DbgLog("UserAll", String.format("meshAddr=%d,mac=%02x:%02x:%02x:%02x:%02x:%02x", meshAddr, params[1], params[2], params[3], params[4], params[5], params[6]));
                userAllResponseMac(params, meshAddr);
                break;
            case USER_ALL_RESPONSE_GET_MESH_INFO:
                if (!hasLength(params, 5)) break;
                userAllResponseGetMeshInfo(new byte[]{params[1], params[2], params[3], params[4]});
                break;
            case USER_ALL_RESPONSE_SET_MESH_INFO:
                if (!hasLength(params, 2)) break;
                StringBuilder sb = new StringBuilder();
                sb.append("Set mesh info");
                if (params[1] == 0) sb.append(" success");
                else sb.append(" fail");
                BltcDebug.DbgLog("UserAll", sb.toString());
                break;
            case USER_ALL_RESPONSE_GET_DEVICE_ID:
                if (!hasLength(params, 3)) break;
                userAllResponseGetDeviceId(new byte[]{params[1], params[2]});
                break;
            // Rename reply. On success the device already answers from its new address, so the
            // pending record is found by newId. On failure it still answers from the old one, the
            // record is found by originalId, and that value is written back. For example,
            // setDeviceId(5, mac, 20) followed by a success reply from 20 sets the light with that
            // MAC to 20.
            case USER_ALL_RESPONSE_SET_MESH_ADDR:
                if (!hasLength(params, 2)) break;
                StringBuilder sb1 = new StringBuilder();
                sb1.append("Set mesh addr ");
                SetIdData setId;
                int newId;
                if (params[1] == 0) {
                    sb1.append("success, now id=" + Integer.toString(meshAddr));
                    setId = getSetIdDataByNewId(meshAddr);
                    // With no matching pending record, or below with no light for the recorded
                    // MAC, the case ends before anything is logged.
                    if (setId == null) break;
                    newId = setId.newId;
                } else {
                    sb1.append("fail, now id=" + Integer.toString(meshAddr));
                    setId = getSetIdDataByOriginalId(meshAddr);
                    if (setId == null) break;
                    newId = setId.originalId;
                }

                BltcLight light = BltcLights.getInstance().getByMacAddress(setId.mac);
                if (light == null) break;
                light.meshAddress = newId;

                sb1.append("\nLight , meshAddress=" + Integer.toString(light.meshAddress));
                sb1.append(",mac=" + light.macAddress);
                sb1.append("name=" + light.name);

                BltcDebug.DbgLog("UserAll", sb1.toString());

                break;

            case USER_ALL_RESPONSE_GET_CYCLE_PATTERN:
                if (!hasLength(params, 3)) break;
                userAllResponseGetPattern(params[1], params[2]);
                break;
            case USER_ALL_RESPONSE_SET_CYCLE_PATTERN:
                if (!hasLength(params, 2)) break;
                if (params[1] == 0) {
                    BltcDebug.DbgLog("UserAll", "Set Pattern, Set Cycle success");
                } else {
                    BltcDebug.DbgLog("UserAll", "Set Pattern, Set Cycle fail");
                }
                break;
            case USER_ALL_RESPONSE_GET_ID_TABLE_1:
                // Tables 1 to 4 carry seven bitmap bytes from index 2; params[1] is not used.
                if (!hasLength(params, 9)) break;
                lightId_GeTableResponse(1, new byte[]{params[2], params[3], params[4], params[5], params[6], params[7], params[8]});
                break;
            case USER_ALL_RESPONSE_GET_ID_TABLE_2:
                if (!hasLength(params, 9)) break;
                lightId_GeTableResponse(2, new byte[]{params[2], params[3], params[4], params[5], params[6], params[7], params[8]});
                break;
            case USER_ALL_RESPONSE_GET_ID_TABLE_3:
                if (!hasLength(params, 9)) break;
                lightId_GeTableResponse(3, new byte[]{params[2], params[3], params[4], params[5], params[6], params[7], params[8]});
                break;
            case USER_ALL_RESPONSE_GET_ID_TABLE_4:
                if (!hasLength(params, 9)) break;
                lightId_GeTableResponse(4, new byte[]{params[2], params[3], params[4], params[5], params[6], params[7], params[8]});
                break;
            case USER_ALL_RESPONSE_GET_ID_TABLE_5:
                // Table 5 carries only four bytes, since it covers the 31 addresses 225..255.
                if (!hasLength(params, 6)) break;
                lightId_GeTableResponse(5, new byte[]{params[2], params[3], params[4], params[5]});
                break;
            case USER_ALL_RESPONSE_GET_TIMER_ID_TABLE_1:
                // Timer table entries alternate target address and alarm id from index 2, so the
                // even indices are split from the odd ones here.
                if (!hasLength(params, 8)) break;
                timerId_GetTableResponse(1, new byte[]{params[2], params[4], params[6]}, new byte[]{params[3], params[5], params[7]});
                break;
            case USER_ALL_RESPONSE_GET_TIMER_ID_TABLE_2:
                if (!hasLength(params, 8)) break;
                timerId_GetTableResponse(2, new byte[]{params[2], params[4], params[6]}, new byte[]{params[3], params[5], params[7]});
                break;
            case USER_ALL_RESPONSE_GET_TIMER_ID_TABLE_3:
                if (!hasLength(params, 8)) break;
                timerId_GetTableResponse(3, new byte[]{params[2], params[4], params[6]}, new byte[]{params[3], params[5], params[7]});
                break;
            case USER_ALL_RESPONSE_GET_GROUP_ID_TABLE:
                // Two 2-byte maps, bytes 2–3 and bytes 4–5, are passed separately; the decoder
                // only reads the first.
                if (!hasLength(params, 6)) break;
                groupId_GetTableResponse(new byte[]{params[2], params[3]}, new byte[]{params[4], params[5]});
                break;
            case USER_ALL_RESPONSE_SET_ID_TABLE_1:
                if (!hasLength(params, 3)) break;
                lightId_SetTableResponse(1, params[1], params[2]);
                break;
            case USER_ALL_RESPONSE_SET_ID_TABLE_2:
                if (!hasLength(params, 3)) break;
                lightId_SetTableResponse(2, params[1], params[2]);
                break;
            case USER_ALL_RESPONSE_SET_ID_TABLE_3:
                if (!hasLength(params, 3)) break;
                lightId_SetTableResponse(3, params[1], params[2]);
                break;
            case USER_ALL_RESPONSE_SET_ID_TABLE_4:
                if (!hasLength(params, 3)) break;
                lightId_SetTableResponse(4, params[1], params[2]);
                break;
            case USER_ALL_RESPONSE_SET_ID_TABLE_5:
                if (!hasLength(params, 3)) break;
                lightId_SetTableResponse(5, params[1], params[2]);
                break;
            case USER_ALL_RESPONSE_SET_GROUP_ID_TABLE:
                if (!hasLength(params, 2)) break;
                groupId_SetTableResponse(params[1]);
                break;
            case USER_ALL_RESPONSE_SET_TIMER_ID_TABLE_1:
                if (!hasLength(params, 3)) break;
                timerId_SetTableResponse(1, params[1], params[2]);
                break;
            case USER_ALL_RESPONSE_SET_TIMER_ID_TABLE_2:
                break;
            case USER_ALL_RESPONSE_SET_TIMER_ID_TABLE_3:
                break;
            case USER_ALL_RESPONSE_GET_SYNC_TABLE_SNO:
                // The four sequence-number bytes after the code are copied out for sno_Parse.
                if (!hasLength(params, 5)) break;
                byte[] snoParam = new byte[4];
                for (int i = 0; i < snoParam.length; i++) {
                    snoParam[i] = params[i + 1];
                }
                sno_Parse(snoParam);
                break;
            case USER_ALL_RESPONSE_GET_SCENE_MAP_TABLE:
                // Map replies are copied without any length check beyond the code byte; a reply
                // with nothing after the code gives an empty array.
                byte[] sceneParam = new byte[params.length - 1];
                for (int i = 0; i < sceneParam.length; i++)
                    sceneParam[i] = params[i + 1];
                scene_ReceiveSceneMapTable(sceneParam, meshAddr);
                break;
            case USER_ALL_RESPONSE_GET_ALARM_MAP_TABLE:
                byte[] alarmMapParam = new byte[params.length - 1];
                for (int i = 0; i < alarmMapParam.length; i++)
                    alarmMapParam[i] = params[i + 1];
                alarmReceiveMapTable(alarmMapParam, meshAddr);
                break;
            default:
                BltcDebug.DbgLog("User All", "default " + com.telink.util.Arrays.bytesToHexString(params, ":"));
                break;
        }
    }

    /**
     * Sends sub-command 0x03 and keeps the callback for the four-byte reply, code 4, which
     * userAllResponseGetMeshInfo decodes as UTF-8.
     */
    public void getMeshInfo(int meshAddr, GetMeshCallback callback) {
        sendCommand((byte) 0xEA, meshAddr, new byte[]{0x0A, 0x03});
        getMeshCallback = callback;
    }

    private GetMeshCallback getMeshCallback = null;

    /**
     * If decoding throws, the callback still runs with the initial value.
     */
    private void userAllResponseGetMeshInfo(byte[] params) {
        String value = "";
        try {
            value = new String(params, "UTF-8");
        } catch (Exception e) {
            BltcDebug.DbgLog("MeshCommand", e.toString());
        }
        if (getMeshCallback != null) getMeshCallback.respondMesh(value);
    }

    private ArrayList<GetMacListener> getMacListeners = new ArrayList<>();

    public interface GetMacListener {
        void receivceMac(int addr, String mac, BltcLight.LightType type, BltcLight.SType sType);
    }

    /**
     * Adds a listener only once. The same lock guards dispatch in userAllResponseMac, so adding or
     * removing waits while a reply is being delivered.
     */
    public void addGetMacListener(GetMacListener listener) {
        synchronized (getMacListeners) {
            if (!getMacListeners.contains(listener)) {
                getMacListeners.add(listener);
                BltcDebug.DbgLog(TAG, "addGetMacListener, getMacListeners.size()=" + getMacListeners.size());
            } else {
                BltcDebug.DbgLog(TAG, "addGetMacListener, listener already exist");
            }
        }
    }

    public void removeGetMacListener(GetMacListener listener) {
        synchronized (getMacListeners) {
            getMacListeners.remove(listener);
            BltcDebug.DbgLog(TAG, "remove GetMacListener, getMacListeners.size()=" + getMacListeners.size());
        }
    }

    /**
     * Reverses the six MAC bytes to undo the device's byte order, then formats them with ':'
     * separators. The device type comes from the low 7 bits of byte 7. The address given to
     * listeners is byte 8 of the payload, not the event's source address.
     */
    private void userAllResponseMac(byte[] params, int meshAddr) {
        byte[] macArray = new byte[6];
        for (int i = 0; i < 6; i++) macArray[i] = params[i + 1];
        macArray = BltcUtil.byteArrayReverse(macArray);
        BltcLight.LightType lightType = BltcLights.getInstance().getLightType(params[7] & 0x7F);
        String macString = BltcUtil.bytesToHex(macArray, ':');
        int receivedDevAddr = params[8] & 0xFF;
        int sTypeId = params[9] & 0xFF;
        BltcLight.SType sType = BltcLights.getInstance().getStype(sTypeId);
        BltcDebug.DbgLog(TAG, "userAllResponseMac, ownerAddr=" + receivedDevAddr + ",mac=" + macString + ",type=" + lightType.name() + ",sType=" + sType.name());
        synchronized (getMacListeners) {
            // Walked from the end so that a listener can remove itself in its callback. That
            // removal runs on the thread already holding the lock, so it does not block.
            for (int i = getMacListeners.size() - 1; i >= 0; i--) {
                GetMacListener listener = getMacListeners.get(i);
                if (listener != null)
                    listener.receivceMac(receivedDevAddr, macString, lightType, sType);
            }
        }
    }

    public interface UpdateFwVerCallback {
        void updateFwVer(int deviceMeshId, String fwVer);
    }

    public void setUpdateFwVerCallback(UpdateFwVerCallback updateFwVerCallback) {
        this.updateFwVerCallback = updateFwVerCallback;
    }

    /**
     * Pending rename from setDeviceId, matched by UserAllResponseParser on either its original or
     * its new address.
     */
    private class SetIdData {
        public int originalId;
        public int newId;
        public String mac = "";
    }

    /**
     * One record is added per setDeviceId call. Lookups return the first match in insertion order,
     * so repeated renames involving the same address find the oldest record.
     */
    private ArrayList<SetIdData> setIdContainer = new ArrayList<>();

    private void putSetIdData(SetIdData setId) {
        setIdContainer.add(setId);
    }

    private SetIdData getSetIdDataByOriginalId(int originalId) {
        for (SetIdData setId : setIdContainer) {
            if (setId.originalId == originalId) return setId;
        }
        return null;
    }

    private SetIdData getSetIdDataByNewId(int newId) {
        for (SetIdData setId : setIdContainer) {
            if (setId.newId == newId) return setId;
        }
        return null;
    }

    private void deleteSetIdData(SetIdData setId) {
        setIdContainer.remove(setId);
    }

    public interface sno_ReceiveCallBack {
        void sno_Receive(long sno);
    }

    /**
     * Sends the sequence-number request, sub-command 0x54, to address 0, then keeps the callback
     * for the reply, code 0x55.
     */
    public void sno_Get(sno_ReceiveCallBack snoReceiveCallBack) {
        sendCommand((byte) 0xEA, 0, new byte[]{0x0A, 0x54});
        this.snoReceiveCallBack = snoReceiveCallBack;
    }

    private void sno_Parse(byte[] params) {
        // Converts the four copied bytes with BltcUtil.bytesToLong; the boxed result is unboxed
        // for the callback.
        Long sno = BltcUtil.bytesToLong(params);
        if (snoReceiveCallBack != null) snoReceiveCallBack.sno_Receive(sno);
    }

    /**
     * Result codes of table writes; converToSetTableResult maps each raw reply byte to one of
     * them.
     */
    public enum SetTableResult {
        SUCCESS(0),
        TABLE_USED(0xFE),
        TABLE_BUSY(0xFD),
        FAIL(0xFF);

        private final int result;

        SetTableResult(int result) {
            this.result = result;
        }

        public int getValue() {
            return result;
        }

    }

    public interface LightId_SetTableCallback {
        /**
         * @param tableNo 目前收到的是第N個Table的回應
         * @param result  回應的結果
         * @param index   回應的Type Index
         */
        void lightId_SetTableResponse(int tableNo, SetTableResult result, int index);
    }

    /**
     * Sorts every known light into its address table, builds a 5-bit mask of the tables in use,
     * and sends one write per used table in ascending order. Only the first write carries the 0x80
     * flag. For example, lights at 3 and 60 fall into tables 1 and 2, giving mask 0x03: index 0 is
     * sent with 0x83 and index 1 with 0x03. Lights outside 1..0xFF are left out.
     */
    public void lightId_SetTables(LightId_SetTableCallback lightId_SetTableCallback) {
        this.lightId_SetTableCallback = lightId_SetTableCallback;
        ArrayList<ArrayList<Integer>> tableArray = new ArrayList<ArrayList<Integer>>();
        for (int i = 0; i < 5; i++) {
            ArrayList<Integer> subArray = new ArrayList<>();
            tableArray.add(subArray);
        }
        BltcLights lights = BltcLights.getInstance();
        byte tableSet = 0;
        for (int i = 0; i < lights.size(); i++) {
            BltcLight light = lights.get(i);
            int tableNo = lightId_checkTableNo(light.meshAddress);
            if (tableNo > 0 && tableNo <= 5) {
                tableSet |= (1 << (tableNo - 1));
                tableArray.get(tableNo - 1).add(light.meshAddress);
            }
        }
        boolean isFirst = true;
        for (int i = 0; i < 5; i++) {
            // tableSet uses only bits 0..4, so the masked byte is never negative and the
            // greater-than-zero test works as a plain bit test.
            byte mask = (byte) ((byte) (0x01 << i) & tableSet);
            if (mask > 0) {
                lightId_SetTable(i, tableSet, tableArray.get(i), isFirst);
                isFirst = false;
            }
        }
    }

    /**
     * Maps 1..56 to 1 and 57..112 to 2, and so on up to 5 for 225..255; anything outside 1..0xFF
     * gives 0.
     */
    private int lightId_checkTableNo(int address) {
        if (address < 1 || address > 0xFF) return 0;
        int tableNo = (int) ((address - 1) / LIGHT_ID_TABLE_RANGE);
        return tableNo + 1;
    }

    /**
     * tableNo is zero-based here. Each address is set in a 7-byte map, with tableNo*56+1, the
     * table's lowest address, as the base passed to setBitMap. The payload {0x0A, 0x32 +
     * tableNo*2, mask, seven map bytes} goes to address 0, and isEnable adds 0x80 to the mask
     * byte.
     */
    private void lightId_SetTable(int tableNo, byte tableSet, ArrayList<Integer> idList, boolean isEnable) {
        byte[] idTable = new byte[7];
        Arrays.fill(idTable, (byte) 0x00);
        for (Integer addr : idList) {
            BltcUtil.setBitMap(idTable, addr, tableNo * LIGHT_ID_TABLE_RANGE + 1);
        }
        byte[] params = new byte[10];
        params[0] = 0xA;
        params[1] = (byte) (0x32 + tableNo * 2);
        params[2] = tableSet;
        if (isEnable) params[2] |= 0x80;
        for (int i = 0; i < idTable.length; i++) params[i + 3] = idTable[i];
        sendCommand((byte) 0xEA, 0, params);
        BltcDebug.DbgLog(TAG, "lightId_SetTable,tableNo=" + tableNo + ",index=" + tableSet + ",Params=" + BltcUtil.bytesToHex(params, ','));
        BltcDebug.DbgLog(TAG, "lightId_SetTable,addr list=" + BltcUtil.intListToString(idList));
    }

    private SetTableResult converToSetTableResult(byte value) {
        // Codes other than the four listed keep the FAIL default.
        SetTableResult retVal = SetTableResult.FAIL;
        switch (value) {
            case (byte) 0x00:
                retVal = SetTableResult.SUCCESS;
                break;
            case (byte) 0xFF:
                retVal = SetTableResult.FAIL;
                break;
            case (byte) 0xFE:
                retVal = SetTableResult.TABLE_USED;
                break;
            case (byte) 0xFD:
                retVal = SetTableResult.TABLE_BUSY;
                break;
        }
        return retVal;
    }

    /**
     * index is a signed byte widened to int, so raw values of 0x80 and above arrive negative.
     */
    private void lightId_SetTableResponse(int tableNo, byte result, byte index) {
        SetTableResult resultItem = converToSetTableResult(result);
        if (lightId_SetTableCallback != null)
            lightId_SetTableCallback.lightId_SetTableResponse(tableNo, resultItem, index);
    }

    /**
     * Requests all five light-id tables at once; each reply then overwrites its own slice of
     * lightId_Tables.
     */
    public void lightId_GetTables() {
        BltcDebug.DbgLog(TAG, "lightId_GetTables");
        sendCommand((byte) 0xEA, 0, new byte[]{0x0A, 0x1C});
        sendCommand((byte) 0xEA, 0, new byte[]{0x0A, 0x1E});
        sendCommand((byte) 0xEA, 0, new byte[]{0x0A, 0x20});
        sendCommand((byte) 0xEA, 0, new byte[]{0x0A, 0x22});
        sendCommand((byte) 0xEA, 0, new byte[]{0x0A, 0x24});
    }


    /**
     * Cache of the light-id tables. Tables 1 to 4 take 7 bytes each at (tableNo-1)*7, and table 5
     * takes bytes 28..31, for 32 bytes in all.
     */
    private byte[] lightId_Tables = new byte[32];
    private byte[] groupId_Tables = new byte[2];

    /**
     * After storing one table's bytes, the whole 32-byte cache is decoded. The logged list
     * therefore covers every table received so far, and bits from earlier replies remain until
     * that table is overwritten.
     */
    private void lightId_GeTableResponse(int tableNo, byte[] params) {
        if (tableNo == 3) {
            BltcDebug.DbgLog("MeshCommand", "for break point");
        }
        for (int i = 0; i < params.length; i++) {
            lightId_Tables[(tableNo - 1) * 7 + i] = params[i];
        }
        ArrayList<Integer> addrList = BltcUtil.bitMapToIntList(lightId_Tables, 1);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < addrList.size(); i++) {
            int addr = addrList.get(i);
            if (i == 0) sb.append(Integer.toString(addr));
            else sb.append("," + Integer.toString(addr));
        }
        BltcDebug.DbgLog("lightId_GeTableResponse", "receiveLightIdTable " + tableNo + ",addr list=" + sb.toString());
    }

    public interface GroupId_SetTableCallback {
        void groupId_SetTableResponse(SetTableResult result);
    }

    /**
     * Sets the group addresses in a 2-byte map, room for 16 bits, based at 0x8001. It sends {0x0A,
     * 0x3C, 0x81, map, 0, 0} to address 0 and stores the callback for the reply, code 0x3D.
     */
    private void groupId_SetTable(ArrayList<Integer> idList, GroupId_SetTableCallback callback) {
        byte[] idTable = new byte[2];
        for (Integer addr : idList) {
            BltcUtil.setBitMap(idTable, addr, 0x8001);
        }
        byte[] params = new byte[7];
        params[0] = 0xA;
        params[1] = (byte) 0x3C;
        params[2] = (byte) 0x81;
        params[3] = idTable[0];
        params[4] = idTable[1];
        params[5] = 0;
        params[6] = 0;
        sendCommand((byte) 0xEA, 0, params);
        groupId_SetTableCallback = callback;
    }

    /**
     * Collects the address of every group in BltcGroups and writes them all as a single table.
     */
    public void groupId_SetTable(GroupId_SetTableCallback callback) {
        ArrayList<Integer> addrList = new ArrayList<>();
        BltcGroups groups = BltcGroups.getInstance();
        for (int i = 0; i < groups.size(); i++) {
            addrList.add(groups.get(i).meshAddress);
        }
        groupId_SetTable(addrList, callback);
    }

    private void groupId_SetTableResponse(byte result) {
        SetTableResult resultItem = converToSetTableResult(result);
        if (groupId_SetTableCallback != null)
            groupId_SetTableCallback.groupId_SetTableResponse(resultItem);
    }


    /**
     * The reply, code 0x27, is decoded by groupId_GetTableResponse, which only logs the group list
     * built from the first two map bytes.
     */
    public void groupId_GetTable() {
        sendCommand((byte) 0xEA, 0, new byte[]{0x0A, 0x26});
    }
    

    private void groupId_GetTableResponse(byte[] groupMaps32, byte[] groupMaps32768) {
        ArrayList<Integer> groupAddrList_32 = BltcUtil.bitMapToIntList(groupMaps32, 0x8001);
        BltcDebug.DbgLog("MeshCommand", "groupId_GetTableResponse,GroupMap=" + BltcUtil.bytesToHex(groupMaps32, ','));
        BltcDebug.DbgLog("MeshCommand", "groupId_GetTableResponse,Group Id list=" + BltcUtil.intListToString(groupAddrList_32));
    }


    /**
     * Writes the timer tables, three timers per table. The type byte is a mask of the tables in
     * use: 1 to 3 timers give 1, 4 to 6 give 3, more give 7. Each timer adds its target address
     * and its schedule's start alarm id. For example, five timers send table 0 with three entries
     * and type 0x83, then table 1 with two entries and type 0x03. With no timers nothing is sent.
     */
    public void timerId_SetTable() {
        BltcTimers timers = BltcTimers.getInstance();
        if (timers.size() == 0) return;
        int typeIndex;
        if (timers.size() > 0 && timers.size() <= 3) typeIndex = 1;
        else if (timers.size() > 3 && timers.size() <= 6) typeIndex = 3;
        else typeIndex = 7;
        byte type = (byte) typeIndex;
        ArrayList<Integer> addrList = new ArrayList<>();
        ArrayList<Integer> alarmIdList = new ArrayList<>();
        boolean isFirst = true;
        BltcScheduleSetController controller = BltcScheduleSetController.getInstance();
        int tableId = 0;
        for (int i = 0; i < timers.size(); i++) {
            BltcTimers.BltcTimer timer = timers.getTimer(i);
            addrList.add(timer.targetMeshAddr);
            BltcScheduleSet schedule = controller.getSchebuleSet(timer);
            alarmIdList.add(schedule.alarmIdStart);
            if (addrList.size() == 3) {
                if (isFirst) {
                    timerId_SetTable(tableId, (byte) (type | 0x80), addrList, alarmIdList);
                    isFirst = false;
                } else {
                    timerId_SetTable(tableId, type, addrList, alarmIdList);
                }
                tableId++;
                addrList = new ArrayList<>();
                alarmIdList = new ArrayList<>();
            }
        }
        // Timers that did not fill a table of three go out in one last, partly filled table.
        if (addrList.size() > 0) {
            if (isFirst) {
                timerId_SetTable(tableId, (byte) (type | 0x80), addrList, alarmIdList);
            } else {
                timerId_SetTable(tableId, type, addrList, alarmIdList);
            }
        }
    }

    /**
     * The payload is {0x0A, 0x4E + tableNum*2, type, three address/id pairs}. Each pair holds the
     * address's low byte and the alarm id, with 0x80 added to the id for addresses of 0x8000 and
     * up. Unused pairs stay zero. Target 0x8003 with id 5 becomes 0x03, 0x85.
     */
    private void timerId_SetTable(int tableNum, byte type, ArrayList<Integer> targetAddrList, ArrayList<Integer> alarmIdList) {
        byte[] params = new byte[9];
        params[0] = 0xA;
        params[1] = (byte) (0x4E + tableNum * 2);
        params[2] = type;
        for (int i = 0; i < targetAddrList.size() && i < 3; i++) {
            params[3 + i * 2] = (byte) (targetAddrList.get(i) & 0xFF);
            params[3 + i * 2 + 1] = (byte) (alarmIdList.get(i) & 0xFF);
            if (targetAddrList.get(i) >= 0x8000) {
                params[3 + i * 2 + 1] |= 0x80;
            }
        }
        sendCommand((byte) 0xEA, 0, params);
        BltcDebug.DbgLog(TAG, "timerId_SetTable,table num=" + tableNum + ",params=" + BltcUtil.bytesToHex(params, ','));
    }

    private void timerId_SetTableResponse(int tableNum, byte result, byte alarmID) {
        SetTableResult resultItem = converToSetTableResult(result);
        BltcDebug.DbgLog(TAG, "timerId_SetTableResponse,tableNum=" + tableNum + ",result=" + resultItem + "(" + resultItem.getValue() + "),flag=" + alarmID);
    }

    /**
     * Requests all three timer tables, with sub-commands 0x47, 0x49 and 0x4B.
     */
    public void timerId_GetTable() {
        sendCommand((byte) 0xEA, 0, new byte[]{0x0A, 0x47});
        sendCommand((byte) 0xEA, 0, new byte[]{0x0A, 0x49});
        sendCommand((byte) 0xEA, 0, new byte[]{0x0A, 0x4B});
        BltcDebug.DbgLog(TAG, "Get 3 timer id table");
    }

    /**
     * Rebuilds timers from the pairs written by timerId_SetTable, so 0x03 with 0x85 becomes target
     * 0x8003 with alarm id 5. A zero address byte marks an empty slot and is skipped.
     */
    private void timerId_GetTableResponse(int tableNum, byte[] targetMashAddrArray, byte[] alarmIdArray) {
        ArrayList<BltcTimers.BltcTimer> timerArray = new ArrayList<>();
        for (int i = 0; i < targetMashAddrArray.length; i++) {
            int meshAddr;
            if (targetMashAddrArray[i] > 0) {
                BltcTimers.BltcTimer timer = BltcTimers.getInstance().createBltcTimer("");
                meshAddr = targetMashAddrArray[i];
                // the high bit of the alarm id marks a group address
                if ((alarmIdArray[i] & 0xFFFFFF80) !=0) {
                    meshAddr += 0x8000;
                }
                timer.targetMeshAddr = meshAddr;
                timer.alarmIdStart = (alarmIdArray[i] & 0x7F);
                timerArray.add(timer);
                BltcDebug.DbgLog(TAG, "Get Timer ID Table," +
                        "raw=(" + BltcUtil.bytesToHex(new byte[]{targetMashAddrArray[i], alarmIdArray[i]}, ',') + ")," +
                        "targetMeshAddr=" + timer.targetMeshAddr + "," +
                        "alarm ID=" + timer.alarmIdStart);
            }
        }
    }

    /*---------------------  Scene ----------------------*/

    private byte[] scene_ToParams(int alarmId, BltcScene scene) {
        // Seven bytes: id, brightness, the red, green and blue bytes of a 0xRRGGBB color, color
        // temperature and mode. Each numeric field keeps only its low byte.
        return new byte[]{(byte) alarmId, (byte) scene.brightness, (byte) (scene.color >> 16), (byte) (scene.color >> 8),
                (byte) scene.color, (byte) scene.colorTemperature, scene.mode};
    }

    /**
     * Prefixes the scene bytes with 1 for an add, giving an 8-byte 0xEE payload.
     */
    public void scene_Add(int meshAddr, int alarmId, BltcScene scene) {
        byte[] sceneParams = scene_ToParams(alarmId, scene);
        byte[] params = new byte[sceneParams.length + 1];
        Arrays.fill(params, (byte) 0);
        params[0] = 1;
        for (int i = 0; i < sceneParams.length; i++) params[i + 1] = sceneParams[i];

        sendCommand((byte) 0xEE, meshAddr, params);
    }

    public void scene_Remove(int meshAddr, int id) {
        // 0xEE with 0 then the id removes one scene; scene_RemoveAll sends 0xEE with an empty
        // payload instead.
        byte[] params = new byte[]{0, (byte) (id & 0xFF)};
        sendCommand((byte) 0xEE, meshAddr, params);
    }

    public void scene_RemoveAll(int meshAddr) {
        byte[] params = new byte[]{};
        sendCommand((byte) 0xEE, meshAddr, params);
    }

    public void scene_Load(int meshAddr, int id) {
        byte[] params = new byte[]{(byte) (id & 0xFF)};
        com.telink.util.Arrays.bytesToHexString(params, ":");
        sendCommand((byte) 0xEF, meshAddr, params);
    }

    public interface Scene_GetSceneListener {
        void receiveScene(int meshAddr, BltcScene scene);
    }

    private ArrayList<Scene_GetSceneListener> scene_getSceneListeners = new ArrayList<>();

    public void scene_addGetSceneListener(Scene_GetSceneListener listener) {
        scene_getSceneListeners.add(listener);
    }

    public void scene_removeGetSceneListener(Scene_GetSceneListener listener) {
        scene_getSceneListeners.remove(listener);
    }

    public void scene_Get(int meshAddr, int alarmId) {
        // Opcode 0xC0 with {0x10, low byte of alarmId}.
        byte[] params = new byte[]{0x10, (byte) (alarmId & 0xFF)};
        sendCommand((byte) 0xC0, meshAddr, params);
    }

    private void scene_respondGet(byte[] params, int devId) {
        // Needs 10 bytes. Bytes 2 to 4 are masked after shifting, so the sign extension of
        // negative bytes cannot reach higher bits; 0xFF, 0x80, 0x01 give color 0xFF8001. Listeners
        // run from the end, and an exception in one ends the loop for the rest.
        if (!hasLength(params, 10)) return;
        BltcScene scene = new BltcScene();
        scene.id = params[0];
        scene.brightness = params[1];
        scene.color = (params[2] << 16) & 0xFF0000;
        scene.color |= (params[3] << 8) & 0xFF00;
        scene.color |= params[4] & 0xFF;
        scene.colorTemperature = params[5];
        scene.mode = params[6];
        byte usedAlarmId = params[9];
        BltcDebug.DbgLog("", "scene_get size: " + scene_getSceneListeners.size());
        try {
            for (int i = scene_getSceneListeners.size() - 1; i >= 0; i--) {
                BltcDebug.DbgLog("", "scene_get i: " + i);
                Scene_GetSceneListener listener = scene_getSceneListeners.get(i);
                if (null != listener) listener.receiveScene(devId, scene);
            }
        } catch (Exception e) {
            BltcDebug.DbgLog("HEPLogGetScene", e.getMessage());
        }
    }


    /**
     * 收到開啟的Scene ID集合
     */
    public interface ReceiveSceneMapListener {
        void receiveSceneIdList(int meshAddr, List<Integer> sceneIdList);
    }

    private ArrayList<ReceiveSceneMapListener> receivceSceneMapListaners = new ArrayList<>();

    public void addReceiveSceneMapListener(ReceiveSceneMapListener listener) {
        receivceSceneMapListaners.add(listener);
    }

    public void removeReceiveSceneMapListener(ReceiveSceneMapListener listnener) {
        receivceSceneMapListaners.remove(listnener);
    }

    /**
     * Sub-command 0x58. The reply, code 0x59, reaches scene_ReceiveSceneMapTable without its code
     * byte.
     */
    public void scene_GetMapTable(int meshAddr) {
        sendCommand((byte) 0xEA, meshAddr, new byte[]{0x0A, 0x58});
    }

    private void scene_ReceiveSceneMapTable(byte[] params, int meshAddr) {
        // Decodes the map with start value 1 and calls listeners from the end, so that one may
        // unregister itself.
        List<Integer> sceneIdList = BltcUtil.bitMapToIntList(params, 1);
        for (int i = receivceSceneMapListaners.size() - 1; i >= 0; i--) {
            ReceiveSceneMapListener listener = receivceSceneMapListaners.get(i);
            if (listener != null) listener.receiveSceneIdList(meshAddr, sceneIdList);
        }
        BltcDebug.DbgLog(TAG, "receive scene map table, result=" + BltcUtil.intListToString(sceneIdList));
    }
    /*---------------------  Scene ----------------------*/

    public void getFwVer(int meshAddr) {
        sendCommand((byte) 0xC7, meshAddr, new byte[]{});
    }

    /**
     * Short form of the version reply: the four ASCII bytes from index 1 go to the single
     * updateFwVerCallback. Requires 5 bytes.
     */
    private void parseFwVer(byte[] params, int devId) {
        if (!hasLength(params, 5)) return;
        byte[] fwVerBytes = new byte[4];
        for (int i = 0; i < fwVerBytes.length; i++) fwVerBytes[i] = params[i + 1];
        try {
            String version = new String(fwVerBytes, "US-ASCII");
            if (updateFwVerCallback != null) {
                updateFwVerCallback.updateFwVer(devId, version);
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    public void startRgbCycle(int meshAddr, int speed) {
        // Sub-command 0x12 followed by the low byte of speed.
        this.sendCommand((byte) 0xEA, meshAddr, new byte[]{0x0A, 0x12, (byte) speed});
    }

    /**
     * Four 16-bit group slots, each little-endian. Missing slots are padded with 0 and ids beyond
     * four are dropped, so {0x8001} gives 01 80 00 00 00 00 00 00.
     */
    public void setRemoteControlGroup(int meshAddr, int[] groupId) {
        byte values[] = new byte[8];
        for (int i = 0; i < 4; i++) {
            int gpId = (i < groupId.length) ? groupId[i] : 0;
            values[i * 2] = (byte) (gpId & 0xFF);
            values[i * 2 + 1] = (byte) ((gpId >> 8) & 0xFF);
        }
        sendCommand((byte) 0xEC, meshAddr, values);
    }

    private void getDeviceStateResponseParser(int meshAddr, byte[] params) {
        // Only op 0 is handled, and it feeds both version decoders: the 10-byte form for
        // FwVerListeners and the 5-byte form for updateFwVerCallback. A reply of 5 to 9 bytes
        // reaches only the callback.
        if (!hasLength(params, 1)) return;
        byte op = params[0];
        switch (op) {
            case (byte) 0x00:
                parseFwVer(meshAddr, params);
                parseFwVer(params, meshAddr);
                break;
        }
    }

    private ArrayList<FwVerListener> fwVerListeners = new ArrayList<>();

    public interface FwVerListener {
        /**
         * @param fwVerVendor 廠商韌體版本
         */
        void updateFwVer(int meshAddr, String fwVerVendor, int fwVerBtlc, int chipType);
    }

    public void addFwVerListener(FwVerListener listener) {
        // Adds each listener only once, under the list's own lock.
        synchronized (fwVerListeners) {
            if (fwVerListeners.contains(listener)) return;
            fwVerListeners.add(listener);
        }
    }

    public void removeFwVerListener(FwVerListener listener) {
        synchronized (fwVerListeners) {
            fwVerListeners.remove(listener);
        }
    }

    /**
     * Long form of the version reply. The ASCII version comes from bytes 1..4, the BTLC version
     * from byte 7 and the chip type from byte 9, both read unsigned. Requires 10 bytes and op 0.
     */
    private void parseFwVer(int meshAddr, byte[] params) {
        if (!hasLength(params, 10)) return;
        byte op = params[0];
        if (op != 0) return;
        byte[] fwVer = new byte[4];
        for (int i = 0; i < fwVer.length; i++) fwVer[i] = params[i + 1];
        try {
            String version = new String(fwVer, "US-ASCII");
            int fwVerBtlc = params[7] & 0xFF;
            int chipType = params[9] & 0xFF;
            for (int i = 0; i < fwVerListeners.size(); i++) {
                FwVerListener listener = fwVerListeners.get(i);
                if (listener != null)
                    listener.updateFwVer(meshAddr, version, fwVerBtlc, chipType);
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }


    /**
     * Single sending path used by most methods here. It forwards to TelinkLightService without
     * waiting; replies, when devices send them, are handled separately in performed.
     */
    public void sendCommand(byte opcode, int meshAddress, byte[] params) {
        TelinkLightService.Instance().sendCommandNoResponse(opcode, meshAddress, params);
    }

    private class SendCmdPacket {
        byte opcode;
        int meshAddress;
        byte[] params;
        long putInBufferTick = 0;
        long firstSendTick = 0;
        int retryCnt = 0;

        @Override
        public String toString() {
            // Formats the opcode in hex and the payload bytes comma-separated, for logging.
            return String.format("MeshAdr=%d,opcode=0x%X,params=0x", meshAddress, opcode) + BltcUtil.bytesToHex(params, ',');
        }
    }

    /**
     * Sends BLE_GATT_OP_CTRL_DA with no payload. The constructor binds BLE_GATT_OP_CTRL_DB
     * notifications to QUERY_STATUS_NOTIFY, and performed decodes them.
     */
    public void queryStatus(int meshAddress) {
        sendCommand(Opcode.BLE_GATT_OP_CTRL_DA.getValue(), meshAddress, new byte[]{});
    }

    /**
     * Plain unsynchronized list; performed walks it from the end for each status notification.
     */
    private ArrayList<QueryStatusListener> mQueryStatusListeners = new ArrayList<>();

    public void addQueryStatusListener(QueryStatusListener listener) {
        mQueryStatusListeners.add(listener);
    }

    public void removeQueryStatusListener(QueryStatusListener listener) {
        mQueryStatusListeners.remove(listener);
    }

    public interface QueryStatusListener {
        void onReceivedStatus(int meshId, int result, int temperatureMin, int temperatureMax, byte temperatureIdleTime, int currentTemperature);
    }

    public interface GetPatternCallback {
        void respondPattern(byte cycle, int pattern);
    }
}
