package tw.com.alvovik.light;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.EditText;

import androidx.test.platform.app.InstrumentationRegistry;

import com.shawnlin.numberpicker.NumberPicker;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import standin.StandInMesh;
import tw.com.alvovik.light.DataBase.BtLightDatabase;
import tw.com.alvovik.light.activity.BltcGridLightListActivity;
import tw.com.alvovik.light.activity.BltcLightSettingActivity;
import tw.com.alvovik.light.activity.BltcNewLightAddDialogActivity;
import tw.com.alvovik.light.activity.BltcNewLightSelectActivity;
import tw.com.alvovik.light.activity.BltcTimerListActivity;
import tw.com.alvovik.light.activity.BltcTimerSettingActivity;

/** A light's or a group's timers (issue 12). */
@RunWith(RobolectricTestRunner.class)
public class TimerTest {
    private static final String LAMP = "A4:C1:38:00:00:05";

    @Before
    public void setUp() {
        AppDriver.phoneReady();
    }

    /** First run, then factory-new lights added through the new-light screens; the light list after. */
    private BltcGridLightListActivity lightsInMesh(String... macs) {
        BltcGridLightListActivity grid = AppDriver.firstRun("1234");
        for (String mac : macs) StandInMesh.add(mac, 15, StandInMesh.FACTORY_NAME, StandInMesh.FACTORY_PASSWORD, 0);
        AppDriver.click(grid, R.id.image_add_new_light);
        BltcNewLightSelectActivity select = AppDriver.next(BltcNewLightSelectActivity.class);
        AppDriver.idle(6000);
        AppDriver.click(select, R.id.check_box_new_light);
        AppDriver.click(select, R.id.button_confirm);
        BltcNewLightAddDialogActivity add = AppDriver.next(BltcNewLightAddDialogActivity.class);
        AppDriver.until(add::isFinishing);
        shadowOf(select).receiveResult(new Intent(select, BltcNewLightAddDialogActivity.class), 100, new Intent());
        shadowOf(grid).receiveResult(new Intent(grid, BltcNewLightSelectActivity.class), 101, new Intent());
        AppDriver.idle(7000);
        return BltcGridLightListActivity.get_GridLightListInst();
    }

    /** The timer list of light #5, from its settings screen, once its alarms are read back. */
    private BltcTimerListActivity lightTimers() {
        BltcGridLightListActivity grid = lightsInMesh(LAMP);
        longPress(grid.getWindow().getDecorView(), "Dual Color 005");
        AppDriver.click(AppDriver.next(BltcLightSettingActivity.class), R.id.image_timer);
        BltcTimerListActivity list = AppDriver.next(BltcTimerListActivity.class);
        AppDriver.idle(1000);
        return list;
    }

    /** The settings screen of a new timer, its name typed and confirmed. */
    private BltcTimerSettingActivity newTimer(Activity list, String name) {
        AppDriver.click(list, R.id.image_plus);
        BltcTimerSettingActivity setting = AppDriver.next(BltcTimerSettingActivity.class);
        nameDialog(name);
        return setting;
    }

    private static void nameDialog(String name) {
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        ((EditText) dialog.findViewById(R.id.dialog_bltc_edit_text)).setText(name);
        dialog.findViewById(R.id.dialog_bltc_button_positive).performClick();
        AppDriver.idle(100);
    }

    /** Picks a time in the time picker the given label opens. */
    private static void pickTime(Activity screen, int label, int hour, int minute) {
        AppDriver.click(screen, label);
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        ((NumberPicker) dialog.findViewById(R.id.picker_hour)).setValue(hour);
        ((NumberPicker) dialog.findViewById(R.id.picker_minute)).setValue(minute);
        dialog.findViewById(R.id.dialog_bltc_button_positive).performClick();
        AppDriver.idle(100);
    }

    private static void weekDay(Activity screen, int week, int day) {
        assertTrue(screen.findViewById(week).findViewById(day).performClick());
    }

    private static void confirm(Activity screen, int bar) {
        assertTrue(screen.findViewById(bar).findViewById(R.id.button_raduis_left).performClick());
        AppDriver.idle(200);
    }

    /** Back on a screen once the one above it has finished. */
    private static void back(Activity screen) {
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(screen);
        AppDriver.idle(100);
    }

    /** The first row the query finds, its columns joined with ",", or "" when none. */
    private static String row(String sql, Object... args) {
        try (Cursor c = BtLightDatabase.getInstance(RuntimeEnvironment.getApplication()).getOpenHelper()
                .getReadableDatabase().query(sql, args)) {
            if (!c.moveToFirst()) return "";
            StringBuilder out = new StringBuilder(c.getString(0));
            for (int i = 1; i < c.getColumnCount(); i++) out.append(',').append(c.getString(i));
            return out.toString();
        }
    }

    /** The view showing the text, or its nearest ancestor that takes a long press, long-pressed. */
    private static void longPress(View root, String text) {
        View view = find(root, text);
        while (!view.isLongClickable()) view = (View) view.getParent();
        view.performLongClick();
        AppDriver.idle(100);
    }

    private static View find(View root, String text) {
        ArrayList<View> found = new ArrayList<>();
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return found.get(0);
    }

    private static byte[] alarm(int id) {
        return StandInMesh.get(LAMP).alarms.get(id);
    }

    @Test
    public void addWeekTimerToALight() {
        BltcTimerListActivity list = lightTimers();
        BltcTimerSettingActivity setting = newTimer(list, "Wake");
        setting.findViewById(R.id.check_enable).performClick();
        setting.findViewById(R.id.radio_week).performClick();
        weekDay(setting, R.id.week_select_start, R.id.tv_mon);
        weekDay(setting, R.id.week_select_stop, R.id.tv_mon);
        pickTime(setting, R.id.text_time_start, 7, 5);
        pickTime(setting, R.id.text_time_stop, 8, 30);
        confirm(setting, R.id.two_button_bar_timer_setting);
        assertArrayEquals(new byte[]{1, (byte) 0x91, 0, 0x02, 7, 5, 0, 0}, alarm(1));
        assertArrayEquals(new byte[]{2, (byte) 0x90, 0, 0x02, 8, 30, 0, 0}, alarm(2));
        AppDriver.until(() -> row("SELECT name, alarmIdStart, timerId FROM timer_table WHERE id = ?", 501).equals("Wake,1,1"));
        AppDriver.until(() -> row("SELECT ownerAddress, isWeekMode, alarmIdStop, startHour, stopMinute FROM schedule_set_table WHERE uid = ?", 501).equals("5,1,2,7,30"));
        back(list);
        System.err.println("LIST " + AppDriver.texts(list.getWindow().getDecorView()));
    }
}
