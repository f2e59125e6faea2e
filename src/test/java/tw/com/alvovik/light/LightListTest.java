/*
 * Runs the light-list screens under Robolectric against two lamps and checks each action in three
 * places: the lamp objects StandInMesh returns, the rows the database holds, and what the screens
 * draw. storeTwoLamps runs first start, adds both lamps to the mesh and stores them; openList then
 * starts the app again and waits until both are listed with a status. The fields lampA, lampB and
 * grid carry those results into the helpers. Touch helpers send a down and an up event at computed
 * points of the brightness dial and the colour temperature bar, and SQL through AppDriver.rows
 * checks what was kept.
 */
package tw.com.alvovik.light;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.telink.bluetooth.light.ConnectionStatus;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import standin.StandInMesh;
import tw.com.alvovik.light.DataBase.AllDB;
import tw.com.alvovik.light.DataBase.DatabaseController;
import tw.com.alvovik.light.activity.BltcAllLightSettingActivity;
import tw.com.alvovik.light.activity.BltcGridLightListActivity;
import tw.com.alvovik.light.activity.BltcLightAboutActivity;
import tw.com.alvovik.light.activity.BltcLightEditActivity;
import tw.com.alvovik.light.activity.BltcLightSettingActivity;
import tw.com.alvovik.light.fragments.BltcTwoColorFragment;
import tw.com.alvovik.light.model.BltcLight;
import tw.com.alvovik.light.model.BltcLights;
import tw.com.alvovik.light.model.BltcSceneController;
import tw.com.alvovik.light.model.BltcTimers;
import tw.com.alvovik.light.model.Mesh;

/** Jobs on the light list: connect and status, on/off, one light, all lights, rename, remove, about. */
@RunWith(RobolectricTestRunner.class)
public class LightListTest {
    /**
     * Set by storeTwoLamps and openList; a test that shows a new list must put it in grid, since
     * row() reads from grid.
     */
    private StandInMesh.Light lampA, lampB;
    private BltcGridLightListActivity grid;

    @Before
    public void setUp() {
        AppDriver.phoneReady();
    }

    /** First run; "Lamp A" (dual colour, 5) and "Lamp B" (single colour, 6) in the mesh, stored as the add-lights screen stores them; the app started again. */
    private void twoLamps() {
        storeTwoLamps();
        openList();
    }

    private void storeTwoLamps() {
        AppDriver.firstRun("1234").finish(); // the user leaves the app before starting it again
        Mesh mesh = TelinkLightApplication.getApp().getMesh();
        lampA = StandInMesh.add("A4:C1:38:00:00:05", 15, mesh.name, mesh.password, 5);
        // Each record's type comes back through getLightType(lamp.type), so the listed type
        // follows what the mesh light was made with.
        lampB = StandInMesh.add("A4:C1:38:00:00:06", 14, mesh.name, mesh.password, 6);
        // A counter in an array, so the callbacks can raise it; the wait ends when both addLight
        // calls have stored their light.
        int[] stored = new int[1];
        for (StandInMesh.Light lamp : new StandInMesh.Light[]{lampA, lampB}) {
            BltcLight light = new BltcLight();
            light.macAddress = lamp.mac;
            light.meshAddress = lamp.address;
            light.type = BltcLights.getInstance().getLightType(lamp.type);
            light.name = lamp == lampA ? "Lamp A" : "Lamp B";
            BltcSceneController.appendDefaultNightScene(light);
            DatabaseController.getInstance().addLight(light, () -> stored[0]++);
        }
        AppDriver.until(() -> stored[0] == 2);
    }

    private void openList() {
        AppDriver.launch();
        grid = AppDriver.next(BltcGridLightListActivity.class);
        // Waits for both lamps to be loaded and for the second, index 1, to leave OFFLINE.
        AppDriver.until(() -> BltcLights.getInstance().size() == 2
                && BltcLights.getInstance().get(1).status != ConnectionStatus.OFFLINE);
    }

    private View row(String name) {
        ListView list = grid.findViewById(R.id.grid_lights);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View view = list.getAdapter().getView(i, null, list);
            if (((TextView) view.findViewById(R.id.bltc_item_name)).getText().toString().equals(name)) return view;
        }
        throw new AssertionError("no row " + name);
    }

    private static int icon(View row) {
        // The resource id the row's drawable was built from, compared with R.drawable ids.
        return shadowOf(((ImageView) row.findViewById(R.id.bltc_item_icon)).getDrawable()).getCreatedFromResId();
    }

    private static boolean checked(View row) {
        return ((CheckBox) row.findViewById(R.id.checkbox_icon)).isChecked();
    }

    private static void press(View view) {
        // performClick returns true only when a click listener handled the click.
        assertTrue(view.performClick());
        AppDriver.idle(300);
    }

    /** Long-presses a light's row and opens its settings screen. */
    private BltcLightSettingActivity lightSetting(String name) {
        assertTrue(row(name).findViewById(R.id.light_icon).performLongClick());
        BltcLightSettingActivity screen = AppDriver.next(BltcLightSettingActivity.class);
        // Gives the settings screen time to read the lamp's values.
        AppDriver.idle(500);
        return screen;
    }

    /** Lamp A's settings, its edit screen and the menu item with the given text clicked. */
    private BltcLightEditActivity editItem(int text) {
        AppDriver.click(lightSetting("Lamp A"), R.id.image_edit_light);
        BltcLightEditActivity edit = AppDriver.next(BltcLightEditActivity.class);
        ListView menu = edit.findViewById(R.id.list_light_edit);
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            View item = menu.getAdapter().getView(i, null, menu);
            // Clicks every item whose text equals the wanted string, with position and id both i.
            if (AppDriver.texts(item).equals(edit.getString(text))) menu.performItemClick(item, i, i);
        }
        AppDriver.idle(100);
        return edit;
    }

    private static void dialogButton(int id) {
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
        AppDriver.idle(300);
    }

    private static void rename(String name) {
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_bltc_edit_text)).setText(name);
        dialogButton(R.id.dialog_bltc_button_positive);
    }

    /** Touches the brightness dial right of its centre: duty 78 of 93, brightness 85. */
    private static void touchDial(Activity screen) {
        View dial = screen.findViewById(R.id.dutyView);
        long t = SystemClock.uptimeMillis();
        // Ten pixels right of the centre, at half the height.
        float x = dial.getWidth() / 2f + 10, y = dial.getHeight() / 2f;
        dial.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        dial.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        AppDriver.idle(300);
    }

    /** Touches the colour temperature bar at the given share of its width. */
    private static void touchBar(Activity screen, float share) {
        SeekBar bar = screen.findViewById(R.id.seek_bar_color_temperature);
        long t = SystemClock.uptimeMillis();
        // A share of the track inside the padding: 0.7 comes out as colour temperature 70 on the
        // lamp.
        float x = bar.getPaddingLeft() + share * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight());
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, bar.getHeight() / 2f, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, bar.getHeight() / 2f, 0));
        AppDriver.idle(300);
    }

    private static int ctBar(Activity screen) {
        return ((SeekBar) screen.findViewById(R.id.seek_bar_color_temperature)).getProgress();
    }

    @Test
    public void listShowsEachLightAsTheMeshReportsIt() {
        storeTwoLamps();
        // Lamp B is off before the list opens, so its row must open unchecked.
        lampB.on = false;
        openList();
        View a = row("Lamp A"), b = row("Lamp B");
        assertEquals(R.drawable.icon_dual_lamp, icon(a));
        assertTrue(checked(a));
        assertEquals(View.VISIBLE, a.findViewById(R.id.item_icon_signal).getVisibility());
        assertEquals(R.drawable.icon_single_lamp, icon(b));
        assertFalse(checked(b));
        assertEquals(View.INVISIBLE, b.findViewById(R.id.item_icon_signal).getVisibility());
        assertTrue(((CheckBox) grid.findViewById(R.id.checkbox_icon)).isChecked());

        // Lamp B leaves the mesh; Bluetooth comes back on and the list logs in again.
        lampB.online = false;
        // Sends Bluetooth turning on, after which the list logs in again and finds Lamp B gone.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        AppDriver.idle(500);
        assertEquals(R.drawable.icon_single_disconnect, icon(row("Lamp B")));
        assertEquals(R.drawable.icon_dual_lamp, icon(row("Lamp A")));
    }

    @Test
    public void checkboxesTurnALightAndAllLightsOnAndOff() {
        twoLamps();
        // The row checkbox switches only Lamp A.
        press(row("Lamp A").findViewById(R.id.checkbox_icon));
        assertFalse(lampA.on);
        assertTrue(lampB.on);
        assertFalse(checked(row("Lamp A")));

        CheckBox all = grid.findViewById(R.id.checkbox_icon);
        // The list's own checkbox switches both lamps and their rows with them.
        press(all);
        assertFalse(lampA.on || lampB.on);
        assertFalse(checked(row("Lamp B")));
        press(all);
        assertTrue(lampA.on && lampB.on);
        assertTrue(checked(row("Lamp A")) && checked(row("Lamp B")));
    }

    @Test
    public void oneLightsDialAndBarOpenAtItsValuesAndChangeIt() {
        twoLamps();
        lampA.brightness = 60;
        lampA.colorTemperature = 30;
        BltcLightSettingActivity screen = lightSetting("Lamp A");
        assertEquals("Lamp A", ((TextView) screen.findViewById(R.id.text_name)).getText().toString());
        // The bar takes the lamp's value only after it has been read, so the test waits for it.
        AppDriver.until(() -> ctBar(screen) == 30);
        BltcTwoColorFragment dial = (BltcTwoColorFragment) screen.getFragmentManager().findFragmentById(R.id.layout_fragment);
        // The dial shows 7 less than the lamp: 60 becomes 53, as touchDial's duty 78 becomes
        // brightness 85.
        assertEquals(60 - 7, dial.brightness);

        touchDial(screen);
        assertEquals(85, lampA.brightness);
        touchBar(screen, 0.7f);
        assertEquals(70, lampA.colorTemperature);
        // Lamp B keeps its brightness of 100.
        assertEquals(100, lampB.brightness);
    }

    @Test
    public void allLightsSettingsGoToEveryLightAndAreKept() {
        twoLamps();
        // A long press on the home item starts the all-lights screen.
        grid.findViewById(R.id.item_home).performLongClick();
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Built from the started intent so the test controls its lifecycle up to destroy.
        ActivityController<BltcAllLightSettingActivity> shown = Robolectric.buildActivity(BltcAllLightSettingActivity.class, intent).setup();
        BltcAllLightSettingActivity screen = shown.get();
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.image_edit_light).getVisibility());
        press(screen.findViewById(R.id.checkBox));
        assertFalse(lampA.on || lampB.on);
        press(screen.findViewById(R.id.checkBox));
        assertTrue(lampA.on && lampB.on);
        touchDial(screen);
        touchBar(screen, 0.7f);
        assertTrue(lampA.brightness == 85 && lampB.brightness == 85);
        assertTrue(lampA.colorTemperature == 70 && lampB.colorTemperature == 70);

        // Back, then pause, stop and destroy, so whatever the screen keeps on leaving is kept
        // before the database is read.
        screen.onBackPressed();
        shown.pause().stop().destroy();
        // The row stored under mesh address 65535 holds the all-lights values.
        BltcLight kept = new AllDB(screen).getLightWithMesh(65535);
        assertEquals(70, kept.colorTemperature);
        assertEquals(85, kept.brightness);
        grid.findViewById(R.id.item_home).performLongClick();
        // Opened again, the bar shows the kept 70.
        assertEquals(70, ctBar(AppDriver.next(BltcAllLightSettingActivity.class)));
    }

    @Test
    public void renameStoresTheNewNameAndShowsItInTheList() {
        twoLamps();
        BltcLightEditActivity edit = editItem(R.string.light_edit_rename);
        rename("Desk");
        assertEquals("Desk", ((TextView) edit.findViewById(R.id.text_name)).getText().toString());
        // The new name must reach the light's database row.
        AppDriver.until(() -> AppDriver.rows("SELECT * FROM light_table WHERE meshAddress = 5 AND name = 'Desk'").size() == 1);
        // A new list is shown so it reads the names again.
        grid = AppDriver.show(BltcGridLightListActivity.class, new Intent(edit, BltcGridLightListActivity.class));
        row("Desk");
    }

    @Test
    public void renameRefusesAnEmptyOrTakenName() {
        twoLamps();
        BltcLightEditActivity edit = editItem(R.string.light_edit_rename);
        // An empty name brings the empty-name message.
        rename("");
        assertTrue(AppDriver.dialogTexts().contains(edit.getString(R.string.light_name_empty_title)));
        dialogButton(R.id.dialog_bltc_button_positive);
        editItem(R.string.light_edit_rename);
        // A name another lamp holds is refused too.
        rename("Lamp B");
        assertTrue(AppDriver.dialogTexts().contains(edit.getString(R.string.light_name_duplicate_title)));
        AppDriver.idle(300);
        // The row still has the old name.
        assertEquals(1, AppDriver.rows("SELECT * FROM light_table WHERE meshAddress = 5 AND name = 'Lamp A'").size());
    }

    @Test
    public void removeKicksTheLightOutAndForgetsIt() {
        twoLamps();
        BltcTimers.BltcTimer timer = BltcTimers.getInstance().createBltcTimer("Wake");
        // A timer for Lamp A, so the removal must also delete it.
        timer.targetMeshAddr = 5;
        timer.alarmIdStart = 1;
        boolean[] saved = {false};
        DatabaseController.getInstance().saveTimer(timer, () -> saved[0] = true);
        AppDriver.until(() -> saved[0] && AppDriver.rows("SELECT * FROM timer_table WHERE targetMeshAddr = 5").size() == 1);

        BltcLightEditActivity edit = editItem(R.string.light_edit_remove);
        assertTrue(AppDriver.dialogTexts().contains(edit.getString(R.string.remove_light_attention_message)));
        dialogButton(R.id.dialog_bltc_button_positive);
        // After the confirm, Lamp A's mesh name is FACTORY_NAME.
        assertEquals(StandInMesh.FACTORY_NAME, lampA.meshName);
        assertTrue(AppDriver.dialogTexts().contains(edit.getString(R.string.light_removed_title)));
        dialogButton(R.id.dialog_bltc_button_positive);
        grid = AppDriver.next(BltcGridLightListActivity.class);
        // Every row owned by address 5 goes, while Lamp B's row stays and the list shows only Lamp
        // B.
        AppDriver.until(() -> AppDriver.rows("SELECT * FROM light_table WHERE meshAddress = 5").size() == 0);
        assertEquals(0, AppDriver.rows("SELECT * FROM app_scene_table WHERE ownerAddress = 5").size()
                + AppDriver.rows("SELECT * FROM scene_table WHERE ownerAddress = 5").size()
                + AppDriver.rows("SELECT * FROM timer_table WHERE targetMeshAddr = 5").size()
                + AppDriver.rows("SELECT * FROM schedule_set_table WHERE ownerAddress = 5").size());
        assertEquals(1, AppDriver.rows("SELECT * FROM light_table WHERE meshAddress = 6").size());
        assertEquals(1, ((ListView) grid.findViewById(R.id.grid_lights)).getAdapter().getCount());
        row("Lamp B");
    }

    @Test
    public void aboutShowsWhatTheMeshReportsOfTheLight() {
        twoLamps();
        lampA.firmware = "V2.3";
        editItem(R.string.about_device);
        BltcLightAboutActivity about = AppDriver.next(BltcLightAboutActivity.class);
        // The firmware reaches the screen only once read from the lamp, so the test waits for
        // "V2.3".
        AppDriver.until(() -> AppDriver.texts(about.getWindow().getDecorView()).contains("V2.3"));
        String texts = AppDriver.texts(about.getWindow().getDecorView());
        assertTrue(texts, texts.contains("Lamp A") && texts.contains("A4:C1:38:00:00:05") && texts.contains("Dual Color"));
        // The address field shows the mesh address in decimal.
        assertEquals("5", ((TextView) about.findViewById(R.id.text_light_about_address)).getText().toString());
    }
}
