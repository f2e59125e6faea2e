/*
 * Final guide page: shows a full-width image, treats a right swipe as going back to page 3 and a
 * tap on start as finishing the guide. The two intent extras come from earlier pages and are
 * passed back on a swipe, so both choices survive moving between pages. Starting the app saves the
 * do-not-show choice only when the checkbox was offered, then clears the task down to either the
 * light list or the build-type screen.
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
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;

import tw.com.alvovik.light.R;
import tw.com.alvovik.light.model.MiscSetting;

/**
 * Last guide page; a right swipe goes back to page 3. The start button stores whether the guide
 * shows again (when the checkbox is offered) and goes on to the light list when the mesh setting
 * is legal, otherwise to the mesh build type.
 */
public class BltcGuidePage4 extends Activity {

    private ConstraintLayout contentLayout;

    private LiteSwipeDetector swipeDetector;

    private CheckBox checkBoxNotShowAgain;

    private boolean isShowCheckBox, isMeshSettingLegal;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bltc_guide_page4);

        // The screen width in pixels drives the image size.
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metrics);
        int widthPixels = metrics.widthPixels;

        // Set guide page height to width / (1080 / 1920).
        ImageView guidePage = findViewById(R.id.guide_page);
        ConstraintLayout.LayoutParams guidePageParams = (ConstraintLayout.LayoutParams) guidePage.getLayoutParams();
        guidePageParams.width = widthPixels;
        // Integer math: a 1080-pixel-wide screen gives 1920 and a 720-wide one gives 1280;
        // multiplying first keeps the precision.
        guidePageParams.height = widthPixels * 1920 / 1080;
        guidePage.setLayoutParams(guidePageParams);

        contentLayout = findViewById(R.id.layout_guide_content);
        // Swipes are read from the content layout's touches, and the detector's result decides
        // whether a touch is consumed.
        contentLayout.setOnTouchListener(onTouchListener);

        swipeDetector = new LiteSwipeDetector();
        swipeDetector.setLiteSwipeListener(swipeListener);

        // Both default to true when the extra is missing.
        isShowCheckBox = getIntent().getBooleanExtra("is_show_guide_page_checkbox", true);
        isMeshSettingLegal = getIntent().getBooleanExtra("is_mesh_setting_legal", true);

        // Opened again from the system settings the guide offers no checkbox.
        checkBoxNotShowAgain = findViewById(R.id.checkBox);
        checkBoxNotShowAgain.setVisibility(isShowCheckBox ? View.VISIBLE : View.GONE);

        Button buttonStart = findViewById(R.id.button_confirm);
        buttonStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startApp();
            }
        });
    }

    /**
     * Back is ignored; the user moves between pages by swiping only.
     */
    @Override
    public void onBackPressed() {

    }

    private View.OnTouchListener onTouchListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            return swipeDetector.detectSwipe(event);
        }
    };

    private LiteSwipeDetector.LiteSwipeListener swipeListener = new LiteSwipeDetector.LiteSwipeListener() {

        // Nothing lies beyond this page, so a left swipe does nothing.
        @Override
        public void toLeft() {

        }

        @Override
        public void toRight() {
            startGuidePage3();
        }
    };

    private void startApp() {
        if (isShowCheckBox) {
            // Checked means "do not show again", so the stored value is the inverse.
            MiscSetting.saveIsShowGuidePage(this, !checkBoxNotShowAgain.isChecked());
        }
        Intent intent;
        if (isMeshSettingLegal) {
            intent = new Intent(this, BltcGridLightListActivity.class);
        } else {
            intent = new Intent(this, BltcSelectBuildTypeActivity.class);
        }
        // CLEAR_TOP together with finish() leaves no guide page to return to.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    private void startGuidePage3() {
        Intent intent = new Intent(this, BltcGuidePage3.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Both extras go back, so page 3 receives the same choices.
        intent.putExtra("is_show_guide_page_checkbox", isShowCheckBox);
        intent.putExtra("is_mesh_setting_legal", isMeshSettingLegal);
        startActivity(intent);
        // Slides in from the left to match a right swipe.
        overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
        finish();
    }
}
