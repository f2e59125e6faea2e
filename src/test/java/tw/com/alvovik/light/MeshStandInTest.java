package tw.com.alvovik.light;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.widget.ListView;

import com.telink.bluetooth.event.NotificationEvent;
import com.telink.bluetooth.light.ConnectionStatus;
import com.telink.bluetooth.light.OnlineStatusNotificationParser.DeviceNotificationInfo;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInMesh;
import tw.com.alvovik.light.MeshCommand.BltcMeshCommand;
import tw.com.alvovik.light.activity.BltcGridLightListActivity;
import tw.com.alvovik.light.model.BltcLight;
import tw.com.alvovik.light.model.BltcLights;
import tw.com.alvovik.light.model.BltcLightsIconListAdapter;
import tw.com.alvovik.light.model.Mesh;

/** Commands reaching the stand-in lights and their state coming back. */
@RunWith(RobolectricTestRunner.class)
public class MeshStandInTest {
    private BltcGridLightListActivity list;
    private StandInMesh.Light lampB;

    /** A new mesh, then two of its lights come in reach and the light list logs in to them. */
    @Before
    public void setUp() {
        AppDriver.phoneReady();
        list = AppDriver.firstRun("1234");
        Mesh mesh = TelinkLightApplication.getApp().getMesh();
        // The lights join the phone's own mesh name and password, so no add-lights step is needed;
        // the last argument is the mesh address the app's model entries use below.
        StandInMesh.add("A4:C1:38:00:00:05", 15, mesh.name, mesh.password, 5);
        lampB = StandInMesh.add("A4:C1:38:00:00:06", 14, mesh.name, mesh.password, 6);
        for (int address = 5; address <= 6; address++) {
            BltcLight light = new BltcLight();
            light.meshAddress = address;
            light.macAddress = "A4:C1:38:00:00:0" + address;
            light.name = "Lamp " + address;
            light.type = BltcLight.LightType.Dual_Color;
            BltcLights.getInstance().add(light);
        }
        // Returns only when the model shows light 6 as ON, so the login has finished before any
        // test sends a command.
        AppDriver.until(() -> BltcLights.getInstance().getByMeshAddress(6).status == ConnectionStatus.ON);
    }

    @Test
    public void lightTurnedOffFromTheListIsOffInTheNextOnlineStatus() {
        List<DeviceNotificationInfo> next = new ArrayList<>();
        // The listener is added before the click so the online-status notification that follows
        // the click is collected; parse() yields one entry per device in the notification.
        TelinkLightApplication.getApp().addEventListener(NotificationEvent.ONLINE_STATUS,
                event -> next.addAll((List<DeviceNotificationInfo>) ((NotificationEvent) event).parse()));
        ListView grid = list.findViewById(R.id.grid_lights);
        BltcLightsIconListAdapter adapter = (BltcLightsIconListAdapter) grid.getAdapter();
        // Rows are looked up by name rather than by position; the loop assumes a row named "Lamp
        // 6" exists.
        int position = 0;
        while (!adapter.getItemName(position).equals("Lamp 6")) position++;
        // A row view built fresh by the adapter carries the adapter's click handling, so clicking
        // its checkbox icon toggles the light without laying out the grid.
        adapter.getView(position, null, grid).findViewById(R.id.checkbox_icon).performClick();
        AppDriver.idle(100);
        assertFalse(lampB.on);
        // The notification must report light 6 as OFF and the model must show brightness 0, so the
        // state is shown to have come back, not only the command to have gone out.
        DeviceNotificationInfo b = next.stream().filter(info -> info.meshAddress == 6).findFirst().get();
        assertEquals(ConnectionStatus.OFF, b.connectionStatus);
        assertEquals(0, BltcLights.getInstance().getByMeshAddress(6).brightness);
    }

    @Test
    public void groupAddedThenRemovedIsReadBackWithTheGroupQuery() {
        BltcMeshCommand command = BltcMeshCommand.getInstance();
        List<List<Integer>> read = new ArrayList<>();
        // Each group-address reply adds its list of groups; the replying address is ignored
        // because only light 6 is asked.
        command.addReceiveGroupAddressListener((address, groups) -> read.add(groups));
        command.addGroup(6, 0x8001);
        AppDriver.idle(100);
        // Replies caused by addGroup itself are dropped, so only the getG8 answer is compared.
        read.clear();
        command.getG8(6);
        AppDriver.idle(100);
        // Exactly one reply, holding the single group 0x8001.
        assertEquals(List.of(List.of(0x8001)), read);
        command.delGroup(6, 0x8001);
        AppDriver.idle(100);
        read.clear();
        command.getG8(6);
        AppDriver.idle(100);
        // After delGroup, the same query gives one reply with an empty group list.
        assertEquals(List.of(List.of()), read);
    }
}
