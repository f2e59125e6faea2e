/*
 * Debug screen that loads every light from the database, merges the lights by mesh address into a
 * static list kept across instances, and logs each light's fields, its scenes and the final
 * counts. It calls onBackPressed right after requesting the load, so the screen closes at once and
 * the log output comes from the callback.
 */
package tw.com.alvovik.light.activity;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import tw.com.alvovik.light.DataBase.DatabaseController;
import tw.com.alvovik.light.DataBase.LightHelper;
import tw.com.alvovik.light.R;
import tw.com.alvovik.light.model.BltcLight;
import tw.com.alvovik.light.model.BltcScene;

public class ShowSQLite extends Activity {
    /**
     * Static, so lights merged by earlier launches stay for the life of the process; a later
     * launch adds only addresses not yet present.
     */
    private static BltcLightsCoreData coreData = new BltcLightsCoreData();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_sqlite);

        DatabaseController.getInstance().loadLights(new LightHelper.LoadLightsCompleteCallback() {
                                                            @Override
                                                            public void onComplete(List<BltcLight> list) {
                                                                // Each database light is compared by meshAddress
                                                                // against the list, including lights added earlier
                                                                // in this loop, so duplicates within the result are
                                                                // also skipped. Example: held addresses 1 and 2 with
                                                                // a result of 2, 3, 3 adds one light, leaving size
                                                                // 3.
                                                                for (BltcLight dbLight : list) {
                                                                    boolean find = false;


                                                                    for (BltcLight preLight : coreData.lights) {
                                                                        if (preLight.meshAddress == dbLight.meshAddress) {
                                                                            find = true;
                                                                            break;
                                                                        }
                                                                    }

                                                                    if (!find) {
                                                                        coreData.lights.add(dbLight);
                                                                    }

                                                                    //Header
                                                                    Log.d("HEPLogloadLights", "lights.name = " + dbLight.name +
                                                                            "\nlights.meshaddress = " + dbLight.meshAddress +
                                                                            "\nlights.macaddress = " + dbLight.macAddress +
                                                                            "\nlights.type = " + dbLight.type +
                                                                            "\nlights.appScenes = " + dbLight.appScenes +
                                                                            "\nlights.nightLight = " + dbLight.nightLight+
                                                                            "\nlights.meshUUID = " + dbLight.type.getTypeCode());
                                                                    //Scene
                                                                    for (BltcScene scene : dbLight.scenes) {
                                                                        Log.d("loadLights", "lights.scene = " + scene.toString());
                                                                    }
                                                                }
                                                                //Log
                                                                Log.d("HEPLogloadLights", "dbLights.size = " + list.size() + ", lights.size = " + coreData.lights.size());
                                                            }
                                                   });
        // Called right after the load is requested, without waiting for its callback.
        onBackPressed();

    }

    /**
     * Serializable holder for the merged lights; its private constructor is reachable from the
     * enclosing class, which creates the single static instance.
     */
    private static class BltcLightsCoreData implements Serializable {
        int preallocateMeshAddress = 0;
        ArrayList<BltcLight> lights = new ArrayList<BltcLight>();
        private BltcLightsCoreData () {
        }
    }
}
