/*
 * Third guide page. It uses the same layout sizing and swipe handling as the other pages. A left
 * swipe opens page 4 and a right swipe returns to page 2. Each move forwards both boolean extras
 * and finishes this activity. Back is disabled, so the user navigates only by swiping.
 */
package tw.com.alvovik.light.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import tw.com.alvovik.light.R;

public class BltcGuidePage3 extends Activity {

    private ConstraintLayout contentLayout;

    private LiteSwipeDetector swipeDetector;

    /**
     * Both flags default to true when the extras are missing. They are only passed along between
     * pages.
     */
    private boolean isShowCheckBox, isMeshSettingLegal;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bltc_guide_page3);

        // Get width / height / density / dpi.
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metrics);
        int widthPixels = metrics.widthPixels;
        int heightPixels = metrics.heightPixels;
        float density = metrics.density;
        int densityDpi = metrics.densityDpi;

        // Set guide page height to width / (1080 / 1920).
        ImageView guidePage = findViewById(R.id.guide_page);
        ConstraintLayout.LayoutParams guidePageParams = (ConstraintLayout.LayoutParams) guidePage.getLayoutParams();
        guidePageParams.width = widthPixels;
        guidePageParams.height = widthPixels * 1920 / 1080;
        // Height is derived from width in a 1920:1080 ratio. A 1440 px width gives 1440*1920/1080
        // = 2560 px.
        guidePage.setLayoutParams(guidePageParams);

        contentLayout = findViewById(R.id.layout_guide_content);
        contentLayout.setOnTouchListener(onTouchListener);

        swipeDetector = new LiteSwipeDetector();
        swipeDetector.setLiteSwipeListener(swipeListener);

        isShowCheckBox = getIntent().getBooleanExtra("is_show_guide_page_checkbox", true);
        isMeshSettingLegal = getIntent().getBooleanExtra("is_mesh_setting_legal", true);
    }

    /**
     * Left empty so the Back key cannot close the guide midway.
     */
    @Override
    public void onBackPressed() {

    }

    private View.OnTouchListener onTouchListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // The touch counts as handled only when the detector reports it as consumed.
            return swipeDetector.detectSwipe(event);
        }
    };

    private LiteSwipeDetector.LiteSwipeListener swipeListener = new LiteSwipeDetector.LiteSwipeListener() {

        @Override
        public void toLeft() {
            startGuidePage4();
        }

        @Override
        public void toRight() {
            startGuidePage2();
        }
    };

    private void startGuidePage4() {
        Intent intent = new Intent(this, BltcGuidePage4.class);
        // Each page closes itself after starting the next, so only one guide page stays in the
        // task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("is_show_guide_page_checkbox", isShowCheckBox);
        intent.putExtra("is_mesh_setting_legal", isMeshSettingLegal);
        startActivity(intent);
        // Forward navigation slides the next page in from the right.
        overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
        finish();
    }

    private void startGuidePage2() {
        Intent intent = new Intent(this, BltcGuidePage2.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("is_show_guide_page_checkbox", isShowCheckBox);
        intent.putExtra("is_mesh_setting_legal", isMeshSettingLegal);
        startActivity(intent);
        // Going back to page 2 uses the mirrored, from-left animation.
        overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
        finish();
    }
}
