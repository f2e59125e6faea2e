/*
 * Reuses the light setting screen for one group member, hiding the edit icon, scene bar, timer
 * icon and checkbox every time the screen starts. A deSelectScene call is only recorded here, and
 * on back the flag goes to the caller with result code 112233.
 */
package tw.com.alvovik.light.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

public class BltcGroupMemberSettingActivity extends BltcLightSettingActivity {
    public static final String RESULT_GROUP_SETTING_IS_DESELECT_SCENE = "groups setting color deselect scene";

    private boolean isDeselectScene = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Done in onStart, after the base class's own onStart, so these visibilities override what
        // the base set.
        super.setEditIconVisibility(View.INVISIBLE);
        super.setSceneBarVisibility(View.INVISIBLE);
        super.setImageTimerVisibility(View.INVISIBLE);
        super.setCheckBoxVisibility(View.INVISIBLE);
    }

    @Override
    public void deSelectScene() {
        isDeselectScene = true;
    }

    @Override
    public void onBackPressed() {
        Intent intent = new Intent();
        intent.putExtra(RESULT_GROUP_SETTING_IS_DESELECT_SCENE, isDeselectScene);
        // The flag is false unless deSelectScene was called. setResult runs before
        // super.onBackPressed, so the result is in place before the screen closes.
        setResult(112233, intent);
        super.onBackPressed();
    }
}
