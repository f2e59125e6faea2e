package tw.com.alvovik.light;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import standin.StandInMesh;
import tw.com.alvovik.light.DataBase.DatabaseController;
import tw.com.alvovik.light.ShareSetting.AdvertiseSetting;
import tw.com.alvovik.light.ShareSetting.ParserSettingData;
import tw.com.alvovik.light.activity.BltcAboutActivity;
import tw.com.alvovik.light.activity.BltcGridLightListActivity;
import tw.com.alvovik.light.activity.BltcGuidePage4;
import tw.com.alvovik.light.activity.BltcPasswordManageActivity;
import tw.com.alvovik.light.activity.BltcReceiveDataActivity;
import tw.com.alvovik.light.activity.BltcSelectBuildTypeActivity;
import tw.com.alvovik.light.activity.BltcSystemSettingActivity;
import tw.com.alvovik.light.activity.BltcWelcomeActivity;
import tw.com.alvovik.light.model.BltcGroups;
import tw.com.alvovik.light.model.BltcLights;
import tw.com.alvovik.light.model.BltcTimers;
import tw.com.alvovik.light.model.Mesh;
import tw.com.alvovik.light.model.MiscSetting;

/** The jobs of the system menu (light list → menu). */
@RunWith(RobolectricTestRunner.class)
public class SystemMenuTest {
    /**
     * Row positions in the menu's list, passed straight to performItemClick, so they must follow
     * the list's order.
     */
    private static final int GUIDE = 0, PASSWORD = 1, REMOVE_ALL = 2, SHARE = 3, RECEIVE = 4, ABOUT = 5;
    /**
     * The tables that removing all devices must empty; mesh_table is left out because the mesh
     * stays stored.
     */
    private static final String[] TABLES = {"light_table", "group_table", "group_member", "app_scene_table",
            "scene_table", "schedule_set_table", "timer_table"};
    private static final String A = "A4:C1:38:00:00:01", B = "A4:C1:38:00:00:02";

    @Before
    public void setUp() {
        AppDriver.phoneReady();
    }

    /** Two lights in a group, a scene of the first and a timer of it, named after the first, as a shared setting. */
    private static String setting(String mesh, String password, String first, String second) {
        // The text names lights 1 and 2 and puts both in group 32769. It gives light 1 a scene and
        // a weekly timer. The first light's name goes into the group and timer names, so a
        // replaced setting shows in every table.
        return "{\"name\":\"" + mesh + "\",\"pw\":\"" + password + "\","
                + "\"light\":[{\"id\":1,\"name\":\"" + first + "\",\"mac\":\"38000001\",\"type\":15},"
                + "{\"id\":2,\"name\":\"" + second + "\",\"mac\":\"38000002\",\"type\":14}],"
                + "\"group\":[{\"id\":32769,\"name\":\"Room " + first + "\",\"list\":[{\"id\":1},{\"id\":2}]}],"
                + "\"scene\":[{\"id\":1,\"scene\":[{\"scene_id\":2,\"name\":\"Read\"}]}],"
                + "\"timer\":[{\"id\":1,\"timer\":[{\"id\":9,\"name\":\"Wake " + first + "\",\"enable\":true,\"date\":false,"
                + "\"start\":\"W0111110,07:30\",\"end\":\"W0111110,08:00\"}]}]}";
    }

    private static int rows(String table) {
        // COUNT(*) comes back as the one value of one row, so the joined column is a single
        // number.
        return Integer.parseInt(column("COUNT(*)", table));
    }

    /** The values of a column of a stored table, in order, joined with ",". */
    private static String column(String column, String table) {
        // Ordering by the first selected column keeps the joined values stable, e.g. "Desk,Hall"
        // for the light names.
        return String.join(",", AppDriver.rows("SELECT " + column + " FROM " + table + " ORDER BY 1"));
    }

    /**
     * A mesh built on first run holding lights "Desk" (online, on) and "Hall" (online unless said
     * otherwise), stored with a group, scene and timer; the app started anew shows them.
     */
    private static BltcGridLightListActivity withLights(boolean hallOnline) throws Exception {
        AppDriver.firstRun("1234");
        Mesh mesh = AppDriver.storedMesh();
        // The setting reuses the stored mesh's name and password; only its lights, groups and
        // timers are loaded, and the mesh itself isn't replaced.
        ParserSettingData.Setting stored = ParserSettingData.parse(setting(mesh.name, "1234", "Desk", "Hall"));
        BltcLights.getInstance().updateFromShareSetting(stored);
        BltcGroups.getInstance().updateFromShareSetting(stored);
        BltcTimers.getInstance().updateFromShareSetting(stored);
        // The save callbacks do nothing; the saves finish in the background, so the next line
        // polls the tables instead.
        DatabaseController.getInstance().saveBltcLights(() -> { });
        DatabaseController.getInstance().saveBltcGroups(() -> { });
        DatabaseController.getInstance().saveBltcTimers(() -> { });
        // Waits for one timer row, two group members and at least one scene row.
        AppDriver.until(() -> rows("timer_table") == 1 && rows("group_member") == 2 && rows("app_scene_table") > 0);
        StandInMesh.add(A, 15, mesh.name, "1234", 1);
        StandInMesh.add(B, 14, mesh.name, "1234", 2).online = hallOnline;
        // Started again as a new process: no mesh set up, no connection; the stored mesh is found
        // legal before the splash ends.
        TelinkLightService.Instance().idleMode(true);
        TelinkLightApplication.getApp().setupMesh(null);
        BltcWelcomeActivity welcome = AppDriver.show(BltcWelcomeActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), BltcWelcomeActivity.class));
        // Polls the splash's private flag for at most 500 rounds of 10 ms real time. Only in the
        // first 50 rounds does the main looper also advance 10 ms; after that only real time
        // passes for the background check.
        for (int i = 0; i < 500 && !(boolean) field(welcome, "isMeshSettingLegal"); i++) {
            if (i < 50) {
                ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            }
            Thread.sleep(10);
        }
        // Two seconds of looper time let the splash finish and start the light list; three more
        // let the list connect and show the lights.
        AppDriver.idle(2000);
        BltcGridLightListActivity list = AppDriver.next(BltcGridLightListActivity.class);
        AppDriver.idle(3000);
        return list;
    }

    private static BltcSystemSettingActivity menu(BltcGridLightListActivity list) {
        AppDriver.click(list, R.id.image_menu);
        return AppDriver.next(BltcSystemSettingActivity.class);
    }

    private static void choose(BltcSystemSettingActivity menu, int item) {
        ListView items = menu.findViewById(R.id.list_light_edit);
        // The item view is null; the click goes through the list's item-click listener, with
        // position and id both set to the row.
        items.performItemClick(null, item, item);
        AppDriver.idle(100);
    }

    /** Taps the positive (or only) button of the dialog shown last. */
    private static void confirm() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Asserted so that a dialog without a positive button, or without a handler on it, fails
        // here.
        assertTrue(dialog.findViewById(R.id.dialog_bltc_button_positive).performClick());
        AppDriver.idle(100);
    }

    private static String dialogMessage() {
        TextView message = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_bltc_message);
        return message.getText().toString();
    }

    /** The texts of every dialog shown so far. */
    private static String shownDialogs() {
        List<String> texts = new ArrayList<>();
        // Unlike dialogTexts, this also covers dialogs already dismissed, so a short-lived message
        // is still found.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            texts.add(AppDriver.texts(dialog.getWindow().getDecorView()));
        }
        return texts.toString();
    }

    /** Back from a screen to the one below it, which Android resumes. */
    private static void back(Activity from, Activity to) {
        from.onBackPressed();
        // The lower screen is resumed by hand after the upper one handles back, then given three
        // seconds to reload.
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(to);
        AppDriver.idle(3000);
    }

    private static Object field(Object owner, String name) throws Exception {
        // getDeclaredField finds only fields declared on the object's own class, not inherited
        // ones; a missing name throws NoSuchFieldException.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    @Test
    public void setupGuideFromTheMenuEndsOnTheLightList() {
        BltcSystemSettingActivity menu = menu(AppDriver.firstRun("1234"));
        // Choosing the guide closes the menu and leads through the guide to its last page.
        choose(menu, GUIDE);
        assertTrue(menu.isFinishing());
        BltcGuidePage4 last = AppDriver.guide();
        // Reached from the menu, the last guide page shows no checkbox, and after confirming, the
        // guide is marked as not to be shown.
        assertEquals(View.GONE, last.findViewById(R.id.checkBox).getVisibility());
        AppDriver.click(last, R.id.button_confirm);
        AppDriver.next(BltcGridLightListActivity.class);
        assertFalse(MiscSetting.loadIsShowGuidePage(last));
    }

    @Test
    public void passwordManagementShowsThePasswordAndStartsOver() throws Exception {
        BltcGridLightListActivity list = withLights(true);
        BltcSystemSettingActivity menu = menu(list);
        choose(menu, PASSWORD);
        BltcPasswordManageActivity manage = AppDriver.next(BltcPasswordManageActivity.class);
        // The fields fill only after the mesh is read in the background, so a non-empty last field
        // means all four are in.
        AppDriver.until(() -> ((EditText) manage.findViewById(R.id.editPassword3)).length() > 0); // the mesh, read in the background
        StringBuilder shown = new StringBuilder();
        // Each field holds one character, so the four together read "1234", the stored password.
        for (int id : new int[]{R.id.editPassword0, R.id.editPassword1, R.id.editPassword2, R.id.editPassword3}) {
            shown.append(((EditText) manage.findViewById(id)).getText());
        }
        assertEquals("1234", shown.toString());
        AppDriver.click(manage, R.id.button_confirm);
        assertEquals(manage.getString(R.string.message_change_password), dialogMessage());
        confirm();
        // After confirming, the connection is gone, the model lists are empty, and the mesh,
        // light, group and timer tables empty before the build-type screen opens.
        assertNull(TelinkLightService.Instance().getAdapter().getConnectDevice());
        assertEquals(0, BltcLights.getInstance().size() + BltcGroups.getInstance().size() + BltcTimers.getInstance().size());
        AppDriver.until(() -> rows("mesh_table") + rows("light_table") + rows("group_table") + rows("timer_table") == 0);
        BltcSelectBuildTypeActivity buildType = AppDriver.next(BltcSelectBuildTypeActivity.class);
        // On the build-type screen reached this way, the import choice is invisible.
        assertEquals(View.INVISIBLE, buildType.findViewById(R.id.check_import_mesh).getVisibility());
    }

    @Test
    public void removeAllDevicesResetsEveryLightAndEmptiesTheList() throws Exception {
        BltcGridLightListActivity list = withLights(true);
        String mesh = AppDriver.storedMesh().name;
        assertEquals("Desk | On/Off | Hall | On/Off", AppDriver.texts(list.findViewById(R.id.grid_lights)));
        BltcSystemSettingActivity menu = menu(list);
        choose(menu, REMOVE_ALL);
        // Two dialogs come in turn: the question, then a running message once it is confirmed.
        assertEquals(menu.getString(R.string.message_remove_all_devices), dialogMessage());
        confirm();
        assertEquals(menu.getString(R.string.message_remove_all_running), dialogMessage());
        assertEquals(StandInMesh.FACTORY_NAME, StandInMesh.get(A).meshName);
        assertEquals(StandInMesh.FACTORY_NAME, StandInMesh.get(B).meshName);
        for (String table : TABLES) {
            AppDriver.until(() -> rows(table) == 0);
        }
        // The mesh row is kept; only the device data goes.
        assertEquals(mesh, AppDriver.storedMesh().name);
        // The list reloads on resume and shows no lights.
        back(menu, list);
        assertEquals("", AppDriver.texts(list.findViewById(R.id.grid_lights)));
    }

    @Test
    public void removeAllWarnsOfAnOfflineLightFirst() throws Exception {
        BltcSystemSettingActivity menu = menu(withLights(false));
        choose(menu, REMOVE_ALL);
        confirm();
        // With Hall offline, the app names it in a warning before resetting any light; Desk is
        // reset only after the warning is confirmed, and the light rows still empty.
        assertEquals(menu.getString(R.string.target_offline_message, "Hall"), dialogMessage());
        assertNotEquals(StandInMesh.FACTORY_NAME, StandInMesh.get(A).meshName);
        confirm();
        assertEquals(StandInMesh.FACTORY_NAME, StandInMesh.get(A).meshName);
        AppDriver.until(() -> rows("light_table") == 0);
    }

    /** The phone that connects to a sharing phone: the server's callback is what the radio would call. */
    private static BluetoothGattServer sharing(BltcSystemSettingActivity menu, BluetoothDevice phone) throws Exception {
        choose(menu, SHARE);
        // Confirming brings the wait dialog while exactly one advertisement runs.
        assertEquals(menu.getString(R.string.share_data_confirm_message), dialogMessage());
        confirm();
        assertEquals(menu.getString(R.string.share_data_wait_connnect_message), dialogMessage());
        assertEquals(1, advertising());
        // The GATT server is read from the menu's private advertiseSetting field, since the test
        // must call its callback as the connecting phone would.
        BluetoothGattServer server = (BluetoothGattServer) field(field(menu, "advertiseSetting"), "mGattServer");
        shadowOf(server).notifyConnection(phone);
        AppDriver.idle(100);
        // Connection alone shows "0%..."; data flows only after the phone writes the standard
        // enable-notification value to the CCCD.
        assertEquals("0%...", dialogMessage());
        BluetoothGattDescriptor cccd = characteristic(server).getDescriptor(AdvertiseSetting.CCCD_UUID);
        shadowOf(server).getGattServerCallback().onDescriptorWriteRequest(phone, 1, cccd, false, true, 0,
                BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        AppDriver.idle(300);
        return server;
    }

    private static int advertising() {
        return shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeAdvertiser()).getAdvertisementRequestCount();
    }

    private static BluetoothGattCharacteristic characteristic(BluetoothGattServer server) {
        return server.getService(AdvertiseSetting.SERVICE_UUID).getCharacteristic(AdvertiseSetting.CHARACTERISTIC_UUID);
    }

    /** The notifications received until "EOM" or until count of them came. */
    private static String received(BluetoothGattServer server, BluetoothDevice phone, int count) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < count; i++) {
            // Each round reads the characteristic's current value, which holds the chunk most
            // recently set on it.
            byte[] value = characteristic(server).getValue();
            if (Arrays.equals(value, "EOM".getBytes(StandardCharsets.US_ASCII))) {
                break;
            }
            // Each chunk fits the 20 bytes a notification carries at the default ATT MTU of 23.
            assertTrue(value.length <= 20);
            text.append(new String(value, StandardCharsets.UTF_8));
            // Reporting the notification as sent lets the next chunk go out; count caps the rounds
            // so that a stalled transfer still ends the loop.
            shadowOf(server).getGattServerCallback().onNotificationSent(phone, BluetoothGatt.GATT_SUCCESS);
            AppDriver.idle(50);
        }
        return text.toString();
    }

    @Test
    public void shareSendsTheSettingToAPhoneThatConnects() throws Exception {
        BltcSystemSettingActivity menu = menu(withLights(true));
        BluetoothDevice phone = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("11:22:33:44:55:66");
        BluetoothGattServer server = sharing(menu, phone);
        // 1000 is only a cap; the next check requires the transfer to have ended with "EOM".
        String text = received(server, phone, 1000);
        assertEquals("EOM", new String(characteristic(server).getValue(), StandardCharsets.US_ASCII));
        // The joined chunks equal the app's own setting text, which holds the stored mesh name,
        // "Desk" and the timer "Wake Desk".
        assertEquals(ParserSettingData.getSettingString(), text);
        assertTrue(text, text.contains(AppDriver.storedMesh().name) && text.contains("\"Desk\"") && text.contains("\"Wake Desk\""));
        // After 1.1 s more, the complete dialog shows, the server is closed and advertising has
        // stopped.
        AppDriver.idle(1100);
        assertTrue(AppDriver.dialogTexts().contains(menu.getString(R.string.share_data_complete_title)));
        assertTrue(shadowOf(server).isClosed());
        assertEquals(0, advertising());
    }

    @Test
    public void shareToAPhoneThatDropsOutFails() throws Exception {
        BltcSystemSettingActivity menu = menu(withLights(true));
        BluetoothDevice phone = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("11:22:33:44:55:66");
        BluetoothGattServer server = sharing(menu, phone);
        // After three chunks, the progress lies between 1% and 99%, as the pattern matches, before
        // the phone drops out.
        received(server, phone, 3);
        AppDriver.idle(100);
        assertTrue(dialogMessage(), dialogMessage().matches("[1-9][0-9]?%\\.\\.\\."));
        shadowOf(server).notifyDisconnection(phone);
        AppDriver.idle(100);
        // The disconnect message may already be dismissed, so it is looked for among all shown
        // dialogs; the failure message is still up.
        assertTrue(shownDialogs().contains(menu.getString(R.string.receiver_disconnect)));
        assertTrue(AppDriver.dialogTexts().contains(menu.getString(R.string.transfer_fail)));
        assertTrue(shadowOf(server).isClosed());
    }

    /** A phone sharing its settings, in reach of the scan. */
    private static BluetoothDevice sharingPhone() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice phone = adapter.getRemoteDevice("11:22:33:44:55:66");
        shadowOf(phone).setName("Phone B");
        // Each field is a length byte that counts the type byte and the data, followed by the
        // type. 0x07 marks a complete list of 128-bit service UUIDs (1 + 16 = 17), written least
        // significant half first, as the format is little-endian. 0x09 marks the complete local
        // name (1 + 7 bytes of "Phone B" = 8). The 31-byte buffer is the legacy advertising size;
        // 27 bytes are used and zero bytes fill the rest.
        ByteBuffer record = ByteBuffer.allocate(31).order(ByteOrder.LITTLE_ENDIAN);
        record.put(new byte[]{17, 0x07}).putLong(AdvertiseSetting.SERVICE_UUID.getLeastSignificantBits())
                .putLong(AdvertiseSetting.SERVICE_UUID.getMostSignificantBits());
        record.put(new byte[]{8, 0x09}).put("Phone B".getBytes(StandardCharsets.US_ASCII));
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(
                new ScanResult(phone, ScanRecord.parseFromBytes(record.array()), -50, 0));
        return phone;
    }

    /** The receive screen once its search is over: picks the phone found and starts receiving. */
    private static BluetoothGatt pick(BltcReceiveDataActivity screen, BluetoothDevice phone) {
        GridView phones = screen.findViewById(R.id.grid_source);
        // The adapter's first tile is the only phone found; clicking it picks that phone before
        // the confirm button.
        View tile = phones.getAdapter().getView(0, null, phones);
        assertEquals("Phone B", AppDriver.texts(tile));
        tile.performClick();
        AppDriver.click(screen, R.id.button_raduis_left);
        List<BluetoothGatt> connections = shadowOf(phone).getBluetoothGatts();
        // The latest GATT connection to the phone is the one this pick opened; earlier picks in
        // the same test leave older connections in the list.
        return connections.get(connections.size() - 1);
    }

    /** Plays the sharing phone: connected, its service found, the text in 20-byte notifications, then "EOM" or a drop. */
    private static void send(BluetoothGatt gatt, String text, boolean whole) {
        // Builds what the sharing phone offers, a service with a notify characteristic and its
        // CCCD, so the app's service discovery finds them.
        BluetoothGattCharacteristic data = new BluetoothGattCharacteristic(AdvertiseSetting.CHARACTERISTIC_UUID,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        data.addDescriptor(new BluetoothGattDescriptor(AdvertiseSetting.CCCD_UUID, BluetoothGattDescriptor.PERMISSION_WRITE));
        BluetoothGattService service = new BluetoothGattService(AdvertiseSetting.SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(data);
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).notifyConnection(gatt.getDevice().getAddress());
        // The app must have written the enable-notification value on connecting, before any data
        // is sent.
        assertTrue(Arrays.equals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, shadowOf(gatt).getLatestWrittenBytes()));
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        // The text goes in 20-byte chunks, with a shorter last one; e.g. 45 bytes go as 20, 20 and
        // 5.
        for (int i = 0; i < bytes.length; i += 20) {
            data.setValue(Arrays.copyOfRange(bytes, i, Math.min(i + 20, bytes.length)));
            shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, data);
        }
        // A whole transfer ends with the "EOM" marker; otherwise the phone disconnects part-way
        // through.
        if (whole) {
            data.setValue("EOM");
            shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, data);
        } else {
            shadowOf(gatt).notifyDisconnection(gatt.getDevice().getAddress());
        }
        AppDriver.idle(100);
    }

    private static BltcReceiveDataActivity receiveFromMenu(BltcSystemSettingActivity menu) {
        choose(menu, RECEIVE);
        assertEquals(menu.getString(R.string.receive_data_confirm_message), dialogMessage());
        confirm();
        BltcReceiveDataActivity screen = AppDriver.next(BltcReceiveDataActivity.class);
        assertEquals(menu.getString(R.string.receive_data_searching_device_message), dialogMessage());
        // 5.1 seconds of looper time let the receive screen's search end, so the found phone is
        // listed.
        AppDriver.idle(5100);
        return screen;
    }

    @Test
    public void receiveReplacesTheDataWithTheSharedSetting() throws Exception {
        BltcGridLightListActivity list = withLights(true);
        BluetoothDevice phone = sharingPhone();
        BltcSystemSettingActivity menu = menu(list);
        BltcReceiveDataActivity screen = receiveFromMenu(menu);
        // The other phone's setting has mesh "Smart_Oth3", password 5678 and the lights "Lamp" and
        // "Porch".
        send(pick(screen, phone), setting("Smart_Oth3", "5678", "Lamp", "Porch"), true);
        assertTrue(AppDriver.dialogTexts().contains(screen.getString(R.string.receive_data_complete_title)));
        confirm();
        assertTrue(screen.isFinishing());
        // Confirming closes the receive screen; the stored mesh and every table then take the
        // received names in the background, so they are polled.
        AppDriver.until(() -> "5678".equals(AppDriver.storedMesh().password) && rows("light_table") == 2);
        assertEquals("Smart_Oth3", AppDriver.storedMesh().name);
        assertEquals("Lamp,Porch", column("name", "light_table"));
        assertEquals("Room Lamp", column("name", "group_table"));
        assertEquals("Wake Lamp", column("name", "timer_table"));
        assertTrue(column("name", "app_scene_table").contains("Read"));
        back(menu, list);
        assertEquals("Lamp | On/Off | Porch | On/Off", AppDriver.texts(list.findViewById(R.id.grid_lights)));
    }

    @Test
    public void importAtFirstRunOpensTheLightListWithTheSharedLights() {
        BluetoothDevice phone = sharingPhone();
        AppDriver.launch();
        AppDriver.click(AppDriver.guide(), R.id.button_confirm);
        BltcSelectBuildTypeActivity buildType = AppDriver.next(BltcSelectBuildTypeActivity.class);
        // Checking import sends first run to the receive screen instead of the password screen.
        AppDriver.click(buildType, R.id.check_import_mesh);
        AppDriver.click(buildType, R.id.button_confirm);
        BltcReceiveDataActivity screen = AppDriver.next(BltcReceiveDataActivity.class);
        AppDriver.idle(5100);
        send(pick(screen, phone), setting("Smart_Oth3", "5678", "Lamp", "Porch"), true);
        confirm();
        BltcGridLightListActivity list = AppDriver.next(BltcGridLightListActivity.class);
        assertEquals("Lamp | On/Off | Porch | On/Off", AppDriver.texts(list.findViewById(R.id.grid_lights)));
        // The list shows the lights before the tables are written, so the tables are polled.
        AppDriver.until(() -> "Lamp,Porch".equals(column("name", "light_table")) && "Smart_Oth3".equals(column("name", "mesh_table")));
    }

    @Test
    public void aCutOffOrUnreadableTransferKeepsTheData() throws Exception {
        BluetoothDevice phone = sharingPhone();
        BltcReceiveDataActivity screen = receiveFromMenu(menu(withLights(true)));
        String setting = setting("Smart_Oth3", "5678", "Lamp", "Porch");
        // A dropped transfer brings the cancel message; the same screen then gets a second,
        // cut-short transfer that does end with "EOM" and fails as unreadable.
        send(pick(screen, phone), setting, false);
        assertEquals(screen.getString(R.string.receive_fail_transfer_cancel), dialogMessage());
        confirm();
        send(pick(screen, phone), setting.substring(0, 50), true);
        assertEquals(screen.getString(R.string.transfer_fail), dialogMessage());
        AppDriver.idle(500);
        // Neither failure changes the stored mesh, the light rows or the model.
        assertEquals("1234", AppDriver.storedMesh().password);
        assertEquals("Desk,Hall", column("name", "light_table"));
        assertEquals("Desk", BltcLights.getInstance().getByMeshAddress(1).name);
    }

    @Test
    public void aboutShowsTheAppsNameAndVersion() {
        choose(menu(AppDriver.firstRun("1234")), ABOUT);
        BltcAboutActivity about = AppDriver.next(BltcAboutActivity.class);
        String texts = AppDriver.texts(about.getWindow().getDecorView());
        // All texts are joined so that one contains check finds both the name and the version; on
        // failure, the assertion message shows the texts.
        assertTrue(texts, texts.contains(about.getString(R.string.app_name)) && texts.contains(BuildConfig.VERSION_NAME));
    }
}
