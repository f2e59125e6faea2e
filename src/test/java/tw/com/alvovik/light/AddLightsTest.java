/*
 * Drives the app's add-light and join-mesh screens end to end under Robolectric. Each test
 * registers lights in StandInMesh with a MAC, type, mesh name, password and mesh address, then
 * walks the screens through AppDriver. It then checks what each light now holds in StandInMesh,
 * the in-memory lights in BltcLights and the rows in the app's database. Screens are reached in
 * order, with each AppDriver.next taking the activity that the previous click started. Idle and
 * until calls give scans, logins and database writes time to finish before anything is asserted.
 * Rows written in the background are polled for until a count is reached.
 */
package tw.com.alvovik.light;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import java.util.List;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import com.telink.bluetooth.light.ConnectionStatus;

import standin.StandInMesh;
import tw.com.alvovik.light.DataBase.BtLightDatabase;
import tw.com.alvovik.light.DataBase.DatabaseController;
import tw.com.alvovik.light.activity.BltcGridLightListActivity;
import tw.com.alvovik.light.activity.BltcNewLightAddDialogActivity;
import tw.com.alvovik.light.activity.BltcNewLightSelectActivity;
import tw.com.alvovik.light.activity.BltcPasswordSettingActivity;
import tw.com.alvovik.light.activity.BltcSelectBuildTypeActivity;
import tw.com.alvovik.light.model.BltcLights;

/** Jobs that bring lights into the mesh: add new lights, join an existing mesh. */
@RunWith(RobolectricTestRunner.class)
public class AddLightsTest {
    @Before
    public void setUp() {
        AppDriver.phoneReady();
    }

    /** From the launcher through the guide to the password screen of the chosen build type. */
    private static BltcPasswordSettingActivity buildType(int choice) {
        AppDriver.launch();
        AppDriver.click(AppDriver.guide(), R.id.button_confirm);
        BltcSelectBuildTypeActivity screen = AppDriver.next(BltcSelectBuildTypeActivity.class);
        // choice is the id of the build-type option to tick, such as R.id.check_exist_mesh or
        // R.id.check_create_new_mesh; the confirm click that follows starts the password screen.
        AppDriver.click(screen, choice);
        AppDriver.click(screen, R.id.button_confirm);
        return AppDriver.next(BltcPasswordSettingActivity.class);
    }

    /** From the light list to the new-light screen once its MAC query and scan are done. */
    private static BltcNewLightSelectActivity newLights(BltcGridLightListActivity list) {
        AppDriver.click(list, R.id.image_add_new_light);
        BltcNewLightSelectActivity select = AppDriver.next(BltcNewLightSelectActivity.class);
        // Six seconds of idle time let both the MAC query to the user's mesh and the scan for
        // factory-new lights finish before the list is read.
        AppDriver.idle(6000);
        return select;
    }

    @Test
    public void addNewLightsGivesThemTheUserMeshAndStoresThem() {
        BltcGridLightListActivity list = AppDriver.firstRun("1234");
        // createMeshByPassword gives the mesh name the app uses for password 1234, so the first
        // light below sits in the user's mesh while the others carry factory credentials.
        String userMesh = DatabaseController.getInstance().createMeshByPassword("1234").name;
        // Listed names take the last three hex digits of the MAC, so 44:09 gives 409 and 11:66
        // gives 166; types 1 and 14 show as Single Color and type 15 as Dual Color.
        StandInMesh.add("A4:C1:38:00:44:09", 14, userMesh, "1234", 9);
        StandInMesh.add("A4:C1:38:00:11:66", 15, StandInMesh.FACTORY_NAME, StandInMesh.FACTORY_PASSWORD, 1);
        StandInMesh.add("A4:C1:38:00:22:09", 1, StandInMesh.FACTORY_NAME, StandInMesh.FACTORY_PASSWORD, 1);
        // Type 42 never reaches the list, so it is not selected and keeps its factory mesh name,
        // as checked further down.
        StandInMesh.add("A4:C1:38:00:33:77", 42, StandInMesh.FACTORY_NAME, StandInMesh.FACTORY_PASSWORD, 1);
        BltcNewLightSelectActivity select = newLights(list);
        // the light already in the user's mesh answers the MAC query; the scan finds the factory-new ones
        assertEquals("Single Color 409 | Dual Color 166 | Single Color 209",
                AppDriver.texts(select.findViewById(R.id.list_new_device)));
        // The one check box selects every listed light at once.
        select.findViewById(R.id.check_box_new_light).performClick();
        AppDriver.click(select, R.id.button_confirm);
        BltcNewLightAddDialogActivity add = AppDriver.next(BltcNewLightAddDialogActivity.class);
        AppDriver.idle(500);
        // Half a second in, the progress reads two added of three selected; the final count
        // checked below is three.
        assertEquals(add.getString(R.string.new_light_added_count) + "2\n" + add.getString(R.string.new_light_selected_count) + "3",
                AppDriver.texts(add.findViewById(R.id.tv_progress)));
        // Each screen's result is handed to the screen that started it, so the light list takes in
        // the outcome.
        AppDriver.returnResult(add, select);
        AppDriver.returnResult(select, list);
        assertEquals(3, shadowOf(add).getResultIntent().getIntExtra("UPDATE_SUCCESS_COUNT", 0));
        // 0x66 from its MAC; 9 is taken by the light taken over, so the next free address, 2
        for (String light : new String[]{"44:09 9", "11:66 102", "22:09 2"}) {
            // Each entry is the MAC tail, a space, then the expected address; substring(6) takes
            // the address.
            StandInMesh.Light held = StandInMesh.get("A4:C1:38:00:" + light.substring(0, 5));
            assertEquals(userMesh + " 1234 " + light.substring(6), held.meshName + " " + held.password + " " + held.address);
            // Every light now in the mesh is also online in BltcLights under its new address.
            assertEquals(ConnectionStatus.ON, BltcLights.getInstance().getByMeshAddress(held.address).status);
        }
        assertEquals(StandInMesh.FACTORY_NAME, StandInMesh.get("A4:C1:38:00:33:77").meshName);
        // Rows are written in the background; 27 scene rows, nine for each of the three lights,
        // mark the point where the table checks can run.
        AppDriver.until(() -> AppDriver.rows("SELECT uid FROM scene_table").size() == 27);
        // Ordering by mesh address puts 2 before 9 and 102; the type-42 light has no row.
        assertEquals(List.of("2 1 Single Color 209 A4:C1:38:00:22:09", "9 14 Single Color 409 A4:C1:38:00:44:09",
                "102 15 Dual Color 166 A4:C1:38:00:11:66"),
                AppDriver.rows("SELECT meshAddress, type, name, macAddress FROM light_table ORDER BY meshAddress"));
        // Each light gets one Night scene whose uid is its address times 100 plus 1: 2 gives 201,
        // 9 gives 901 and 102 gives 10201.
        assertEquals(List.of("201 Night", "901 Night", "10201 Night"), AppDriver.rows("SELECT uid, name FROM app_scene_table ORDER BY uid"));
        AppDriver.idle(6000);
        Activity shown = BltcGridLightListActivity.get_GridLightListInst();
        // The list screen shows every light under one heading, each with its own On/Off control.
        assertEquals("Lights | All | On/Off | Single Color 409 | On/Off | Dual Color 166 | On/Off | Single Color 209 | On/Off",
                AppDriver.texts(shown.getWindow().getDecorView()));
    }

    @Test
    public void newLightsOnOneAddressAreMovedApart() {
        BltcGridLightListActivity list = AppDriver.firstRun("1234");
        String userMesh = DatabaseController.getInstance().createMeshByPassword("1234").name;
        StandInMesh.add("A4:C1:38:00:00:01", 15, StandInMesh.FACTORY_NAME, StandInMesh.FACTORY_PASSWORD, 1);
        // The first factory light is added on its own and stored at address 1, so address 1 is
        // already taken when the duplicates are handled.
        AppDriver.addNewLights(list);
        // Both of these MACs end in 0:07, so the list names them Dual Color 007 and 007-1, and
        // both also sit on address 7.
        StandInMesh.add("A4:C1:38:00:10:07", 15, userMesh, "1234", 7);
        StandInMesh.add("A4:C1:38:00:20:07", 15, userMesh, "1234", 7);
        StandInMesh.add("A4:C1:38:00:30:09", 15, userMesh, "1234", 9);
        AppDriver.addNewLights(list); // three lights of the user's mesh that the app doesn't know
        assertTrue(AppDriver.seen.contains("BltcNewLightSelectActivity: New lights | Select all | Dual Color 007 | Dual Color 007-1"
                + " | Dual Color 009 | Confirm"));
        // the second on address 7 is moved to the first address no stored or listed light holds
        assertEquals(2, StandInMesh.get("A4:C1:38:00:20:07").address);
        // Four rows mean the factory light plus the three from the user's mesh, with only the
        // duplicate moved.
        AppDriver.until(() -> AppDriver.rows("SELECT meshAddress FROM light_table").size() == 4);
        assertEquals(List.of("1 A4:C1:38:00:00:01", "2 A4:C1:38:00:20:07", "7 A4:C1:38:00:10:07", "9 A4:C1:38:00:30:09"),
                AppDriver.rows("SELECT meshAddress, macAddress FROM light_table ORDER BY meshAddress"));
    }

    @Test
    public void aFullMeshAddsNoLightAndSaysSo() {
        // The list screen is closed before the table is filled, and a new process followed by a
        // relaunch makes the app load the filled table.
        AppDriver.firstRun("1234").finish();
        // The recursive query counts a from 1 to 254 and inserts one type-15 light per address,
        // each MAC ending in a's two hex digits, so every address from 1 to 254 is held.
        BtLightDatabase.getInstance(RuntimeEnvironment.getApplication()).getOpenHelper().getWritableDatabase().execSQL(
                "WITH RECURSIVE n(a) AS (SELECT 1 UNION ALL SELECT a + 1 FROM n WHERE a < 254) INSERT INTO light_table"
                        + " (type, name, meshAddress, macAddress) SELECT 15, 'L' || a, a, printf('A4:C1:38:00:01:%02X', a) FROM n");
        AppDriver.newProcess();
        AppDriver.launch();
        BltcGridLightListActivity list = AppDriver.next(BltcGridLightListActivity.class);
        StandInMesh.Light light = StandInMesh.add("A4:C1:38:00:11:66", 15, StandInMesh.FACTORY_NAME, StandInMesh.FACTORY_PASSWORD, 1);
        BltcNewLightSelectActivity select = newLights(list);
        // The scan still lists the new light by its MAC tail even though no address is free.
        AppDriver.until(() -> AppDriver.texts(select.findViewById(R.id.list_new_device)).equals("Dual Color 166"));
        select.findViewById(R.id.check_box_new_light).performClick();
        AppDriver.click(select, R.id.button_confirm);
        BltcNewLightAddDialogActivity add = AppDriver.next(BltcNewLightAddDialogActivity.class);
        // The add screen closes itself; the full-mesh message is in a shown dialog and the light
        // keeps its factory name and address 1.
        AppDriver.until(add::isFinishing);
        assertTrue(AppDriver.dialogTexts().contains(add.getString(R.string.message_light_full)));
        assertEquals(StandInMesh.FACTORY_NAME + " 1", light.meshName + " " + light.address);
    }

    @Test
    public void aLightThatRefusesTheMeshIsRetriedThenLeftOut() {
        BltcGridLightListActivity list = AppDriver.firstRun("1234");
        // The light is registered with password 0000 rather than StandInMesh.FACTORY_PASSWORD, so
        // it refuses the app's login.
        StandInMesh.add("A4:C1:38:00:11:66", 15, StandInMesh.FACTORY_NAME, "0000", 1);
        BltcNewLightSelectActivity select = newLights(list);
        select.findViewById(R.id.check_box_new_light).performClick();
        AppDriver.click(select, R.id.button_confirm);
        BltcNewLightAddDialogActivity add = AppDriver.next(BltcNewLightAddDialogActivity.class);
        // After 2.5 s the add screen is still open while it retries; it closes later, reporting
        // zero successes.
        AppDriver.idle(2500);
        assertFalse(add.isFinishing());
        AppDriver.until(add::isFinishing);
        assertEquals(0, shadowOf(add).getResultIntent().getIntExtra("UPDATE_SUCCESS_COUNT", -1));
        // The light keeps its factory name and address, and no light row is stored.
        assertEquals(StandInMesh.FACTORY_NAME + " 1", StandInMesh.get("A4:C1:38:00:11:66").meshName + " " + StandInMesh.get("A4:C1:38:00:11:66").address);
        assertEquals(List.of(), AppDriver.rows("SELECT name FROM light_table"));
    }

    @Test
    public void joinExistingMeshAfterAPasswordOfNoMeshStoresItsLightsAndGroups() {
        // Existing-mesh build type: the password is used to look for a mesh nearby instead of
        // creating one.
        BltcPasswordSettingActivity screen = buildType(R.id.check_exist_mesh);
        String mesh = DatabaseController.getInstance().createMeshByPassword("1234").name;
        // Light 5 belongs to group 0x8001, which the app stores as group 32769 named Group 1;
        // light 6 reports firmware V2.3 while light 5 has V1.0.
        StandInMesh.add("A4:C1:38:00:00:05", 1, mesh, "1234", 5).groups.add(0x8001);
        StandInMesh.add("A4:C1:38:00:00:06", 15, mesh, "1234", 6).firmware = "V2.3";
        // Password 9999 matches no mesh nearby, so after 21 s of searching the not-found dialog
        // shows, no screen starts and no mesh row is stored.
        AppDriver.enterPassword(screen, "9999", "9999");
        AppDriver.idle(21000);
        assertTrue(AppDriver.dialogTexts().contains(screen.getString(R.string.message_not_found_device)));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertEquals(List.of(), AppDriver.rows("SELECT name FROM mesh_table"));
        // Confirming the dialog leaves the password screen open for a second try with 1234.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_bltc_button_positive).performClick();
        AppDriver.enterPassword(screen, "1234", "1234");
        BltcGridLightListActivity list = AppDriver.next(BltcGridLightListActivity.class);
        assertEquals("Lights | All | On/Off | Single Color 005 | On/Off | Dual Color 006 | On/Off",
                AppDriver.texts(list.getWindow().getDecorView()));
        assertEquals("V1.0 V2.3", BltcLights.getInstance().getByMeshAddress(5).fwVer + " "
                + BltcLights.getInstance().getByMeshAddress(6).fwVer);
        // The mesh row is written after the list opens, so it is polled for.
        AppDriver.until(() -> AppDriver.rows("SELECT name FROM mesh_table").size() == 1);
        assertEquals(List.of(mesh + " 1234"), AppDriver.rows("SELECT name, password FROM mesh_table"));
        assertEquals(List.of("5 1 Single Color 005 A4:C1:38:00:00:05", "6 15 Dual Color 006 A4:C1:38:00:00:06"),
                AppDriver.rows("SELECT meshAddress, type, name, macAddress FROM light_table ORDER BY meshAddress"));
        assertEquals(List.of("32769 Group 1 5"),
                AppDriver.rows("SELECT g.groupAddr, g.name, m.memberAddr FROM group_table g JOIN group_member m ON m.groupAddr = g.groupAddr"));
    }

    @Test
    public void newMeshWhoseNameIsTakenWarnsAndStoresNothing() {
        // Create-new-mesh build type, while a light already answers for the mesh name that
        // password 1234 maps to.
        BltcPasswordSettingActivity screen = buildType(R.id.check_create_new_mesh);
        StandInMesh.add("A4:C1:38:00:00:05", 15, DatabaseController.getInstance().createMeshByPassword("1234").name, "1234", 5);
        AppDriver.enterPassword(screen, "1234", "1234");
        // After 11 s the app reports that the mesh exists, starts no screen and stores no mesh.
        AppDriver.idle(11000);
        assertTrue(AppDriver.dialogTexts().contains(screen.getString(R.string.message_mesh_exist)));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertEquals(List.of(), AppDriver.rows("SELECT name FROM mesh_table"));
    }
}
