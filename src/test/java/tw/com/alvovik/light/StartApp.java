/*
 * Prints the path a user takes on a first start: the app starts from its launcher, first run
 * enters -Dpassword, the new lights found are added, and each screen seen is printed in order.
 */
package tw.com.alvovik.light;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command (see README): starts the app from its launcher under Robolectric, with the stand-in
 * mesh holding the lights of the file named by -Dstandin.lights, takes the first-run path with the
 * password -Dpassword, adds the new lights it finds from the light list, and prints each screen reached with its visible texts.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() {
        AppDriver.phoneOn();
        // Without -Dpassword, an empty password is entered.
        AppDriver.addNewLights(AppDriver.firstRun(System.getProperty("password", "")));
        for (String screen : AppDriver.seen) {
            System.out.println(screen);
        }
    }
}
