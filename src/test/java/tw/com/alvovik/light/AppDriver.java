/*
 * Plays the user's part against the real app under Robolectric. It starts screens from the intents
 * the app records, clicks and swipes views, types passwords, and reads visible texts and database
 * rows. Between steps it advances the main looper and real time, so queued and background work
 * runs. Each test should call phoneReady first: it resets the app's static singletons by
 * reflection and turns Bluetooth and location on. Flows such as firstRun and addNewLights then
 * chain launch, guide, next and click in the order the app's screens appear, and seen gathers one
 * text snapshot per screen shown.
 */
package tw.com.alvovik.light;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import androidx.test.platform.app.InstrumentationRegistry;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import standin.StandInMesh;
import tw.com.alvovik.light.DataBase.AllHelper;
import tw.com.alvovik.light.DataBase.BtLightDatabase;
import tw.com.alvovik.light.DataBase.DatabaseController;
import tw.com.alvovik.light.MeshCommand.BltcMeshCommand;
import tw.com.alvovik.light.MeshCommand.MeshCmdQueue;
import tw.com.alvovik.light.activity.BltcGridLightListActivity;
import tw.com.alvovik.light.activity.BltcGuidePage1;
import tw.com.alvovik.light.activity.BltcGuidePage2;
import tw.com.alvovik.light.activity.BltcGuidePage3;
import tw.com.alvovik.light.activity.BltcGuidePage4;
import tw.com.alvovik.light.activity.BltcNewLightAddDialogActivity;
import tw.com.alvovik.light.activity.BltcNewLightSelectActivity;
import tw.com.alvovik.light.activity.BltcPasswordSettingActivity;
import tw.com.alvovik.light.activity.BltcSelectBuildTypeActivity;
import tw.com.alvovik.light.activity.BltcWelcomeActivity;
import tw.com.alvovik.light.activity.StrangerLights;
import tw.com.alvovik.light.model.BltcGroups;
import tw.com.alvovik.light.model.BltcLights;
import tw.com.alvovik.light.model.BltcTimers;
import tw.com.alvovik.light.model.Mesh;

/** Drives the app as a user would under Robolectric: launcher, screens, swipes, dialogs, the looper. */
public final class AppDriver {
    /** Every screen reached, with its visible texts, as the start command prints them. */
    public static final List<String> seen = new ArrayList<>();

    private AppDriver() {
    }

    /** Runs the main looper for ms of app time, letting the database's background work finish. */
    public static void idle(long ms) {
        // Advances in 50 ms slices, rounding up. idle(120) runs slices at t = 0, 50 and 100, so
        // 150 ms in all; idle(0) runs none.
        for (long t = 0; t < ms; t += 50) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            SystemClock.sleep(0);
            try {
                // The short real sleep lets the app's background threads progress between slices,
                // because idling the looper only runs main-thread work.
                Thread.sleep(2);
            } catch (InterruptedException e) {
                // Interruption becomes an unchecked failure, so callers need no throws clause.
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * Idles until the condition holds (at most 20 s of app time, or 40 s of real time for the app's timer threads: a
     * mesh command that gets no answer retries for up to 36 s before it gives up and the queue moves on).
     */
    public static void until(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 40000;
        // Stops as soon as the condition holds. Otherwise it keeps going while fewer than 400
        // passes have run or the 40 s wall-clock deadline is still ahead, so it gives up only once
        // both are used up.
        for (int i = 0; (i < 400 || System.currentTimeMillis() < end) && !condition.getAsBoolean(); i++) {
            idle(50);
        }
        // Checks once more after the loop, so a timeout fails the test with this message.
        assertTrue("condition not reached", condition.getAsBoolean());
    }

    /** Opens the activity the app started last, which must be of the given class. */
    public static <T extends Activity> T next(Class<T> type) {
        Intent intent = null;
        // Polls up to 400 times, idling 50 ms between polls. getNextStartedActivity removes the
        // intent it returns, so each started screen is consumed once.
        for (int i = 0; i < 400 && intent == null; i++) {
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (intent == null) {
                idle(50);
            }
        }
        assertNotNull("no screen started, expected " + type.getSimpleName(), intent);
        // The started class must match exactly; a subclass fails.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return show(type, intent);
    }

    /** Creates and shows a screen from its intent, as Android does. */
    public static <T extends Activity> T show(Class<T> type, Intent intent) {
        ActivityController<T> screen = Robolectric.buildActivity(type, intent).create().start();
        if (!screen.get().isFinishing()) screen.postCreate(null).resume().visible(); // Android resumes no finished screen
        T activity = screen.get();
        // Lets work posted during startup run before the screen's texts are captured.
        idle(100);
        seen.add(type.getSimpleName() + ": " + texts(activity.getWindow().getDecorView()));
        return activity;
    }

    /**
     * Sends only a down at x 800 and an up at x 100 on the same row, 50 ms apart, with no moves in
     * between. guide() relies on this to reach each following page.
     */
    public static void swipeLeft(View view) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 800, 500, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 100, 500, 0));
    }

    public static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        // Fails the test when the view has no click listener, since performClick then returns
        // false.
        assertTrue(view.performClick());
        idle(100);
    }

    /** The visible texts under a view, joined with " | ". */
    public static String texts(View view) {
        List<String> out = new ArrayList<>();
        collect(view, out);
        return String.join(" | ", out);
    }

    private static void collect(View view, List<String> out) {
        // A view that is not VISIBLE is skipped along with its whole subtree. Views that are
        // merely clipped or off-screen are still collected.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // EditText is a TextView, so it is excluded explicitly to keep typed input out of the
        // texts. Empty texts add nothing.
        if (view instanceof TextView && !(view instanceof EditText)) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) {
                out.add(text.toString());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Depth first in child index order, so the joined texts follow the view tree's order.
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }

    /** The texts of the dialog shown last, or "" when none is showing. */
    public static String dialogTexts() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dismissed dialog can still be the latest one, hence the isShowing check.
        return dialog == null || !dialog.isShowing() ? "" : texts(dialog.getWindow().getDecorView());
    }

    /** Types a 4-digit password and its re-entry into the password screen and confirms. */
    public static void enterPassword(BltcPasswordSettingActivity screen, String password, String again) {
        int[] first = {R.id.editPassword0, R.id.editPassword1, R.id.editPassword2, R.id.editPassword3};
        int[] second = {R.id.editReinput0, R.id.editReinput1, R.id.editReinput2, R.id.editReinput3};
        for (int i = 0; i < 4; i++) {
            ((EditText) screen.findViewById(first[i])).setText(i < password.length() ? password.substring(i, i + 1) : "");
            ((EditText) screen.findViewById(second[i])).setText(i < again.length() ? again.substring(i, i + 1) : "");
        }
        click(screen, R.id.button_confirm);
    }

    /**
     * A new phone for each test: Robolectric keeps one class loader for a run, so the app's process-wide
     * singletons (database, light, group and timer stores, mesh commands) and the stand-in's lights are made anew, and
     * Bluetooth LE and location are on, with the location permission granted, as the app needs them.
     */
    public static void phoneReady() {
        newProcess();
        StandInMesh.clear();
        // Cleared so that seen describes only the current test's screens.
        seen.clear();
        phoneOn();
    }

    /** The app's process started anew: its singletons made again, the database file kept. */
    public static void newProcess() {
        // A self-typed INSTANCE is set to null so the app rebuilds it on first use; other fields
        // get a new instance of their own type (see fresh).
        fresh(BtLightDatabase.class, "INSTANCE");
        fresh(DatabaseController.class, "INSTANCE");
        // A plain static field, cleared directly so it no longer holds the previous database
        // object.
        AllHelper.database = null;
        fresh(BltcLights.class, "coreData");
        fresh(BltcLights.class, "bltcLights");
        fresh(BltcGroups.class, "bltcGroups");
        fresh(BltcTimers.class, "bltcTimers");
        fresh(BltcTimers.class, "timersCoreData");
        fresh(StrangerLights.class, "INSTANCE");
        fresh(BltcMeshCommand.class, "bltcMeshCommand");
        fresh(MeshCmdQueue.class, "meshCmdQueue");
    }

    /** Bluetooth LE and location on, with the location permission granted. */
    public static void phoneOn() {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        // Turns the adapter on, so the app finds Bluetooth enabled.
        BluetoothAdapter.getDefaultAdapter().enable();
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
                .setLocationEnabled(true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        // Tracks every created screen, so finished ones can be destroyed when another screen
        // resumes.
        RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            private final List<Activity> screens = new ArrayList<>();

            public void onActivityCreated(Activity a, Bundle b) {
                screens.add(a);
            }

            /** As Android does, a screen that finished is destroyed once the next one shows (its listeners go with it). */
            public void onActivityResumed(Activity a) {
                // Destroyed screens stay in the list; the isDestroyed check keeps any screen from
                // being destroyed twice.
                for (Activity screen : new ArrayList<>(screens)) {
                    if (screen.isFinishing() && !screen.isDestroyed()) {
                        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(screen);
                    }
                }
            }

            public void onActivityStarted(Activity a) { }

            public void onActivityPaused(Activity a) { }

            public void onActivityStopped(Activity a) { }

            public void onActivitySaveInstanceState(Activity a, Bundle b) { }

            public void onActivityDestroyed(Activity a) { }
        });
    }

    /** The rows a query on the app's database gives, each as its columns joined with " ". */
    public static List<String> rows(String sql) {
        List<String> rows = new ArrayList<>();
        // Queries through the app's own open helper. try-with-resources closes the cursor even if
        // reading a column throws.
        try (Cursor c = BtLightDatabase.getInstance(RuntimeEnvironment.getApplication())
                .getOpenHelper().getReadableDatabase().query(sql)) {
            while (c.moveToNext()) {
                List<String> columns = new ArrayList<>();
                for (int i = 0; i < c.getColumnCount(); i++) {
                    // Every column is read as a string, so numbers come back as decimal text, such
                    // as 32769 for group 0x8001. A NULL column comes back null and joins as
                    // "null".
                    columns.add(c.getString(i));
                }
                rows.add(String.join(" ", columns));
            }
        }
        return rows;
    }

    /** Hands a finished screen's result back to the screen that started it. */
    public static void returnResult(Activity from, Activity to) {
        assertTrue(from.isFinishing());
        // The finished screen's own intent tells which of the caller's requests this result
        // answers.
        shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
        idle(100);
    }

    /** Light list → add: every new light the scan lists is chosen and added; back on the list, connected again. */
    public static void addNewLights(BltcGridLightListActivity list) {
        click(list, R.id.image_add_new_light);
        BltcNewLightSelectActivity select = next(BltcNewLightSelectActivity.class);
        idle(6000);
        // Replaces the snapshot that next() took at startup with one taken after the scan, so seen
        // lists the lights found.
        seen.set(seen.size() - 1, BltcNewLightSelectActivity.class.getSimpleName() + ": " + texts(select.getWindow().getDecorView()));
        click(select, R.id.check_box_new_light);
        click(select, R.id.button_confirm);
        BltcNewLightAddDialogActivity add = next(BltcNewLightAddDialogActivity.class);
        // Waits, through any retries, until the add screen closes itself.
        until(add::isFinishing);
        returnResult(add, select);
        returnResult(select, list);
        // 6 s of app time for the list to reconnect before its texts are recorded.
        idle(6000);
        seen.add(BltcGridLightListActivity.class.getSimpleName() + ": " + texts(list.getWindow().getDecorView()));
    }

    /**
     * Resets a static field by reflection. When the field's type is the owning class, it is set to
     * null so the singleton is recreated lazily. Otherwise it gets a new instance from the type's
     * no-argument constructor, private or not. A missing field or constructor fails with
     * IllegalStateException.
     */
    private static void fresh(Class<?> owner, String name) {
        try {
            Field field = owner.getDeclaredField(name);
            field.setAccessible(true);
            Object value = null;
            if (!field.getType().equals(owner)) {
                Constructor<?> constructor = field.getType().getDeclaredConstructor();
                constructor.setAccessible(true);
                value = constructor.newInstance();
            }
            field.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The launcher screen, after its 2 s splash. */
    public static BltcWelcomeActivity launch() {
        BltcWelcomeActivity welcome = show(BltcWelcomeActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), BltcWelcomeActivity.class));
        // 2.1 s covers the 2 s splash with a margin, so the guide's start intent is queued before
        // guide() calls next().
        idle(2100);
        return welcome;
    }

    /** Swipes through the guide the app has just started, up to its last page. */
    public static BltcGuidePage4 guide() {
        // Each page is opened from the intent the previous page started, then swiped on its
        // content layout.
        swipeLeft(next(BltcGuidePage1.class).findViewById(R.id.layout_guide_content));
        swipeLeft(next(BltcGuidePage2.class).findViewById(R.id.layout_guide_content));
        swipeLeft(next(BltcGuidePage3.class).findViewById(R.id.layout_guide_content));
        return next(BltcGuidePage4.class);
    }

    /** The mesh stored in the app's database, or null. */
    public static Mesh storedMesh() {
        // One-element arrays let the lambda hand back its result. done tells a stored mesh of null
        // apart from no answer yet.
        Mesh[] mesh = new Mesh[1];
        boolean[] done = new boolean[1];
        DatabaseController.getInstance().loadMesh(m -> {
            mesh[0] = m;
            done[0] = true;
        });
        // loadMesh answers through a callback, so this idles until the callback has run, or fails
        // the test.
        until(() -> done[0]);
        return mesh[0];
    }

    /** First run from the launcher: guide pages, new mesh with this password, up to the light list. */
    public static BltcGridLightListActivity firstRun(String password) {
        launch();
        BltcGuidePage4 page4 = guide();
        // Ticks the last guide page's checkbox before confirming.
        page4.findViewById(R.id.checkBox).performClick();
        click(page4, R.id.button_confirm);
        BltcSelectBuildTypeActivity buildType = next(BltcSelectBuildTypeActivity.class);
        click(buildType, R.id.check_create_new_mesh);
        click(buildType, R.id.button_confirm);
        // The same password is typed in both rows, so the re-entry always matches.
        enterPassword(next(BltcPasswordSettingActivity.class), password, password);
        return next(BltcGridLightListActivity.class);
    }
}
