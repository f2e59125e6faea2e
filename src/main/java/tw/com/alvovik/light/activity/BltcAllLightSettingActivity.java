/*
 * Reuses the light settings screen, hiding its edit icon, scene bar and timer image after each
 * parent onResume.
 */
package tw.com.alvovik.light.activity;

import android.view.View;

public class BltcAllLightSettingActivity extends BltcLightSettingActivity{

	@Override
	protected void onResume() {
		super.onResume();
		super.setEditIconVisibility(View.INVISIBLE);
		super.setSceneBarVisibility(View.INVISIBLE);
		super.setImageTimerVisibility(View.INVISIBLE);
	}
	
	

}
