/*
 * Tests setting which light a remote switch controls. The test goes from the light list through
 * the switch title page and option screens with AppDriver, while the remote in StandInMesh goes
 * offline and online. The remote's remoteGroups array holds its targets; setUp fills it with
 * 0xFFFF, which the option screen shows as All lights. Each test then checks the array, the
 * screens started and any dialog asking to wake the remote.
 */
package tw.com.alvovik.light;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInMesh;
import tw.com.alvovik.light.activity.BltcGridLightListActivity;
import tw.com.alvovik.light.activity.BltcPeripheralCompleteActivity;
import tw.com.alvovik.light.activity.BltcSwitchInstructionActivity;
import tw.com.alvovik.light.activity.BltcSwitchSettingActivity;
import tw.com.alvovik.light.activity.BltcSwitchSettingOptionActivity;
import tw.com.alvovik.light.activity.BltcSwitchTitlePageActivity;

/** Setting what a remote switch controls. */
@RunWith(RobolectricTestRunner.class)
public class SwitchTest {
    /**
     * The remote switch added in setUp; tests switch its reachability with StandInMesh.setOnline.
     */
    private StandInMesh.Light remote;

    /** First run, then a lamp and a remote switch bought new and added through the light list's "+". */
    @Before
    public void setUp() {
        AppDriver.phoneReady();
        BltcGridLightListActivity grid = AppDriver.firstRun("1234");
        StandInMesh.add("A4:C1:38:00:00:05", 15, StandInMesh.FACTORY_NAME, StandInMesh.FACTORY_PASSWORD, 0);
        // Type 20 is listed as Switch 01E, from the last three digits of its MAC.
        remote = StandInMesh.add("A4:C1:38:00:00:1E", 20, StandInMesh.FACTORY_NAME, StandInMesh.FACTORY_PASSWORD, 0);
        Arrays.fill(remote.remoteGroups, 0xFFFF);
        AppDriver.addNewLights(grid);
    }

    /** Light list: the switch row's setting icon, then a left swipe on the title page. */
    private Activity openRemoteSetting(Class<? extends Activity> expected) {
        ListView list = BltcGridLightListActivity.get_GridLightListInst().findViewById(R.id.grid_lights);
        // populateItems makes the shadow ListView build its rows so they can be read and clicked;
        // the switch row comes first.
        shadowOf(list).populateItems();
        assertEquals("Switch 01E | Dual Color 005 | On/Off", AppDriver.texts(list));
        assertTrue(list.getChildAt(0).findViewById(R.id.switch_setting_icon).performClick());
        // A left swipe on the title page starts the next screen: the wake instructions while the
        // remote is offline, otherwise the options.
        AppDriver.swipeLeft(AppDriver.next(BltcSwitchTitlePageActivity.class).findViewById(R.id.layout_remote_title));
        return AppDriver.next(expected);
    }

    /** "setting" → one lamp → the lamp's row → confirm; the option screen then names the lamp. */
    private void chooseTheLamp(BltcSwitchSettingOptionActivity option) {
        TextView current = option.findViewById(R.id.current_setting);
        // Waits until the option screen has read the remote's targets, all 0xFFFF, shown as All
        // lights.
        AppDriver.until(() -> current.getText().toString().equals("All lights"));
        press(option, R.id.button_raduis_right);
        AppDriver.click(option, R.id.switch_lamp);
        BltcSwitchSettingActivity setting = AppDriver.next(BltcSwitchSettingActivity.class);
        ListView lamps = setting.findViewById(R.id.list_setting);
        shadowOf(lamps).populateItems();
        assertEquals("Dual Color 005", AppDriver.texts(lamps));
        assertTrue(lamps.getChildAt(0).performClick());
        press(setting, R.id.button_raduis_left);
        // The setting screen's result goes back to the option screen, and resuming it makes it
        // show the chosen lamp.
        AppDriver.returnResult(setting, option);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(option);
        assertTrue(AppDriver.texts(option.getWindow().getDecorView()).contains("Dual Color 005"));
    }

    private static void press(Activity screen, int button) {
        // The button is looked up inside the two-button bar; it must be shown and its click must
        // be handled.
        View shown = screen.findViewById(R.id.two_button_bar_switch_setting).findViewById(button);
        assertTrue(shown.isShown() && shown.performClick());
    }

    @Test
    public void remoteWokenUpIsSetToOneLampAndSaysDone() {
        StandInMesh.setOnline(remote, false);
        openRemoteSetting(BltcSwitchInstructionActivity.class);
        StandInMesh.setOnline(remote, true);
        // Bringing the remote online moves the instructions on to the options.
        BltcSwitchSettingOptionActivity option = AppDriver.next(BltcSwitchSettingOptionActivity.class);
        StandInMesh.setOnline(remote, false); // the remote sleeps and wakes again: the options stay open once
        StandInMesh.setOnline(remote, true);
        AppDriver.idle(500);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        chooseTheLamp(option);
        press(option, R.id.button_raduis_left);
        Activity done = AppDriver.next(BltcPeripheralCompleteActivity.class);
        // The first slot now holds the lamp's address 5, and the other three stay 0xFFFF.
        assertArrayEquals(new int[]{5, 0xFFFF, 0xFFFF, 0xFFFF}, remote.remoteGroups);
        assertTrue(AppDriver.texts(done.getWindow().getDecorView()).contains(done.getString(R.string.peripheral_complete_message)));
        assertTrue(option.isFinishing());
    }

    @Test
    public void remoteAsleepWhenSavedKeepsItsTargetAndAsksToWakeIt() {
        BltcSwitchSettingOptionActivity option = (BltcSwitchSettingOptionActivity) openRemoteSetting(BltcSwitchSettingOptionActivity.class);
        chooseTheLamp(option);
        StandInMesh.setOnline(remote, false);
        press(option, R.id.button_raduis_left);
        StandInMesh.setOnline(remote, true);
        // Once online again, the app asks to wake the remote by its name, the first slot keeps
        // 0xFFFF and the options stay open.
        AppDriver.until(() -> AppDriver.dialogTexts().contains(option.getString(R.string.check_wake_up, "Switch 01E")));
        assertEquals(0xFFFF, remote.remoteGroups[0]);
        assertFalse(option.isFinishing());
    }
}
