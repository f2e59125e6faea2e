/*
 * Drives the app's group screens under Robolectric the way a user taps them, from a ready phone
 * and a mesh built by lightsInMesh through the group list, add, settings, member and remove
 * screens. Helpers read rows straight from list adapters, answer the app's input dialogs, drag
 * seek bars with touch events and wait on asynchronous database loads. Each test then checks three
 * places: the lights as StandInMesh holds them, the database, and the lists on screen. The first
 * group made in a test gets mesh address 0x8001 and the second 0x8002, and the assertions rely on
 * that order.
 */
package tw.com.alvovik.light;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import com.telink.bluetooth.light.ConnectionStatus;

import standin.StandInMesh;
import tw.com.alvovik.light.DataBase.DatabaseController;
import tw.com.alvovik.light.activity.BltcGridLightListActivity;
import tw.com.alvovik.light.activity.BltcGroupAddActivity;
import tw.com.alvovik.light.activity.BltcGroupListActivity;
import tw.com.alvovik.light.activity.BltcGroupMemberSettingActivity;
import tw.com.alvovik.light.activity.BltcGroupRemoveActivity;
import tw.com.alvovik.light.activity.BltcGroupRemoveLightActivity;
import tw.com.alvovik.light.activity.BltcGroupSettingActivity;
import tw.com.alvovik.light.activity.BltcTimerListActivity;
import tw.com.alvovik.light.activity.BltcTimerSettingActivity;
import tw.com.alvovik.light.model.BltcGroup;
import tw.com.alvovik.light.model.BltcIconListAdapter;
import tw.com.alvovik.light.model.BltcLight;
import tw.com.alvovik.light.model.BltcLights;
import tw.com.alvovik.light.model.BltcSceneController;
import tw.com.alvovik.light.model.BltcTimers;
import tw.com.alvovik.light.model.Mesh;

/** Group jobs: list and on/off, create, settings, members, delete. */
@RunWith(RobolectricTestRunner.class)
public class GroupTest {
    @Before
    public void setUp() {
        AppDriver.phoneReady();
    }

    /**
     * Puts the address in the last two hex digits, so mac(5) is A4:C1:38:00:00:05 in the mesh and
     * in the database alike, and light(5) finds that light again; an address above 0xFF would give
     * three digits.
     */
    private static String mac(int address) {
        return String.format("A4:C1:38:00:00:%02X", address);
    }

    /**
     * First run, then dual-colour lights of the mesh, kept and stored as the add-lights screen
     * keeps and stores a light it has moved into the mesh; the light list connects to them.
     */
    private BltcGridLightListActivity lightsInMesh(int... addresses) {
        BltcGridLightListActivity grid = AppDriver.firstRun("1234");
        // Read after first run, so the lights join under the name and password the app holds by
        // then.
        Mesh mesh = TelinkLightApplication.getApp().getMesh();
        for (int address : addresses) {
            StandInMesh.add(mac(address), 15, mesh.name, mesh.password, address);
            // The app's record matches the mesh light's MAC and address; getDefaultName gives the
            // "Dual Color 005" style names the tests pick rows by.
            BltcLight light = new BltcLight();
            light.macAddress = mac(address);
            light.meshAddress = address;
            light.type = BltcLight.LightType.Dual_Color;
            light.name = BltcLights.getInstance().getDefaultName(light);
            BltcLights.getInstance().add(light);
            BltcSceneController.appendDefaultNightScene(light);
            DatabaseController.getInstance().addLight(light, null);
        }
        // Waits on the last light added, index addresses.length - 1, to report ON before any
        // screen is used.
        AppDriver.until(() -> BltcLights.getInstance().get(addresses.length - 1).status == ConnectionStatus.ON);
        return grid;
    }

    /** The list's rows as its adapter draws them now. */
    private static List<View> rows(ListView list) {
        List<View> rows = new ArrayList<>();
        // getView with a null convertView builds new rows each call, so these views show the
        // adapter's data at this moment and don't follow later changes; tests call row() again
        // after the app has redrawn.
        for (int i = 0; i < list.getAdapter().getCount(); i++) rows.add(list.getAdapter().getView(i, null, list));
        return rows;
    }

    private static String name(View row) {
        return ((TextView) row.findViewById(R.id.bltc_item_name)).getText().toString();
    }

    private static View row(ListView list, String name) {
        // The first row with that name wins; a missing one throws AssertionError, so a bare
        // row(...) call works as an assertion.
        for (View row : rows(list)) if (name(row).equals(name)) return row;
        throw new AssertionError("no row " + name);
    }

    /** Types into the input dialog showing last and presses its positive button. */
    private static void answer(String text) {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // Searches from the newest dialog back, so a message dialog shown on top doesn't hide the
        // input dialog beneath it.
        for (int i = shown.size() - 1; i >= 0; i--) {
            Dialog dialog = shown.get(i);
            // getShownDialogs can still hold dialogs already closed, so isShowing filters them
            // out, and the edit-text check skips plain message dialogs.
            if (dialog.isShowing() && dialog.findViewById(R.id.dialog_bltc_edit_text) != null) {
                ((EditText) dialog.findViewById(R.id.dialog_bltc_edit_text)).setText(text);
                dialog.findViewById(R.id.dialog_bltc_button_positive).performClick();
                // Lets the positive button's handling run before the caller looks at the result.
                AppDriver.idle(100);
                return;
            }
        }
        throw new AssertionError("no input dialog");
    }

    private BltcGroupListActivity groups(BltcGridLightListActivity grid) {
        AppDriver.click(grid, R.id.image_group);
        return AppDriver.next(BltcGroupListActivity.class);
    }

    /** Group list → add: names the new group, picks the lights and confirms. */
    private BltcGroupAddActivity pick(BltcGroupListActivity list, String name, String... lights) {
        // Doesn't wait for the screen to finish, so a caller can first check refusal dialogs, as
        // lightInEightGroupsIsRefused does.
        AppDriver.click(list, R.id.image_group_add);
        BltcGroupAddActivity add = AppDriver.next(BltcGroupAddActivity.class);
        answer(name);
        for (String light : lights) row(add.findViewById(R.id.grid_list_light), light).performClick();
        // The left button of the two-button bar confirms the picked lights.
        add.findViewById(R.id.button_raduis_left).performClick();
        return add;
    }

    private void createGroup(BltcGroupListActivity list, String name, String... lights) {
        BltcGroupAddActivity add = pick(list, name, lights);
        // The add screen finishes once the group has been made.
        AppDriver.until(add::isFinishing);
        AppDriver.idle(2000); // the group list redraws itself every 2 s
    }

    /** The group as the database holds it now, or null. */
    private static BltcGroup stored(int address) {
        // One-element arrays, because the callback lambda can only capture effectively final
        // locals.
        BltcGroup[] group = new BltcGroup[1];
        boolean[] done = new boolean[1];
        DatabaseController.getInstance().loadGroups(groups -> {
            // The last match wins; null stays when no group has that address.
            for (BltcGroup g : groups) if (g.meshAddress == address) group[0] = g;
            done[0] = true;
        });
        // loadGroups answers through its callback, so the result is read only after done is set.
        AppDriver.until(() -> done[0]);
        return group[0];
    }

    private static void drag(SeekBar bar, int progress) {
        // Maps progress onto the track inside the padding: say width 200, paddings 10 each, max
        // 100 and progress 50 give x = 10 + 180 * 50 / 100 = 100.
        float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) * progress / (float) bar.getMax();
        long t = SystemClock.uptimeMillis();
        // A down and an up 50 ms later at the same x, so the bar takes its progress from the touch
        // point.
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, bar.getHeight() / 2f, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, bar.getHeight() / 2f, 0));
        AppDriver.idle(100);
    }

    private static StandInMesh.Light light(int address) {
        return StandInMesh.get(mac(address));
    }

    /** Group settings → timers → add: a timer of this name with its default settings. */
    private static void groupTimer(BltcGroupSettingActivity set, String name) {
        // Opens the group's timer list and its add screen.
        AppDriver.click(set, R.id.image_timer);
        AppDriver.click(AppDriver.next(BltcTimerListActivity.class), R.id.image_plus);
        BltcTimerSettingActivity timer = AppDriver.next(BltcTimerSettingActivity.class);
        answer(name);
        // The left button is looked up inside the timer screen's own two-button bar, so it is that
        // bar's confirm that is pressed.
        timer.findViewById(R.id.two_button_bar_timer_setting).findViewById(R.id.button_raduis_left).performClick();
        AppDriver.until(timer::isFinishing);
    }

    /** Group settings → remove members: picks the lights, confirms and answers each question. */
    private static BltcGroupRemoveLightActivity removeMembers(BltcGroupSettingActivity set, String... lights) {
        AppDriver.click(set, R.id.image_remove_member_light);
        BltcGroupRemoveLightActivity remove = AppDriver.next(BltcGroupRemoveLightActivity.class);
        for (String light : lights) row(remove.findViewById(R.id.grid_list_light), light).performClick();
        remove.findViewById(R.id.button_raduis_left).performClick();
        // Walks a copy of the dialog list, so dialogs the clicks open don't change the list being
        // iterated; only those showing now are answered.
        for (Dialog dialog : new ArrayList<>(ShadowDialog.getShownDialogs())) {
            if (dialog.isShowing()) dialog.findViewById(R.id.dialog_bltc_button_positive).performClick();
        }
        AppDriver.idle(100);
        return remove;
    }

    @Test
    public void groupListTurnsTheMembersOffAndOn() {
        // The group holds only light 5, so light 6 must stay on when the group is switched off.
        BltcGroupListActivity list = groups(lightsInMesh(5, 6));
        createGroup(list, "Living", "Dual Color 005");
        View row = row(list.findViewById(R.id.list_group), "Living");
        row.findViewById(R.id.checkbox_icon).performClick();
        AppDriver.idle(100);
        assertFalse(light(5).on);
        assertTrue(light(6).on);
        // The row is looked up anew, since the view from before no longer follows the list's
        // state.
        row(list.findViewById(R.id.list_group), "Living").findViewById(R.id.checkbox_icon).performClick();
        AppDriver.idle(100);
        assertTrue(light(5).on);
    }

    @Test
    public void createGroupJoinsTheLightsAndStoresTheGroup() {
        BltcGroupListActivity list = groups(lightsInMesh(5, 6));
        createGroup(list, "Living", "Dual Color 005", "Dual Color 006");
        // Each light now belongs to the new group 0x8001 and to no other.
        assertEquals(List.of(0x8001), light(5).groups);
        assertEquals(List.of(0x8001), light(6).groups);
        // The stored member count can lag the mesh, so stored() is polled until both members are
        // kept.
        AppDriver.until(() -> stored(0x8001) != null && stored(0x8001).getMemberSize() == 2);
        BltcGroup group = stored(0x8001);
        assertEquals("Living", group.name);
        // A new group starts with the night scene as its first app scene.
        assertEquals(BltcSceneController.NightAppSceneName, group.appScenes.get(0).name);
        row(list.findViewById(R.id.list_group), "Living");
    }

    @Test
    public void newGroupNeedsANameOfItsOwnAndALight() {
        BltcGroupListActivity list = groups(lightsInMesh(5));
        createGroup(list, "Living", "Dual Color 005");
        AppDriver.click(list, R.id.image_group_add);
        BltcGroupAddActivity add = AppDriver.next(BltcGroupAddActivity.class);
        // An empty name brings the empty-name message; closing it shows the input dialog again for
        // the next answer.
        answer("");
        assertTrue(AppDriver.dialogTexts().contains(add.getString(R.string.group_name_empty_message)));
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_bltc_button_positive).performClick();
        answer("Living");
        assertTrue(AppDriver.dialogTexts().contains(add.getString(R.string.group_name_dulplicate_message)));
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_bltc_button_positive).performClick();
        answer("Den");
        // Confirming with a unique name but no light picked must be refused.
        add.findViewById(R.id.button_raduis_left).performClick();
        AppDriver.idle(100);
        assertTrue(AppDriver.dialogTexts().contains(add.getString(R.string.alert_add_group_null)));
        // The add screen stays open after the refusal.
        assertFalse(add.isFinishing());
    }

    @Test
    public void lightInEightGroupsIsRefused() {
        BltcGroupListActivity list = groups(lightsInMesh(5));
        // 0x8009 to 0x8010 inclusive is eight groups, a full group table on the light itself while
        // the app doesn't yet know of them.
        for (int g = 0x8009; g <= 0x8010; g++) light(5).groups.add(g);
        BltcGroupAddActivity add = pick(list, "Living", "Dual Color 005");
        // The refusal comes only after the light is asked to join.
        AppDriver.until(() -> AppDriver.dialogTexts().contains(add.getString(R.string.device_group_table_full)));
        // Neither the light nor the database gained the group.
        assertEquals(8, light(5).groups.size());
        assertNull(stored(0x8001));
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_bltc_button_positive).performClick();
        AppDriver.until(add::isFinishing);
        // now the app knows the light's eight groups: picking it is refused at once
        AppDriver.click(list, R.id.image_group_add);
        BltcGroupAddActivity again = AppDriver.next(BltcGroupAddActivity.class);
        answer("Den");
        // Picking the light now shows the same message at once.
        row(again.findViewById(R.id.grid_list_light), "Dual Color 005").performClick();
        assertTrue(AppDriver.dialogTexts().contains(add.getString(R.string.device_group_table_full)));
        // Row 0, the only light, stays unselected.
        assertFalse(((BltcIconListAdapter) ((ListView) again.findViewById(R.id.grid_list_light)).getAdapter()).isSelected(0));
    }

    @Test
    public void seventeenthGroupIsRefused() {
        AppDriver.firstRun("1234").finish(); // the user leaves the app before starting it again
        List<BltcGroup> sixteen = new ArrayList<>();
        // 0x8001 to 0x8010 inclusive is sixteen groups, stored before the app starts again.
        for (int g = 0x8001; g <= 0x8010; g++) {
            BltcGroup group = new BltcGroup();
            group.meshAddress = g;
            group.name = "G" + g;
            sixteen.add(group);
        }
        boolean[] done = new boolean[1];
        DatabaseController.getInstance().saveGroups(sixteen, () -> done[0] = true);
        AppDriver.until(() -> done[0]);
        AppDriver.launch();
        BltcGroupListActivity list = groups(AppDriver.next(BltcGridLightListActivity.class));
        AppDriver.click(list, R.id.image_group_add);
        // The message is formatted with the count 16.
        assertTrue(AppDriver.dialogTexts().contains(String.format(list.getString(R.string.group_full_message), 16)));
        // No activity was started, so the add screen never opened.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void groupSettingsReachEveryMemberAndAMemberAlone() {
        BltcGroupListActivity list = groups(lightsInMesh(5, 6, 7));
        createGroup(list, "Living", "Dual Color 005", "Dual Color 006");
        // A long press on a group's row opens its settings.
        row(list.findViewById(R.id.list_group), "Living").performLongClick();
        BltcGroupSettingActivity set = AppDriver.next(BltcGroupSettingActivity.class);
        // The switch reaches both members while light 7, outside the group, stays on.
        AppDriver.click(set, R.id.checkBox);
        assertFalse(light(5).on || light(6).on);
        assertTrue(light(7).on);
        // Bar progress 50 shows up on the members as brightness 55.
        drag(set.findViewById(R.id.seek_bar_brightness), 50);
        drag(set.findViewById(R.id.seek_bar_color_temperature), 20);
        for (int member : new int[]{5, 6}) {
            // Moving the bars also turns the members back on.
            assertTrue(light(member).on);
            assertEquals(55, light(member).brightness);
            assertEquals(20, light(member).colorTemperature);
        }
        // Light 7 keeps 100, the brightness it had from the start.
        assertEquals(100, light(7).brightness);
        AppDriver.click(set, R.id.image_group_name_edit);
        answer("Den");
        assertEquals("Den", ((TextView) set.findViewById(R.id.text_name)).getText().toString());
        // The new name also reaches the stored group.
        AppDriver.until(() -> "Den".equals(stored(0x8001).name));
        // A long press on one member's icon opens that member's own settings; its change must not
        // reach light 6.
        row(set.findViewById(R.id.list_members), "Dual Color 005").findViewById(R.id.light_icon).performLongClick();
        BltcGroupMemberSettingActivity member = AppDriver.next(BltcGroupMemberSettingActivity.class);
        drag(member.findViewById(R.id.seek_bar_color_temperature), 80);
        assertEquals(80, light(5).colorTemperature);
        assertEquals(20, light(6).colorTemperature);
    }

    @Test
    public void groupNameStartingWithASpaceIsCalledInvalid() {
        BltcGroupListActivity list = groups(lightsInMesh(5));
        createGroup(list, "Living", "Dual Color 005");
        row(list.findViewById(R.id.list_group), "Living").performLongClick();
        BltcGroupSettingActivity set = AppDriver.next(BltcGroupSettingActivity.class);
        AppDriver.click(set, R.id.image_group_name_edit);
        // A name starting with a space is refused and the old name stays.
        answer(" Den");
        assertTrue(AppDriver.dialogTexts().contains(set.getString(R.string.group_name_illegal_message)));
        assertEquals("Living", ((TextView) set.findViewById(R.id.text_name)).getText().toString());
    }

    @Test
    public void lightInEightGroupsLeavesOne() {
        BltcGroupListActivity list = groups(lightsInMesh(5, 6));
        // 0x800A to 0x8010 inclusive is seven groups, so joining "Living" fills the light's table
        // to eight.
        for (int g = 0x800A; g <= 0x8010; g++) light(5).groups.add(g); // put there by another phone
        createGroup(list, "Living", "Dual Color 005", "Dual Color 006");
        assertEquals(8, light(5).groups.size());
        row(list.findViewById(R.id.list_group), "Living").performLongClick();
        BltcGroupSettingActivity set = AppDriver.next(BltcGroupSettingActivity.class);
        AppDriver.click(set, R.id.image_remove_member_light);
        BltcGroupRemoveLightActivity remove = AppDriver.next(BltcGroupRemoveLightActivity.class);
        row(remove.findViewById(R.id.grid_list_light), "Dual Color 005").performClick();
        // Unlike on the add screen, a light with a full table can still be picked for removal.
        assertTrue(((BltcIconListAdapter) ((ListView) remove.findViewById(R.id.grid_list_light)).getAdapter()).isSelected(0));
        remove.findViewById(R.id.button_raduis_left).performClick();
        // Confirms the removal question.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_bltc_button_positive).performClick();
        AppDriver.until(() -> !light(5).groups.contains(0x8001));
        // Light 6 stays in the group.
        assertEquals(List.of(0x8001), light(6).groups);
        AppDriver.until(() -> stored(0x8001).getMemberSize() == 1);
    }

    @Test
    public void membersAddedAndRemovedFollowOnTheLightsAndInTheDatabase() {
        BltcGroupListActivity list = groups(lightsInMesh(5, 6));
        createGroup(list, "Living", "Dual Color 005");
        row(list.findViewById(R.id.list_group), "Living").performLongClick();
        BltcGroupSettingActivity set = AppDriver.next(BltcGroupSettingActivity.class);
        AppDriver.click(set, R.id.image_add_member_light);
        BltcGroupAddActivity add = AppDriver.next(BltcGroupAddActivity.class);
        // Reached from settings, the add screen lists only the one light not yet in the group.
        assertEquals(1, rows(add.findViewById(R.id.grid_list_light)).size());
        row(add.findViewById(R.id.grid_list_light), "Dual Color 006").performClick();
        add.findViewById(R.id.button_raduis_left).performClick();
        AppDriver.until(add::isFinishing);
        assertEquals(List.of(0x8001), light(6).groups);
        AppDriver.until(() -> stored(0x8001).getMemberSize() == 2);

        // A timer first, so removing the members must also clear the group's schedule sets.
        groupTimer(set, "Wake");
        BltcGroupRemoveLightActivity remove = removeMembers(set, "Dual Color 005", "Dual Color 006");
        // With every member gone the remove screen finishes and the database keeps no scenes,
        // schedules or timers for the group.
        assertTrue(light(5).groups.isEmpty() && light(6).groups.isEmpty());
        assertTrue(remove.isFinishing());
        AppDriver.until(() -> stored(0x8001).getMemberSize() == 0 && stored(0x8001).appScenes.isEmpty()
                && stored(0x8001).scheduleSets.isEmpty());
        assertEquals(0, BltcTimers.getInstance().size());
    }

    @Test
    public void removedMemberTakesOnlyItsOwnScheduleRowOfTheGroupTimer() {
        BltcGroupListActivity list = groups(lightsInMesh(5, 6, 7));
        createGroup(list, "Kitchen", "Dual Color 005", "Dual Color 006", "Dual Color 007");
        row(list.findViewById(R.id.list_group), "Kitchen").performLongClick();
        BltcGroupSettingActivity set = AppDriver.next(BltcGroupSettingActivity.class);
        groupTimer(set, "Dusk");
        // Four schedule rows: one each for lights 5, 6 and 7 and one for the group itself.
        AppDriver.until(() -> AppDriver.rows("SELECT ownerAddress FROM schedule_set_table").size() == 4);
        removeMembers(set, "Dual Color 007");
        AppDriver.until(() -> AppDriver.rows("SELECT ownerAddress FROM schedule_set_table").size() == 3);
        // 32769 is the group address 0x8001; only light 7's row is gone.
        assertEquals(List.of("5", "6", "32769"), AppDriver.rows("SELECT ownerAddress FROM schedule_set_table ORDER BY ownerAddress"));
    }

    @Test
    public void deletedGroupLeavesTheLightsTheDatabaseAndTheList() {
        BltcGroupListActivity list = groups(lightsInMesh(5, 6));
        createGroup(list, "Living", "Dual Color 005", "Dual Color 006");
        // The second group, "Den", gets 0x8002 and holds only light 6.
        createGroup(list, "Den", "Dual Color 006");
        row(list.findViewById(R.id.list_group), "Living").performLongClick();
        BltcGroupSettingActivity set = AppDriver.next(BltcGroupSettingActivity.class);
        groupTimer(set, "Dusk");
        groupTimer(set, "Garden");
        assertEquals(4, light(5).alarms.size());
        AppDriver.until(() -> AppDriver.rows("SELECT name FROM timer_table").size() == 2);
        // Deleting is done from the group list, which is still open behind the settings screen.
        AppDriver.click(list, R.id.image_group_remove);
        BltcGroupRemoveActivity remove = AppDriver.next(BltcGroupRemoveActivity.class);
        row(remove.findViewById(R.id.grid_list_group), "Living").performClick();
        remove.findViewById(R.id.button_raduis_left).performClick();
        // Light 6 keeps only 0x8002 and light 5 is left in no group.
        AppDriver.until(() -> light(5).groups.isEmpty() && light(6).groups.equals(List.of(0x8002)));
        assertTrue(light(5).alarms.isEmpty() && light(6).alarms.isEmpty());
        AppDriver.until(() -> stored(0x8001) == null);
        assertEquals(0, BltcTimers.getInstance().size());
        // UNION ALL draws rows from both tables, so an empty result means neither keeps a timer or
        // schedule row.
        AppDriver.until(() -> AppDriver.rows("SELECT name FROM timer_table UNION ALL SELECT name FROM schedule_set_table").isEmpty());
        // Waits out one more redraw of the group list before its rows are read.
        AppDriver.idle(2000);
        List<View> rows = rows(list.findViewById(R.id.list_group));
        assertEquals(1, rows.size());
        assertEquals("Den", name(rows.get(0)));
    }
}
