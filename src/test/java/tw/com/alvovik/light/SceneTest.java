/*
 * Tests scenes on the light and group setting screens. Lights registered in StandInMesh are added
 * through AppDriver, and a setting screen is opened with a long press. Taps on the scene bar and
 * dialog buttons are then checked against the scenes each StandInMesh light holds by scene id, and
 * against app_scene_table and scene_table. The app's timers run on real threads, so settle sleeps
 * as well as idling the looper. Rows written in the background are polled with waitRows until
 * their text matches.
 */
package tw.com.alvovik.light;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;

import androidx.test.platform.app.InstrumentationRegistry;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import standin.StandInMesh;
import tw.com.alvovik.light.MeshCommand.BltcMeshCommand;
import tw.com.alvovik.light.MeshCommand.GetSceneMapRunnable;
import tw.com.alvovik.light.activity.BltcGridLightListActivity;
import tw.com.alvovik.light.activity.BltcGroupAddActivity;
import tw.com.alvovik.light.activity.BltcGroupListActivity;
import tw.com.alvovik.light.activity.BltcGroupSettingActivity;
import tw.com.alvovik.light.activity.BltcLightSettingActivity;

/** A light's scenes and a group's scenes. */
@RunWith(RobolectricTestRunner.class)
public class SceneTest {
    /**
     * Once added, these lights show as Dual Color 005 and 006 at addresses 5 and 6, as the uids
     * 501, 510 and 610 below show.
     */
    private static final String MAC5 = "A4:C1:38:00:00:05";
    private static final String MAC6 = "A4:C1:38:00:00:06";

    @Before
    public void setUp() {
        AppDriver.phoneReady();
    }

    /** A new dual-colour light in reach, "Dual Color 00" + the MAC's last digit once added. */
    private static StandInMesh.Light newLight(String mac) {
        // Type 15 at address 0 with factory credentials, so the app has to give it an address when
        // it adds it.
        return StandInMesh.add(mac, 15, StandInMesh.FACTORY_NAME, StandInMesh.FACTORY_PASSWORD, 0);
    }

    /** First run, then the new lights join the mesh through the add-lights screens; the light list after it. */
    private static BltcGridLightListActivity meshWithNewLights() {
        // addNewLights runs the whole add flow on the list that firstRun leaves open; the list is
        // then read back through its static instance.
        AppDriver.addNewLights(AppDriver.firstRun("1234"));
        return BltcGridLightListActivity.get_GridLightListInst();
    }

    /** The first light's settings, opened by a long press on its row of the light list. */
    private static BltcLightSettingActivity lightScreen() {
        BltcGridLightListActivity grid = meshWithNewLights();
        // performLongClick is true only when a listener handles it, so the assertion also checks
        // that the icon reacts.
        assertTrue(row(grid, R.id.grid_lights, "Dual Color 005").findViewById(R.id.light_icon).performLongClick());
        BltcLightSettingActivity screen = AppDriver.next(BltcLightSettingActivity.class);
        // One second of settle lets the screen read the light's scenes before the test looks.
        settle(1000);
        return screen;
    }

    /** A new group ("Group 1") of all the lights, made on the group screens; its settings. */
    private static BltcGroupSettingActivity groupScreen() {
        AppDriver.click(meshWithNewLights(), R.id.image_group);
        BltcGroupListActivity groups = AppDriver.next(BltcGroupListActivity.class);
        AppDriver.click(groups, R.id.image_group_add);
        BltcGroupAddActivity add = AppDriver.next(BltcGroupAddActivity.class);
        // A null answer keeps the offered group name, Group 1.
        answerName(null);
        ViewGroup lights = add.findViewById(R.id.grid_list_light);
        // Clicking every child of the light grid puts each light in the group.
        for (int i = 0; i < lights.getChildCount(); i++) lights.getChildAt(i).performClick();
        tap(add, R.id.button_raduis_left, false);
        settle(1000);
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        // Pausing and resuming the group list makes it reload, so the new group's row can be
        // found.
        instrumentation.callActivityOnPause(groups);
        instrumentation.callActivityOnResume(groups);
        AppDriver.idle(100);
        assertTrue(row(groups, R.id.list_group, "Group 1").performLongClick());
        BltcGroupSettingActivity screen = AppDriver.next(BltcGroupSettingActivity.class);
        settle(500);
        return screen;
    }

    /** The row of a list whose texts hold the name. */
    private static View row(Activity screen, int listId, String name) {
        ViewGroup list = screen.findViewById(listId);
        // Matches by substring over all texts in a child, so the first child containing the name
        // wins; on no match the error lists every text in the list.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (AppDriver.texts(list.getChildAt(i)).contains(name)) return list.getChildAt(i);
        }
        throw new AssertionError("no row " + name + " in " + AppDriver.texts(list));
    }

    /** Types the name (null: keeps the offered one) into the input dialog showing and confirms. */
    private static void answerName(String name) {
        // Reads the latest dialog, so the dialog opened by the previous tap must still be the
        // newest one.
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        if (name != null) ((EditText) dialog.findViewById(R.id.dialog_bltc_edit_text)).setText(name);
        dialog.findViewById(R.id.dialog_bltc_button_positive).performClick();
        AppDriver.idle(100);
    }

    private static void tap(Activity screen, int id, boolean longPress) {
        View view = screen.findViewById(id);
        // Fails if no listener handled the click or long press, then idles 100 ms so the app can
        // react.
        assertTrue(longPress ? view.performLongClick() : view.performClick());
        AppDriver.idle(100);
    }

    /** Lets the app's timer threads (real time) send their queries and the looper deliver the replies. */
    private static void settle(long ms) {
        // Each round sleeps 100 ms of real time, then idles the looper 100 ms; ms is covered in
        // whole rounds, so 1500 gives 15 rounds and 150 gives two.
        for (long t = 0; t < ms; t += 100) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            AppDriver.idle(100);
        }
    }

    private static String text(Activity screen, int id) {
        return AppDriver.texts(screen.findViewById(id));
    }

    private static void waitRows(String expected, String sql) {
        // Compares against List.toString, so expected is written with brackets and comma-space
        // separators, such as [501 Night, 502 Scene 1]; an empty result is [].
        AppDriver.until(() -> AppDriver.rows(sql).toString().equals(expected));
    }

    @Test
    public void lightScenesReadBackRecallSaveEditDelete() {
        StandInMesh.Light lamp = newLight(MAC5);
        lamp.scenes.put(3, new byte[]{40, 0, 0, 0, 60, 1}); // stored on the light before
        BltcLightSettingActivity screen = lightScreen();
        // The bar lists Night, then the stored id-3 scene named Scene 2, then the add icon, and
        // the screen's busy dialog is already closed.
        assertEquals("Night | Scene 2 | Add scene", text(screen, R.id.light_setting_scene_bar));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        tap(screen, R.id.icon_scene_1, false); // "Scene 2"
        assertEquals(40, lamp.brightness);
        assertEquals(60, lamp.colorTemperature);

        // Adding offers the name Scene 1 and opens the scene editor.
        tap(screen, R.id.icon_scene_add, false);
        answerName(null);
        assertEquals("Scene 1", text(screen, R.id.text_name));
        tap(screen, R.id.button_raduis_left, false);
        // Saving writes to the first free id, 2, on the light; settle lets the write reach it.
        settle(1500);
        assertEquals(40, lamp.scenes.get(2)[0]); // brightness, ..., colour temperature
        assertEquals(60, lamp.scenes.get(2)[4]);
        assertEquals("Night | Scene 2 | Scene 1 | Add scene", text(screen, R.id.light_setting_scene_bar));
        // For a light's scenes, uid is the owner address times 100 plus the scene id: 5*100+2 =
        // 502, and Night is 501.
        waitRows("[501 Night, 502 Scene 1]", "select uid, name from app_scene_table where ownerAddress = 5");
        waitRows("[40 60]", "select brightness, colorTemperature from scene_table where uid = 502");

        tap(screen, R.id.icon_scene_2, true); // edit "Scene 1": rename, move the colour temperature
        tap(screen, R.id.image_edit_light, false);
        answerName("Reading");
        SeekBar ct = screen.findViewById(R.id.seek_bar_color_temperature);
        ct.setProgress(70);
        // The listener is also called with fromUser true, as a drag would, so the screen takes 70
        // as a user change.
        shadowOf(ct).getOnSeekBarChangeListener().onProgressChanged(ct, 70, true);
        tap(screen, R.id.button_raduis_left, false);
        assertEquals(70, lamp.scenes.get(2)[4]);
        assertEquals("Night | Scene 2 | Reading | Add scene", text(screen, R.id.light_setting_scene_bar));
        waitRows("[Reading 70]", "select a.name, s.colorTemperature from app_scene_table a, scene_table s "
                + "where a.uid = 502 and s.uid = 502");

        tap(screen, R.id.icon_scene_2, true);
        // Long press, then the right round button deletes the scene from the light and from both
        // tables.
        tap(screen, R.id.button_raduis_right, false);
        assertNull(lamp.scenes.get(2));
        assertEquals("Night | Scene 2 | Add scene", text(screen, R.id.light_setting_scene_bar));
        waitRows("[]", "select uid from app_scene_table where uid = 502 union select uid from scene_table where uid = 502");
    }

    @Test
    public void refusedSceneNamesShowTheirMessage() {
        newLight(MAC5);
        BltcLightSettingActivity screen = lightScreen();
        // An empty name, an existing name and one with a leading space are each refused with their
        // own message, and the screen keeps showing the light.
        String[][] refused = {{"", screen.getString(R.string.scene_name_empty_title)},
                {"Night", screen.getString(R.string.scene_name_duplicate_title)},
                {" Den", screen.getString(R.string.scene_name_illegal_title)}};
        for (String[] name : refused) {
            tap(screen, R.id.icon_scene_add, false);
            answerName(name[0]);
            assertTrue(AppDriver.dialogTexts().contains(name[1]));
            assertEquals("Dual Color 005", text(screen, R.id.text_name));
        }
        // The light still holds only its nine ids, 1 and then 9 to 65 in steps of 8, so none of
        // the refused names was written.
        assertEquals("[1, 9, 17, 25, 33, 41, 49, 57, 65]", StandInMesh.get(MAC5).scenes.keySet().toString());
        waitRows("[501]", "select uid from app_scene_table where ownerAddress = 5");
    }

    @Test
    public void fiveScenesLeaveNoRoomToAdd() {
        StandInMesh.Light lamp = newLight(MAC5);
        // Ids 2 to 5 plus Night make five scenes, shown as Scene 1 to Scene 4, one less than each
        // id.
        for (int id = 2; id <= 5; id++) lamp.scenes.put(id, new byte[]{50, 0, 0, 0, 50, 1});
        BltcLightSettingActivity screen = lightScreen();
        assertEquals("Night | Scene 1 | Scene 2 | Scene 3 | Scene 4", text(screen, R.id.light_setting_scene_bar));
        // With five scenes, the add icon's layout is hidden.
        assertEquals(View.GONE, screen.findViewById(R.id.layout_scene_add).getVisibility());
    }

    @Test
    public void scenesGoneFromTheLightLeaveTheBarWhenTwoInARowAreGone() {
        StandInMesh.Light lamp = newLight(MAC5);
        for (int id = 2; id <= 4; id++) lamp.scenes.put(id, new byte[]{50, 0, 0, 0, 50, 1});
        BltcLightSettingActivity screen = lightScreen();
        assertEquals("Night | Scene 1 | Scene 2 | Scene 3 | Add scene", text(screen, R.id.light_setting_scene_bar));
        // The screen is closed before the light changes, so reopening reads the scene map again.
        screen.finish();
        lamp.scenes.remove(2); // deleted from the light by another phone
        lamp.scenes.remove(3);
        BltcGridLightListActivity grid = BltcGridLightListActivity.get_GridLightListInst();
        assertTrue(row(grid, R.id.grid_lights, "Dual Color 005").findViewById(R.id.light_icon).performLongClick());
        BltcLightSettingActivity again = AppDriver.next(BltcLightSettingActivity.class);
        AppDriver.until(() -> !ShadowDialog.getLatestDialog().isShowing()); // the screen's busy dialog: scenes read
        // Of ids 2, 3 and 4, only 4 is left, still shown as Scene 3.
        assertEquals("Night | Scene 3 | Add scene", text(again, R.id.light_setting_scene_bar));
    }

    @Test
    public void sceneMapIsTakenFromTheLightAskedOnceItsRequestGoes() {
        newLight(MAC5);
        newLight(MAC6);
        meshWithNewLights();
        // Light 5 gains id 3 and light 6 gains id 4, so the reported map shows which light
        // answered.
        StandInMesh.get(MAC5).scenes.put(3, new byte[6]);
        StandInMesh.get(MAC6).scenes.put(4, new byte[6]);
        List<String> maps = new ArrayList<>();
        // The callback records one line per answer or failure, with the address it was given.
        GetSceneMapRunnable map = new GetSceneMapRunnable(6, new GetSceneMapRunnable.GetSceneMapCallback() {
            public void getSceneMapTableSuccess(int meshAddr, List<Integer> sceneIds) {
                maps.add(meshAddr + " " + sceneIds);
            }

            public void getSceneMapTableFail(int meshAddr) {
                maps.add(meshAddr + " failed");
            }
        });
        BltcMeshCommand.getInstance().scene_GetMapTable(5); // another light's map, while the command waits in the queue
        AppDriver.idle(100);
        BltcMeshCommand.getInstance().scene_GetMapTable(5); // and one that comes just before its own
        // The runnable runs on the test thread, after both requests for light 5 have been sent.
        map.run();
        AppDriver.until(() -> !maps.isEmpty());
        // Only light 6's map arrives, holding 4 and not 3.
        assertEquals(List.of("6 [1, 4, 9, 17, 25, 33, 41, 49, 57, 65]"), maps);
    }

    @Test
    public void groupScenesSaveRecallEditDelete() {
        StandInMesh.Light lamp5 = newLight(MAC5), lamp6 = newLight(MAC6);
        // Different brightness on each lamp shows that a group scene captures each member on its
        // own.
        lamp5.brightness = 30;
        lamp6.brightness = 80;
        BltcGroupSettingActivity screen = groupScreen();
        assertEquals("Night | Add scene", text(screen, R.id.group_setting_scene_bar));

        tap(screen, R.id.icon_scene_add, false);
        answerName(null);
        assertEquals("Scene 1", text(screen, R.id.text_name));
        ListView members = screen.findViewById(R.id.list_members);
        // The member row at position 1 shows its tool icon while the new scene is open.
        assertEquals(View.VISIBLE, members.getAdapter().getView(1, null, members).findViewById(R.id.image_tool).getVisibility());
        tap(screen, R.id.button_raduis_left, false);
        settle(1500);
        assertEquals(30, lamp5.scenes.get(10)[0]); // group 0x8001, app scene 2: scene 10 on each member
        assertEquals(80, lamp6.scenes.get(10)[0]);
        assertEquals("Night | Scene 1 | Add scene", text(screen, R.id.group_setting_scene_bar));
        // The group scene's uid follows the group address: 32769*100+2 = 3276902.
        waitRows("[Scene 1]", "select name from app_scene_table where uid = 3276902");
        // scene_table holds one row per member, its uid being the address times 100 plus 10: 510
        // and 610.
        waitRows("[510 30, 610 80]", "select uid, brightness from scene_table where id = 10 order by uid");

        lamp5.brightness = 50;
        lamp6.brightness = 50;
        // Recalling Scene 1 sets each lamp back to its own captured value.
        tap(screen, R.id.icon_scene_1, false);
        assertEquals(30, lamp5.brightness);
        assertEquals(80, lamp6.brightness);

        tap(screen, R.id.icon_scene_1, true); // edit: re-captures each member
        // Lamp 6 changes between opening the edit and saving, and the saved scene follows it while
        // lamp 5 keeps 30.
        lamp6.brightness = 60;
        tap(screen, R.id.button_raduis_left, false);
        settle(1500);
        assertEquals(30, lamp5.scenes.get(10)[0]);
        assertEquals(60, lamp6.scenes.get(10)[0]);

        tap(screen, R.id.icon_scene_1, true);
        // Deleting removes id 10 from both lamps and the group scene's rows from both tables.
        tap(screen, R.id.button_raduis_right, false);
        assertNull(lamp5.scenes.get(10));
        assertNull(lamp6.scenes.get(10));
        assertEquals("Night | Add scene", text(screen, R.id.group_setting_scene_bar));
        waitRows("[]", "select uid from app_scene_table where uid = 3276902 union select uid from scene_table where id = 10");
    }

    @Test
    public void groupSceneRenamedInEditIsRemovedByRemove() {
        StandInMesh.Light lamp5 = newLight(MAC5);
        BltcGroupSettingActivity screen = groupScreen();
        tap(screen, R.id.icon_scene_add, false);
        answerName(null);
        tap(screen, R.id.button_raduis_left, false);
        settle(1500);
        tap(screen, R.id.icon_scene_1, true);
        // The scene is renamed inside the edit before being removed.
        tap(screen, R.id.image_group_name_edit, false);
        answerName("Evening");
        assertEquals("Evening", text(screen, R.id.text_name));
        tap(screen, R.id.button_raduis_right, false);
        // Removing after the rename still deletes id 10 from the lamp and drops the scene from the
        // bar.
        assertNull(lamp5.scenes.get(10));
        assertEquals("Night | Add scene", text(screen, R.id.group_setting_scene_bar));
    }

    @Test
    public void groupSceneOfOneMemberIsSaved() {
        // A group with a single light still saves its scene.
        newLight(MAC5);
        BltcGroupSettingActivity screen = groupScreen();
        tap(screen, R.id.icon_scene_add, false);
        answerName(null);
        tap(screen, R.id.button_raduis_left, false);
        settle(1500);
        waitRows("[Scene 1]", "select name from app_scene_table where uid = 3276902");
        assertEquals("Night | Scene 1 | Add scene", text(screen, R.id.group_setting_scene_bar));
    }

    @Test
    public void groupSceneNamesTheMemberThatFailed() {
        StandInMesh.Light lamp5 = newLight(MAC5), lamp6 = newLight(MAC6);
        BltcGroupSettingActivity screen = groupScreen();
        lamp6.online = false; // out of reach, still shown as on
        tap(screen, R.id.icon_scene_add, false);
        answerName(null);
        tap(screen, R.id.button_raduis_left, false);
        settle(1500);
        // The first argument prints every dialog text when the message is missing; the message
        // names the failed member in quotes.
        assertTrue(AppDriver.dialogTexts(), AppDriver.dialogTexts().contains(
                screen.getString(R.string.alert_group_scene_add_failed, "'Dual Color 006'")));
        // The reachable lamp keeps id 10, and only its row, 510, is stored.
        assertTrue(lamp5.scenes.containsKey(10));
        assertFalse(lamp6.scenes.containsKey(10));
        waitRows("[510]", "select uid from scene_table where id = 10");
    }
}
