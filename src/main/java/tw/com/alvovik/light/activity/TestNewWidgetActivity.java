/*
 * Test screen that shows the application's current mesh name and password and wires three buttons
 * to BltcMeshCommand routines that write, then read back, the light, group and timer ID tables.
 * Each routine first requests a sequence number through sno_Get and logs it, issues the table
 * write, and finally requests another sequence number whose callback triggers the table read.
 * Results arrive through callbacks and are only logged, so output appears in the log rather than
 * on screen.
 */
package tw.com.alvovik.light.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.telink.bluetooth.light.ConnectionStatus;

import tw.com.alvovik.light.MeshCommand.BltcMeshCommand;
import tw.com.alvovik.light.R;
import tw.com.alvovik.light.TelinkLightApplication;
import tw.com.alvovik.light.model.BltcLight;
import tw.com.alvovik.light.model.BltcLights;
import tw.com.alvovik.light.model.BltcTimers;
import tw.com.alvovik.light.model.Mesh;
import tw.com.alvovik.light.widget.WeekSelectCircleIncludeLayout;

public class TestNewWidgetActivity extends Activity {
    private Bitmap bitmapQrCode;
    private ImageView imageQrCode;
    private WeekSelectCircleIncludeLayout weekSelect = new WeekSelectCircleIncludeLayout();
    private TextView textMeshInfo;
    private Button buttonTest1;
    private Button buttonTest2;
    private Button buttonTest3;
    private String nameOfNight;
    private String[] sceneNames = {nameOfNight, "Scene1", "場景二", "Scene_3", "4444"};
    private String stringMesh;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test_new_widget);

        nameOfNight = getResources().getString(R.string.scene_name_night);

        textMeshInfo = (TextView) findViewById(R.id.text_mesh_info);
        Mesh mesh = TelinkLightApplication.getApp().getMesh();
        // With no mesh configured, the text shows null for both values instead of failing.
        if (mesh == null) {
            stringMesh = "Mesh\nName:null\nPW:null";
        }
        else {
            stringMesh = "Mesh\nName:" + mesh.name + "\nPW:" + mesh.password;
        }
        textMeshInfo.setText(stringMesh);

        buttonTest1 = (Button) findViewById(R.id.button_test_1);
        buttonTest2 = (Button) findViewById(R.id.button_test_2);
        buttonTest3 = (Button) findViewById(R.id.button_test_3);
        // onClickListener is a field initializer, so it already exists when onCreate runs, and all
        // three buttons share it.
        buttonTest1.setOnClickListener(onClickListener);
        buttonTest2.setOnClickListener(onClickListener);
        buttonTest3.setOnClickListener(onClickListener);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    //----------------------------------------------------------------------------------------------
    //region < Light >
    private void testLightIdTable() {
        final BltcMeshCommand meshCommand = BltcMeshCommand.getInstance();

        // get a sno
        meshCommand.sno_Get(new BltcMeshCommand.sno_ReceiveCallBack() {

            @Override
            public void sno_Receive(long sno) {
                Log.d("testLightIdTable", "sno=" + sno);
            }
        });

        // Send dummy light
        setDummyLight();

        // show lights's meshAddress
        StringBuilder stringBuilder = new StringBuilder();
        BltcLights lights = BltcLights.getInstance();
        int size = lights.size();
        for (int i=0; i<size; i++) {
            // The comma goes before every entry but the first; with only the two dummy lights
            // present this logs 170,230.
            if (i != 0) {
                stringBuilder.append(",");
            }
            BltcLight light = lights.get(i);
            stringBuilder.append(Integer.toString(light.meshAddress));
        }
        Log.d("testLightIdTable", "all lights id=" + stringBuilder.toString());

        // Set lights's meshAddress to table
        meshCommand.lightId_SetTables(new BltcMeshCommand.LightId_SetTableCallback() {
            @Override
            public void lightId_SetTableResponse(int idTableNo,
                                                 BltcMeshCommand.SetTableResult result,
                                                 int flag) {
                // The response carries a table number and a flag along with the result, whose
                // numeric value is logged next to its name.
                Log.d("testLightIdTable",
                        "lightId_SetTableResponse,"
                                + "idTableNo=" + idTableNo
                                + ",result=" + result
                                + "(" + result.getValue() + ")"
                                +",flag=" + flag);
            }
        });
        // Holds the calling thread, here the click handler, for 2000 ms between the write and the
        // read-back; any exception, including an interruption, is ignored.
        try {
            Thread.sleep(2000);
        } catch (Exception e) {}

        // Get lights's meshAddress from table
        meshCommand.sno_Get(new BltcMeshCommand.sno_ReceiveCallBack() {
            @Override
            public void sno_Receive(long sno) {
                Log.d("testLightIdTable", "sno=" + sno);

                // The read starts only inside the sno callback, after a fresh sequence number has
                // been received.
                meshCommand.lightId_GetTables();
            }
        });
    }
    //endregion

    //region < Group >
    private void testGroupIdTable() {
        // Same sequence as the light test but for the group table, with no dummy data and no local
        // listing.
        final BltcMeshCommand meshCommand = BltcMeshCommand.getInstance();

        // get a sno
        meshCommand.sno_Get(new BltcMeshCommand.sno_ReceiveCallBack() {

            @Override
            public void sno_Receive(long sno) {
                Log.d("testGroupIdTable", "sno=" + sno);
            }
        });

        // Set groups's meshAddress to table
        meshCommand.groupId_SetTable(new BltcMeshCommand.GroupId_SetTableCallback() {
            @Override
            public void groupId_SetTableResponse(BltcMeshCommand.SetTableResult result) {
                Log.d("testGroupIdTable",
                        "groupId_SetTableResponse,"
                                + "result=" + result
                                + "(" + result.getValue() + ")");
            }
        });
        try {
            Thread.sleep(2000);
        } catch (Exception e) {}

        // Get groups's meshAddress from table
        meshCommand.sno_Get(new BltcMeshCommand.sno_ReceiveCallBack() {
            @Override
            public void sno_Receive(long sno) {
                Log.d("testGroupIdTable", "sno=" + sno);

                meshCommand.groupId_GetTable();
            }
        });
    }
    //endregion

    //region < Timer >
    private void testTimerIdTable() {
        // Logs each timer's id, target mesh address and alarmIdStart, then writes the timer table
        // with no callback and no pause before the sequence-number request that leads to the read.
        final BltcMeshCommand meshCommand = BltcMeshCommand.getInstance();

        // show timers
        BltcTimers timers = BltcTimers.getInstance();
        int size = timers.size();
        for (int i=0; i<size; i++) {

            BltcTimers.BltcTimer t = timers.getTimer(i);
            Log.d("TAG", "testTimerIdTable,Timer, id="+t.id+",TargetAddr="+t.targetMeshAddr+",alarmIdStart="+t.alarmIdStart);
        }

        // Set timers to table
        meshCommand.timerId_SetTable();

        // Get timers from table
        meshCommand.sno_Get(new BltcMeshCommand.sno_ReceiveCallBack() {
            @Override
            public void sno_Receive(long sno) {
                Log.d("testTimerIdTable", "sno=" + sno);

                meshCommand.timerId_GetTable();
            }
        });
    }
    //endregion

    //region < Sub functions >
    private void setDummyLight() {
        // Send dummy light
        BltcLight light = new BltcLight();
        // Adds two new lights on every call: a Single_Color light at 0xAA (170) and an RGBWW light
        // at 0xE6 (230), both marked ON. Repeated presses of the first button call this again.
        light.meshAddress = 0xAA;
        light.type = BltcLight.LightType.Single_Color;
        light.name = "Single Color ABC-1";
        light.status = ConnectionStatus.ON;
        BltcLights.getInstance().add(light);

        light = new BltcLight();
        light.meshAddress = 0xE6;
        light.type = BltcLight.LightType.RGBWW;
        light.name = "Dual Color ABC-2";
        light.status = ConnectionStatus.ON;
        BltcLights.getInstance().add(light);
    }
    //endregion

    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Dispatches on the view id; ids other than the three test buttons are ignored.
            switch (view.getId()) {
                //region < Light >
                case R.id.button_test_1:
                    testLightIdTable();
                    break;
                //endregion

                //region < Group >
                case R.id.button_test_2:
                    testGroupIdTable();
                    break;
                //endregion

                //region < Timer >
                case R.id.button_test_3:
                    testTimerIdTable();
                    break;
                //endregion

                default:
                    break;
            }
        }
    };
}
