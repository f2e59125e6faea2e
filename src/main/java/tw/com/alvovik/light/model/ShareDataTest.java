/*
 * Fills fixed dummy lists of lights, groups, scenes and schedules on construction. Each list is
 * then serialized to JSON with Gson and encoded as UTF-8 bytes. All results live only in locals,
 * so the constructor's sole visible effect is a debug log line if encoding throws.
 */
package tw.com.alvovik.light.model;

import android.util.Log;

import com.google.gson.Gson;

import java.util.ArrayList;

public class ShareDataTest {

    private ArrayList<DummyLight> dummyLights;
    private ArrayList<DummyGroup> dummyGroups;
    private ArrayList<DummyScene> dummyScenes;
    private ArrayList<DummySchedule> dummySchedules;

    public ShareDataTest() {
        dummyLights = new ArrayList<>();
        dummyGroups = new ArrayList<>();
        dummyScenes = new ArrayList<>();
        dummySchedules = new ArrayList<>();
        setDummyData();
        testGsonSerialize();
    }

    private void setDummyData() {
        String name;
        for (int i = 1; i <= 30; i++) {
            // Zero-pads the index to three digits. For example, i = 7 gives "007_" followed by the
            // sample text.
            name = String.format("%03d", i) + "_燈名稱範例一二三四五六七";

            DummyLight light = new DummyLight();
            light.meshAddr = i;
            light.name = name;
            dummyLights.add(light);
        }

        for (int i = 1; i <= 8; i++) {
            name = String.format("%03d", i) + "_群組名稱範例一二三四五六七";

            DummyGroup group = new DummyGroup();
            group.meshAddr = i;
            group.name = name;
            dummyGroups.add(group);
        }

        for (int i = 1; i <= 16; i++) {
            name = String.format("%03d", i) + "_場景名稱範例一二三四五六七";

            DummyScene scene = new DummyScene();
            scene.sceneId = i;
            scene.name = name;
            dummyScenes.add(scene);
        }

        for (int i = 1; i <= 8; i++) {
            name = String.format("%03d", i) + "_時程名稱範例一二三四五六七";

            DummySchedule schedule = new DummySchedule();
            // Each schedule takes two consecutive ids: i = 1 gives 1 and 2, and i = 8 gives 15 and
            // 16. Together they cover 1..16, the same range as the scene ids.
            schedule.startId = (i - 1) * 2 + 1;
            schedule.stopId = (i - 1) * 2 + 2;
            schedule.name = name;
            dummySchedules.add(schedule);
        }
    }

    private void testGsonSerialize() {
        Gson gson = new Gson();
        String light = gson.toJson(dummyLights);
        String group = gson.toJson(dummyGroups);
        String scene = gson.toJson(dummyScenes);
        String schedule = gson.toJson(dummySchedules);
        // getBytes with a charset name declares UnsupportedEncodingException, which is why the
        // encoding sits in a try block.
        try {
            byte[] bytesLight = light.getBytes("UTF-8");
            byte[] bytesGroup = group.getBytes("UTF-8");
            byte[] bytesScene = scene.getBytes("UTF-8");
            byte[] bytesSchedule = schedule.getBytes("UTF-8");

            char[] chars = light.toCharArray();

        } catch (Exception ex) {
            Log.d("TestGson", ex.toString());
        }

    }

    /**
     * Gson reads these package-private fields through reflection, so the field names become the
     * JSON keys, such as "meshAddr" and "name".
     */
    private class DummyLight {
        int meshAddr;
        String name;
    }

    private class DummyGroup {
        int meshAddr;
        String name;
    }

    private class DummyScene {
        int sceneId;
        String name;
    }

    private class DummySchedule {
        int startId;
        int stopId;
        String name;
    }
}
