/*
 * Group version of the light settings screen. It hides the edit icon, brightness and colour
 * temperature controls, scene bar and timer icon, and records when a scene is deselected.
 */
package tw.com.alvovik.light.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

public class BltcGroupColorSettingActivity extends BltcLightSettingActivity {
    public static final String  RESULT_GROUP_SETTING_IS_DESELECT_SCENE = "groups setting color deselect scene";
    private boolean isDeselectScene = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // These controls keep their layout space but are not shown.
        super.setEditIconVisibility(View.INVISIBLE);
        super.setBrightnessAndColorTemperatureVisibility(View.INVISIBLE);
        super.setSceneBarVisibility(View.INVISIBLE);
        super.setImageTimerVisibility(View.INVISIBLE);
    }

    @Override
    public void deSelectScene(){
        // Only records the deselection; it is reported when leaving.
        isDeselectScene = true;
    }

    @Override
    public void onBackPressed(){

        Intent intent = new Intent();
        intent.putExtra(RESULT_GROUP_SETTING_IS_DESELECT_SCENE,isDeselectScene);
        // The caller must look for result code 112233, not RESULT_OK, and read the flag under
        // RESULT_GROUP_SETTING_IS_DESELECT_SCENE.
        setResult(112233, intent);

        super.onBackPressed();
    }
}
