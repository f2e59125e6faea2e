/*
 * Drives the app's timer screens under Robolectric against a simulated mesh of lights. Each test
 * checks both the 8-byte alarms each simulated light ends up holding and the rows written to
 * timer_table and schedule_set_table. A test first seeds lights, and sometimes their alarms, in
 * StandInMesh. It then walks from first run through the light list or the group screens to a timer
 * list, using helpers that click, long-press or fill the app's pickers and dialogs and then idle.
 * Alarms are asserted right after the confirming click, while database rows are polled with
 * AppDriver.until.
 */
package tw.com.alvovik.light;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.EditText;

import androidx.test.platform.app.InstrumentationRegistry;

import com.shawnlin.numberpicker.NumberPicker;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.StandInMesh;
import tw.com.alvovik.light.MeshCommand.BltcMeshCommand;
import tw.com.alvovik.light.MeshCommand.GetAlarmMapRunnable;
import tw.com.alvovik.light.activity.BltcGridLightListActivity;
import tw.com.alvovik.light.activity.BltcGroupAddActivity;
import tw.com.alvovik.light.activity.BltcGroupListActivity;
import tw.com.alvovik.light.activity.BltcGroupSettingActivity;
import tw.com.alvovik.light.activity.BltcLightSettingActivity;
import tw.com.alvovik.light.activity.BltcTimerListActivity;
import tw.com.alvovik.light.activity.BltcTimerSettingActivity;

/** A light's or a group's timers. */
@RunWith(RobolectricTestRunner.class)
public class TimerTest {
    /**
     * MAC of the light the app lists as "Dual Color 005", whose rows the queries below record with
     * owner address 5; alarm(...) reads this light's stored alarms.
     */
    private static final String LAMP = "A4:C1:38:00:00:05";
    /**
     * MAC of the second light, listed as "Dual Color 006" with owner address 6, used where a test
     * needs another light or a two-member group.
     */
    private static final String LAMP_B = "A4:C1:38:00:00:06";

    @Before
    public void setUp() {
        AppDriver.phoneReady();
    }

    /** A factory-new dual-colour light in reach. */
    private static StandInMesh.Light newLight(String mac) {
        // Only the MAC varies between calls, so every light here carries the same factory name and
        // password; the light is returned so a test can seed its alarms before the app reads them.
        return StandInMesh.add(mac, 15, StandInMesh.FACTORY_NAME, StandInMesh.FACTORY_PASSWORD, 0);
    }

    /** First run, then the factory-new lights in reach added through the new-light screens; the light list after. */
    private BltcGridLightListActivity lightsInMesh() {
        // Lights are seeded before this call in every test, so the new-light screens find them;
        // the grid is then fetched through the activity's static instance accessor.
        AppDriver.addNewLights(AppDriver.firstRun("1234"));
        return BltcGridLightListActivity.get_GridLightListInst();
    }

    /** The timer list of light #5, from its settings screen, once its alarms are read back. */
    private BltcTimerListActivity lightTimers() {
        return timersOf(lightsInMesh(), "Dual Color 005");
    }

    /** The timer list of the named light, from the light list through its settings screen, once its alarms are read back. */
    private static BltcTimerListActivity timersOf(BltcGridLightListActivity grid, String light) {
        // The grid's whole decor view is searched so the light's tile is found by its visible
        // name; the long press opens its settings screen, whose timer icon opens the list.
        longPress(grid.getWindow().getDecorView(), light);
        AppDriver.click(AppDriver.next(BltcLightSettingActivity.class), R.id.image_timer);
        BltcTimerListActivity list = AppDriver.next(BltcTimerListActivity.class);
        AppDriver.until(() -> !ShadowDialog.getLatestDialog().isShowing()); // the list's busy dialog: timers read
        return list;
    }

    /** The timer list of a group "Hall" of the new lights #5 and #6, made in the group screens, from its settings screen. */
    private BltcTimerListActivity groupTimers() {
        // The group is built through the app's own screens rather than seeded, so its address
        // (32769 in the queries below) and its members come from the app.
        AppDriver.click(lightsInMesh(), R.id.image_group);
        BltcGroupListActivity groups = AppDriver.next(BltcGroupListActivity.class);
        AppDriver.click(groups, R.id.image_group_add);
        BltcGroupAddActivity add = AppDriver.next(BltcGroupAddActivity.class);
        nameDialog(ShadowDialog.getLatestDialog(), "Hall");
        tap(add.findViewById(R.id.grid_list_light), "Dual Color 005");
        tap(add.findViewById(R.id.grid_list_light), "Dual Color 006");
        confirm(add, R.id.two_button_bar_group_add);
        // Waits for the add screen to finish before resuming the group list, so "Hall" is there
        // for the long press that follows.
        AppDriver.until(add::isFinishing);
        back(groups);
        longPress(groups.getWindow().getDecorView(), "Hall");
        AppDriver.click(AppDriver.next(BltcGroupSettingActivity.class), R.id.image_timer);
        BltcTimerListActivity list = AppDriver.next(BltcTimerListActivity.class);
        AppDriver.until(() -> !ShadowDialog.getLatestDialog().isShowing()); // the list's busy dialog: timers read
        return list;
    }

    /** The settings screen of a new timer, its name typed and confirmed. */
    private BltcTimerSettingActivity newTimer(Activity list, String name) {
        // The name dialog is the latest one shown once the settings screen opens; the returned
        // screen still needs confirm(...) to send the timer.
        AppDriver.click(list, R.id.image_plus);
        BltcTimerSettingActivity setting = AppDriver.next(BltcTimerSettingActivity.class);
        nameDialog(ShadowDialog.getLatestDialog(), name);
        return setting;
    }

    /**
     * The dialog is passed in rather than looked up, so a test can reuse one dialog after a
     * refusal, as the name test does with an empty and then a duplicate name.
     */
    private static void nameDialog(Dialog input, String name) {
        View dialog = input.getWindow().getDecorView();
        ((EditText) dialog.findViewById(R.id.dialog_bltc_edit_text)).setText(name);
        dialog.findViewById(R.id.dialog_bltc_button_positive).performClick();
        AppDriver.idle(100);
    }

    /** Picks a time in the time picker the given label opens. */
    private static void pickTime(Activity screen, int label, int hour, int minute) {
        // The values are set directly on the NumberPickers and land unchanged in the alarm's hour
        // and minute bytes, e.g. 8 and 30 become bytes 4 and 5 of the stop alarm in
        // addWeekTimerToALight.
        AppDriver.click(screen, label);
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        ((NumberPicker) dialog.findViewById(R.id.picker_hour)).setValue(hour);
        ((NumberPicker) dialog.findViewById(R.id.picker_minute)).setValue(minute);
        dialog.findViewById(R.id.dialog_bltc_button_positive).performClick();
        AppDriver.idle(100);
    }

    /** Picks a month and day in the date picker the given label opens. */
    private static void pickDate(Activity screen, int label, int month, int day) {
        // The month is picked zero-based: month 11 is written to the alarm as 12, stored as
        // startMonth 11 and shown as December, as addDateTimerToAGroup checks.
        AppDriver.click(screen, label);
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        ((NumberPicker) dialog.findViewById(R.id.picker_month)).setValue(month);
        ((NumberPicker) dialog.findViewById(R.id.picker_day)).setValue(day);
        dialog.findViewById(R.id.dialog_bltc_button_positive).performClick();
        AppDriver.idle(100);
    }

    /**
     * Clicks a day inside one of the two week rows, start or stop; performClick returns false when
     * no click listener ran, which fails the assertion.
     */
    private static void weekDay(Activity screen, int week, int day) {
        assertTrue(screen.findViewById(week).findViewById(day).performClick());
    }

    private static void confirm(Activity screen, int bar) {
        // Presses the left button of a two-button bar, the confirming one on these screens; the
        // longer idle lets the resulting mesh commands reach StandInMesh before alarms are read.
        assertTrue(screen.findViewById(bar).findViewById(R.id.button_raduis_left).performClick());
        AppDriver.idle(200);
    }

    /** Back on a screen once the one above it has finished. */
    private static void back(Activity screen) {
        // Calls onResume through instrumentation so the screen runs its return-to-front work; the
        // assertions after back expect the new or edited timer to show, so they depend on it.
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(screen);
        AppDriver.idle(100);
    }

    /** The first row the query gives, its columns joined with " ", or "" when none. */
    private static String row(String sql) {
        // AppDriver.until polls this because rows are written after the confirming click returns;
        // an empty string means no matching row, which the remove tests use to check deletion.
        List<String> rows = AppDriver.rows(sql);
        return rows.isEmpty() ? "" : rows.get(0);
    }

    /** The view showing the text, or its nearest ancestor that takes a long press, long-pressed. */
    private static void longPress(View root, String text) {
        // Starts from the first view whose text matches and climbs the parents, since the labelled
        // view is often not the one holding the listener.
        View view = find(root, text);
        while (!view.isLongClickable()) view = (View) view.getParent();
        view.performLongClick();
        AppDriver.idle(100);
    }

    /** The view showing the text, or its nearest ancestor that takes a tap, tapped. */
    private static void tap(View root, String text) {
        // Same climb as longPress, but for a tap; the longer idle gives the tap's mesh command
        // time to land.
        View view = find(root, text);
        while (!view.isClickable()) view = (View) view.getParent();
        view.performClick();
        AppDriver.idle(200);
    }

    /** The drawable a view of the list's first timer row shows (as image or background). */
    private static int drawn(BltcTimerListActivity list, int... path) {
        // Only the first row of the timer list is looked at; each id in path narrows the search
        // inside it, e.g. week_select_start then layout_mon reaches Monday's circle in the start
        // row.
        View view = ((ViewGroup) list.findViewById(R.id.list_timer_detail)).getChildAt(0);
        for (int id : path) view = view.findViewById(id);
        // ImageViews are compared by their image and other views by their background; the
        // Robolectric shadow reports the resource id the drawable was created from, compared with
        // R.drawable values.
        return shadowOf(view instanceof ImageView ? ((ImageView) view).getDrawable() : view.getBackground()).getCreatedFromResId();
    }

    private static View find(View root, String text) {
        ArrayList<View> found = new ArrayList<>();
        // FIND_VIEWS_WITH_TEXT matches text case-insensitively as a substring, so a longer label
        // containing the text would also match; an empty result throws at get(0), failing the
        // test.
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return found.get(0);
    }

    private static byte[] alarm(int id) {
        // Reads LAMP's stored alarm with the given id straight from the simulated light, with no
        // app screen in between.
        return StandInMesh.get(LAMP).alarms.get(id);
    }

    /** The lights, new, holding a week timer (Mondays 07:05 to 08:30, enabled) at alarms idStart and idStart + 1. */
    private static void lampsWithTimer(int idStart, String... macs) {
        // Each timer takes two consecutive alarm ids, start then stop: byte 0 repeats the id, byte
        // 1 is 0x91 for the start and 0x90 for the stop, byte 3 0x02 marks Monday, and bytes 4 and
        // 5 hold hour and minute.
        for (String mac : macs) {
            StandInMesh.Light lamp = newLight(mac);
            lamp.alarms.put(idStart, new byte[]{(byte) idStart, (byte) 0x91, 0, 0x02, 7, 5, 0, 0});
            lamp.alarms.put(idStart + 1, new byte[]{(byte) (idStart + 1), (byte) 0x90, 0, 0x02, 8, 30, 0, 0});
        }
    }

    private static String texts(Activity screen) {
        return AppDriver.texts(screen.getWindow().getDecorView());
    }

    @Test
    public void listShowsTheAlarmsReadFromTheLight() {
        // Alarms 1 and 2 form a week timer and 3 and 4 a date timer (0x81 and 0x80, with bytes 2
        // and 3 holding month 12 and day); the list shows them as Timer 1 and Timer 2.
        lampsWithTimer(1, LAMP);
        StandInMesh.Light lamp = StandInMesh.get(LAMP);
        lamp.alarms.put(3, new byte[]{3, (byte) 0x81, 12, 24, 18, 0, 0, 0});
        lamp.alarms.put(4, new byte[]{4, (byte) 0x80, 12, 25, 6, 45, 0, 0});
        BltcTimerListActivity list = lightTimers();
        assertEquals("Timers | Timer 1 | Start | 07:05 | Sun | Mon | Tue | Wed | Thu | Fri | Sat | Stop | 08:30 | Sun | Mon"
                + " | Tue | Wed | Thu | Fri | Sat | Timer 2 | Start | 18:00 | December |  24 | Stop | 06:45 | December |  25",
                texts(list));
        // Only Monday's circle in the start row is drawn selected, matching the 0x02 day byte.
        assertEquals(R.drawable.oval_selected, drawn(list, R.id.week_select_start, R.id.layout_mon));
        assertEquals(R.drawable.oval_no_selected, drawn(list, R.id.week_select_start, R.id.layout_sun));
    }

    @Test
    public void addWeekTimerToALight() {
        newLight(LAMP);
        BltcTimerListActivity list = lightTimers();
        BltcTimerSettingActivity setting = newTimer(list, "Wake");
        // check_enable and radio_week set an enabled week timer; the expected start byte 0x91
        // reflects both.
        setting.findViewById(R.id.check_enable).performClick();
        setting.findViewById(R.id.radio_week).performClick();
        weekDay(setting, R.id.week_select_start, R.id.tv_mon);
        weekDay(setting, R.id.week_select_stop, R.id.tv_mon);
        pickTime(setting, R.id.text_time_start, 7, 5);
        pickTime(setting, R.id.text_time_stop, 8, 30);
        confirm(setting, R.id.two_button_bar_timer_setting);
        // On a light that held no alarms, the new timer takes alarms 1 and 2.
        assertArrayEquals(new byte[]{1, (byte) 0x91, 0, 0x02, 7, 5, 0, 0}, alarm(1));
        assertArrayEquals(new byte[]{2, (byte) 0x90, 0, 0x02, 8, 30, 0, 0}, alarm(2));
        // Both the expected id and the uid 501 combine owner address 5 and start alarm 1 (5 * 100
        // + 1); the same pattern gives 609, 509 and 3276909 in the group tests.
        AppDriver.until(() -> row("SELECT name, alarmIdStart, timerId FROM timer_table WHERE id = 501").equals("Wake 1 1"));
        // The expected row reads: owner 5, week mode 1, stop alarm 2, start hour 7, stop minute
        // 30.
        AppDriver.until(() -> row("SELECT ownerAddress, isWeekMode, alarmIdStop, startHour, stopMinute FROM schedule_set_table WHERE uid = 501").equals("5 1 2 7 30"));
        back(list);
        assertTrue(texts(list).startsWith("Timers | Wake | Start | 07:05 |"));
    }

    @Test
    public void anotherLightsTimerListKeepsThisLightsTimer() {
        newLight(LAMP);
        newLight(LAMP_B);
        BltcTimerListActivity list = lightTimers();
        confirm(newTimer(list, "Wake"), R.id.two_button_bar_timer_setting);
        // Waits until the timer row is saved, so the other light's list is opened only afterwards.
        AppDriver.until(() -> !row("SELECT id FROM timer_table WHERE id = 501").isEmpty());
        BltcGridLightListActivity grid = BltcGridLightListActivity.get_GridLightListInst();
        // Light 006 holds no alarms, so its list shows only the title; reopening 005 must still
        // show Wake, meaning the other light's list left the first timer alone.
        assertEquals("Timers", texts(timersOf(grid, "Dual Color 006")));
        assertTrue(texts(timersOf(grid, "Dual Color 005")).startsWith("Timers | Wake |"));
    }

    @Test
    public void timersOfTwoLightsAreBothLoadedOnTheNextStart() {
        newLight(LAMP);
        newLight(LAMP_B);
        confirm(newTimer(lightTimers(), "Wake"), R.id.two_button_bar_timer_setting);
        BltcGridLightListActivity grid = BltcGridLightListActivity.get_GridLightListInst();
        confirm(newTimer(timersOf(grid, "Dual Color 006"), "Dusk"), R.id.two_button_bar_timer_setting);
        // The expected [1, 1] shows that each light's first timer is numbered 1, ordered by row
        // id.
        AppDriver.until(() -> AppDriver.rows("SELECT timerId FROM timer_table ORDER BY id").toString().equals("[1, 1]"));
        // The grid is finished before AppDriver.newProcess and launch, so the check on light 006
        // runs in a fresh start of the app.
        grid.finish();
        AppDriver.newProcess();
        AppDriver.launch();
        grid = AppDriver.next(BltcGridLightListActivity.class);
        assertTrue(texts(timersOf(grid, "Dual Color 006")).startsWith("Timers | Dusk |"));
    }

    @Test
    public void alarmMapIsTakenFromTheLightAskedOnceItsRequestGoes() {
        newLight(LAMP);
        newLight(LAMP_B);
        lightsInMesh();
        // Zeroed alarms are enough, since only the ids each light holds matter: LAMP holds id 1
        // and LAMP_B holds id 3.
        StandInMesh.get(LAMP).alarms.put(1, new byte[8]);
        StandInMesh.get(LAMP_B).alarms.put(3, new byte[8]);
        List<String> maps = new ArrayList<>();
        GetAlarmMapRunnable map = new GetAlarmMapRunnable(6, new GetAlarmMapRunnable.GetAlarmMapCallback() {
            public void getAlarmMapTableFail(int meshAddr) {
                maps.add(meshAddr + " failed");
            }

            public void getAlarmMapTableSuccess(int meshAddr, List<Integer> alarmIds) {
                maps.add(meshAddr + " " + alarmIds);
            }
        });
        BltcMeshCommand.getInstance().alarmGetMapTable(5); // another light's map, while the command waits in the queue
        AppDriver.idle(100);
        BltcMeshCommand.getInstance().alarmGetMapTable(5); // and one that comes just before its own
        // The runnable runs on the test thread after two map requests for light 5; the single
        // expected result "6 [3]" means it reported once and with light 6's map, not light 5's
        // [1].
        map.run();
        AppDriver.until(() -> !maps.isEmpty());
        assertEquals(List.of("6 [3]"), maps);
    }

    @Test
    public void tapTurnsATimerOffAndOn() {
        lampsWithTimer(1, LAMP);
        BltcTimerListActivity list = lightTimers();
        tap(list.getWindow().getDecorView(), "Timer 1");
        // A tap clears the top bit of both alarms (0x91 to 0x11, 0x90 to 0x10); 0x11 is positive
        // as a byte and compares as written, while 0x91 needs the (byte) cast below.
        assertEquals(0x11, alarm(1)[1]);
        assertEquals(0x10, alarm(2)[1]);
        assertEquals(R.drawable.icon_timer_off, drawn(list, R.id.image_timer));
        AppDriver.until(() -> row("SELECT enable FROM schedule_set_table WHERE uid = 501").equals("0"));
        tap(list.getWindow().getDecorView(), "Timer 1");
        assertEquals((byte) 0x91, alarm(1)[1]);
        assertEquals(R.drawable.icon_timer_on, drawn(list, R.id.image_timer));
        AppDriver.until(() -> row("SELECT enable FROM schedule_set_table WHERE uid = 501").equals("1"));
    }

    @Test
    public void longPressEditsATimer() {
        lampsWithTimer(1, LAMP);
        BltcTimerListActivity list = lightTimers();
        // The long press opens the settings screen filled with the timer's values, so only the
        // stop time changes and alarm 1 stays as seeded.
        longPress(list.getWindow().getDecorView(), "Timer 1");
        BltcTimerSettingActivity setting = AppDriver.next(BltcTimerSettingActivity.class);
        pickTime(setting, R.id.text_time_stop, 9, 0);
        confirm(setting, R.id.two_button_bar_timer_setting);
        assertArrayEquals(new byte[]{1, (byte) 0x91, 0, 0x02, 7, 5, 0, 0}, alarm(1));
        assertArrayEquals(new byte[]{2, (byte) 0x90, 0, 0x02, 9, 0, 0, 0}, alarm(2));
        AppDriver.until(() -> row("SELECT stopHour, stopMinute FROM schedule_set_table WHERE uid = 501").equals("9 0"));
        back(list);
        assertTrue(texts(list).contains("Timer 1 | Start | 07:05 |"));
        assertTrue(texts(list).contains("| Stop | 09:00 |"));
    }

    @Test
    public void removeModeDeletesTheSelectedTimer() {
        newLight(LAMP);
        BltcTimerListActivity list = lightTimers();
        confirm(newTimer(list, "Wake"), R.id.two_button_bar_timer_setting);
        AppDriver.until(() -> !row("SELECT id FROM timer_table WHERE id = 501").isEmpty());
        back(list);
        // In remove mode a tap selects a timer instead of toggling it, and the list bar's confirm
        // deletes the selection.
        AppDriver.click(list, R.id.image_timer_remove);
        tap(list.findViewById(R.id.grid_timer), "Wake");
        confirm(list, R.id.two_button_bar_timer_list);
        assertTrue(StandInMesh.get(LAMP).alarms.isEmpty());
        AppDriver.until(() -> row("SELECT id FROM timer_table WHERE id = 501").isEmpty());
        // The schedule row is checked once, after the poll above has seen the timer row go.
        assertEquals("", row("SELECT uid FROM schedule_set_table WHERE uid = 501"));
        assertEquals("Timers", texts(list));
    }

    @Test
    public void addDateTimerToAGroup() {
        newLight(LAMP);
        newLight(LAMP_B);
        BltcTimerListActivity list = groupTimers();
        BltcTimerSettingActivity setting = newTimer(list, "Holiday");
        setting.findViewById(R.id.check_enable).performClick();
        setting.findViewById(R.id.radio_date).performClick();
        // The start date is picked through its month label and the stop date through its day
        // label; the expected alarms show that each opens the picker for its own side.
        pickDate(setting, R.id.text_start_month, 11, 24);
        pickDate(setting, R.id.text_stop_day, 11, 26);
        pickTime(setting, R.id.text_time_start, 18, 0);
        pickTime(setting, R.id.text_time_stop, 6, 45);
        confirm(setting, R.id.two_button_bar_timer_setting);
        for (String mac : new String[]{LAMP, LAMP_B}) {
            // The group timer lands on each member at alarm ids 9 and 10, the same ids on both
            // lights.
            assertArrayEquals(new byte[]{9, (byte) 0x81, 12, 24, 18, 0, 0, 0}, StandInMesh.get(mac).alarms.get(9));
            assertArrayEquals(new byte[]{10, (byte) 0x80, 12, 26, 6, 45, 0, 0}, StandInMesh.get(mac).alarms.get(10));
        }
        AppDriver.until(() -> row("SELECT name, timerId FROM timer_table WHERE id = 3276909").equals("Holiday 1"));
        // The group's own row has owner address 32769 and uid 3276909, and each member gets a row
        // of its own, like 609 for light 6, checked next.
        AppDriver.until(() -> row("SELECT ownerAddress, isWeekMode, startMonth, stopDay FROM schedule_set_table WHERE uid = 3276909").equals("32769 0 11 26"));
        AppDriver.until(() -> row("SELECT ownerAddress FROM schedule_set_table WHERE uid = 609").equals("6"));
        back(list);
        // Month 11 from the picker is shown as December, matching byte 12 in the alarms.
        assertEquals("Timers | Holiday | Start | 18:00 | December |  24 | Stop | 06:45 | December |  26", texts(list));
    }

    @Test
    public void emptyOrDuplicateTimerNameIsRefused() {
        lampsWithTimer(1, LAMP);
        BltcTimerListActivity list = lightTimers();
        AppDriver.click(list, R.id.image_plus);
        BltcTimerSettingActivity setting = AppDriver.next(BltcTimerSettingActivity.class);
        Dialog input = ShadowDialog.getLatestDialog();
        nameDialog(input, "");
        // An empty name brings up the illegal-name message; the same input dialog is then reused
        // for the duplicate check.
        assertTrue(AppDriver.dialogTexts().contains(setting.getString(R.string.timer_name_illegal_message)));
        // "Timer 1" is the name the list gives the seeded timer, so it counts as a duplicate.
        nameDialog(input, "Timer 1");
        assertTrue(AppDriver.dialogTexts().contains(setting.getString(R.string.timer_name_duplicate_message)));
        // The name dialog stays open after both refusals.
        assertTrue(input.isShowing());
    }

    @Test
    public void fifthTimerOfALightIsRefused() {
        StandInMesh.Light lamp = newLight(LAMP);
        // Eight alarms make four start and stop pairs: 0x90 | id % 2 gives odd ids 0x91 and even
        // ids 0x90, e.g. id 3 gives 0x91 and id 4 gives 0x90.
        for (int id = 1; id <= 8; id++) lamp.alarms.put(id, new byte[]{(byte) id, (byte) (0x90 | id % 2), 0, 0x02, 7, 5, 0, 0});
        BltcTimerListActivity list = lightTimers();
        AppDriver.click(list, R.id.image_plus);
        BltcTimerSettingActivity setting = AppDriver.next(BltcTimerSettingActivity.class);
        // The refusal message is formatted with the limit 4, and the light still holds exactly its
        // 8 alarms afterwards.
        assertTrue(AppDriver.dialogTexts().contains(String.format(setting.getString(R.string.timer_full_message), 4)));
        assertEquals(8, lamp.alarms.size());
    }

    @Test
    public void groupListShowsTheAlarmsOfAnOnlineMember() {
        // Both members hold the same week timer at ids 9 and 10, and the group list shows it once.
        lampsWithTimer(9, LAMP, LAMP_B);
        assertEquals("Timers | Timer 1 | Start | 07:05 | Sun | Mon | Tue | Wed | Thu | Fri | Sat | Stop | 08:30 | Sun | Mon"
                + " | Tue | Wed | Thu | Fri | Sat", texts(groupTimers()));
    }

    @Test
    public void tapTurnsAGroupTimerOffOnEveryMember() {
        lampsWithTimer(9, LAMP, LAMP_B);
        BltcTimerListActivity list = groupTimers();
        tap(list.getWindow().getDecorView(), "Timer 1");
        for (String mac : new String[]{LAMP, LAMP_B}) {
            assertEquals(0x11, StandInMesh.get(mac).alarms.get(9)[1]);
            assertEquals(0x10, StandInMesh.get(mac).alarms.get(10)[1]);
        }
        // Member row 609 and the group row 3276909 both turn off; the first is polled, the second
        // then checked once.
        AppDriver.until(() -> row("SELECT enable FROM schedule_set_table WHERE uid = 609").equals("0"));
        assertEquals("0", row("SELECT enable FROM schedule_set_table WHERE uid = 3276909"));
    }

    @Test
    public void longPressEditsAGroupTimer() {
        lampsWithTimer(9, LAMP, LAMP_B);
        BltcTimerListActivity list = groupTimers();
        longPress(list.getWindow().getDecorView(), "Timer 1");
        BltcTimerSettingActivity setting = AppDriver.next(BltcTimerSettingActivity.class);
        pickTime(setting, R.id.text_time_start, 6, 0);
        confirm(setting, R.id.two_button_bar_timer_setting);
        for (String mac : new String[]{LAMP, LAMP_B}) {
            // Only the start alarm is compared; hour 6 and minute 0 replace 7 and 5 on each
            // member.
            assertArrayEquals(new byte[]{9, (byte) 0x91, 0, 0x02, 6, 0, 0, 0}, StandInMesh.get(mac).alarms.get(9));
        }
        // Light 5's member row 509 and the group row 3276909 both take start hour 6.
        AppDriver.until(() -> row("SELECT startHour FROM schedule_set_table WHERE uid = 509").equals("6"));
        assertEquals("6", row("SELECT startHour FROM schedule_set_table WHERE uid = 3276909"));
    }

    @Test
    public void removeModeDeletesAGroupTimerFromEveryMember() {
        newLight(LAMP);
        newLight(LAMP_B);
        BltcTimerListActivity list = groupTimers();
        confirm(newTimer(list, "Holiday"), R.id.two_button_bar_timer_setting);
        // Waits for light 6's member row, written when the group timer is saved.
        AppDriver.until(() -> !row("SELECT uid FROM schedule_set_table WHERE uid = 609").isEmpty());
        back(list);
        AppDriver.click(list, R.id.image_timer_remove);
        tap(list.findViewById(R.id.grid_timer), "Holiday");
        confirm(list, R.id.two_button_bar_timer_list);
        assertTrue(StandInMesh.get(LAMP).alarms.isEmpty());
        assertTrue(StandInMesh.get(LAMP_B).alarms.isEmpty());
        // Deleting the group timer clears every schedule row, the members' and the group's, and
        // then the timer row.
        AppDriver.until(() -> row("SELECT count(*) FROM schedule_set_table").equals("0"));
        assertEquals("0", row("SELECT count(*) FROM timer_table"));
        assertEquals("Timers", texts(list));
    }
}
