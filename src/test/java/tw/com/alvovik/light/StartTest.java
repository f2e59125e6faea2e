/*
 * Starts the app as from the launcher and checks where each start leads. A first run stores the
 * mesh and lands on the light list, and a second start skips the guide. A mismatched password
 * confirmation keeps the user on the password screen with nothing stored.
 */
package tw.com.alvovik.light;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tw.com.alvovik.light.activity.BltcGridLightListActivity;
import tw.com.alvovik.light.activity.BltcGuidePage1;
import tw.com.alvovik.light.activity.BltcPasswordSettingActivity;
import tw.com.alvovik.light.activity.BltcSelectBuildTypeActivity;
import tw.com.alvovik.light.model.Mesh;
import tw.com.alvovik.light.model.MiscSetting;

/** The app's start from its launcher. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Before
    public void setUp() {
        AppDriver.phoneReady();
    }

    @Test
    public void firstRunStoresTheMeshAndOpensTheLightList() {
        BltcGridLightListActivity list = AppDriver.firstRun("1234");
        Mesh mesh = AppDriver.storedMesh();
        assertEquals("1234", mesh.password);
        // The stored mesh gets a name of 10 characters, and the guide is marked as seen.
        assertEquals(10, mesh.name.length());
        assertFalse(MiscSetting.loadIsShowGuidePage(list));
    }

    @Test
    public void secondStartGoesStraightToTheLightList() {
        AppDriver.firstRun("4321").finish(); // the user leaves the app before starting it again
        // A fresh launch with a stored mesh opens the light list directly.
        AppDriver.launch();
        AppDriver.next(BltcGridLightListActivity.class);
    }

    @Test
    public void refusedPasswordShowsItsMessageAndStays() {
        AppDriver.launch();
        AppDriver.next(BltcGuidePage1.class);
        // The password screen is opened directly with the "New Mesh" build type, as the build-type
        // screen would open it.
        BltcPasswordSettingActivity screen = AppDriver.show(BltcPasswordSettingActivity.class,
                new android.content.Intent(RuntimeEnvironment.getApplication(), BltcPasswordSettingActivity.class)
                        .putExtra(BltcSelectBuildTypeActivity.BUILD_MESH_TYPE, "New Mesh"));
        // The two entries differ in their last two digits, so they don't match.
        AppDriver.enterPassword(screen, "1234", "1243");
        assertTrue(AppDriver.dialogTexts().contains(screen.getString(R.string.message_password_no_match)));
        // No activity is started and no mesh is stored.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertNull(AppDriver.storedMesh());
    }
}
