/*
 * Checks that a shared setting text, once parsed and loaded into the light, group and timer lists
 * and the mesh, is produced again character for character by ParserSettingData.getSettingString.
 * It also checks that text holding no setting parses to null. The round trip holds only when the
 * lists start empty and the loading follows the receiving side's order, ending with the mesh whose
 * name and password the text carries.
 */
package tw.com.alvovik.light.ShareSetting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tw.com.alvovik.light.TelinkLightApplication;
import tw.com.alvovik.light.model.BltcGroups;
import tw.com.alvovik.light.model.BltcLights;
import tw.com.alvovik.light.model.BltcTimers;
import tw.com.alvovik.light.model.Mesh;
import tw.com.alvovik.light.util.BltcUtil;

/**
 * Robolectric provides the application that BltcUtil and the mesh setup are given.
 */
@RunWith(RobolectricTestRunner.class)
public class ParserSettingDataTest {

    // Two lights, a group of both and a date-mode timer on the first light.
    private static final String SETTING = "{\"name\":\"Smart_Ab3x\",\"pw\":\"1234\","
            + "\"light\":[{\"id\":1,\"name\":\"Desk\",\"mac\":\"ccddee01\",\"type\":14},"
            + "{\"id\":2,\"name\":\"Hall\",\"mac\":\"ccddee02\",\"type\":15}],"
            + "\"group\":[{\"id\":32769,\"name\":\"Room\",\"list\":[{\"id\":1},{\"id\":2}]}],"
            + "\"scene\":[],"
            + "\"timer\":[{\"id\":1,\"timer\":[{\"id\":9,\"name\":\"Wake\",\"enable\":true,\"date\":true,"
            + "\"start\":\"D03/15,07:30\",\"end\":\"D03/16,08:05\"}]}]}";

    @Test
    public void receivedSettingIsSharedBackUnchanged() {
        // As BltcWelcomeActivity does first: the scene names come through BltcUtil.
        new BltcUtil(RuntimeEnvironment.getApplication());
        while (BltcLights.getInstance().size() > 0) BltcLights.getInstance().remove(0);
        while (BltcGroups.getInstance().size() > 0) BltcGroups.getInstance().remove(0);
        while (BltcTimers.getInstance().size() > 0) BltcTimers.getInstance().remove(0);

        // The receiving side's order (BltcReceiveDataActivity): lights, groups, timers, mesh.
        ParserSettingData.Setting setting = ParserSettingData.parse(SETTING);
        // The group lists light ids 1 and 2 and the timer belongs to light 1, so the lights are
        // loaded first.
        BltcLights.getInstance().updateFromShareSetting(setting);
        BltcGroups.getInstance().updateFromShareSetting(setting);
        BltcTimers.getInstance().updateFromShareSetting(setting);
        Mesh mesh = new Mesh();
        mesh.name = setting.name;
        mesh.password = setting.pw;
        // Setting up the mesh last supplies the name and password that the text starts with.
        TelinkLightApplication.getApp().setupMesh(mesh);

        // Comparing the whole string also covers the key order, the empty scene list and the
        // date-mode timer's start and end format.
        assertEquals(SETTING, ParserSettingData.getSettingString());
    }

    @Test
    public void textThatIsNoSettingParsesToNull() {
        // "EOM", the transfer's end marker, is plain text, not a setting; an object holding only a
        // light list lacks the rest; both give null.
        assertNull(ParserSettingData.parse("EOM"));
        assertNull(ParserSettingData.parse("{\"light\":[]}"));
    }
}
