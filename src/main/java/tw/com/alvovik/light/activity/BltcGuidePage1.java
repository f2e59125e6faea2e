/*
 * First guide page. It sizes the guide image to the full screen width at a 1920:1080 height ratio
 * and shrinks the title for German. Touches on the content layout go to a LiteSwipeDetector. A
 * left swipe opens page 2 and passes on both boolean extras. A right swipe and Back do nothing, so
 * this page can only be left forward.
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
import android.widget.TextView;

import java.util.Locale;

import tw.com.alvovik.light.R;

public class BltcGuidePage1 extends Activity {
    private TextView textTitle, textOpen, textClose;

    private ConstraintLayout contentLayout;

    private LiteSwipeDetector swipeDetector;

    /**
     * Both flags default to true when the extras are missing. They are only passed on to the next
     * page.
     */
    private boolean isShowCheckBox, isMeshSettingLegal;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bltc_guide_page1);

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
        // Multiplying before dividing keeps integer precision. A 720 px width gives 720*1920/1080
        // = 1280 px.
        guidePageParams.height = widthPixels * 1920 / 1080;
        guidePage.setLayoutParams(guidePageParams);

        // When you choose German, change size of title text.
        textTitle = findViewById(R.id.page1_title);
        // Compares language codes only, so any German locale gets the smaller 17sp title.
        if (Locale.getDefault().getLanguage().equals(Locale.GERMAN.getLanguage())) {
            textTitle.setTextSize(17);
        }

        contentLayout = findViewById(R.id.layout_guide_content);
        contentLayout.setOnTouchListener(onTouchListener);

        swipeDetector = new LiteSwipeDetector();
        swipeDetector.setLiteSwipeListener(swipeListener);

        isShowCheckBox = getIntent().getBooleanExtra("is_show_guide_page_checkbox", true);
        isMeshSettingLegal = getIntent().getBooleanExtra("is_mesh_setting_legal", true);
    }

    /**
     * Left empty so Back is swallowed while the guide is showing.
     */
    @Override
    public void onBackPressed() {

    }

    private View.OnTouchListener onTouchListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // The detector's result tells the framework whether the touch was consumed.
            return swipeDetector.detectSwipe(event);
        }
    };

    private LiteSwipeDetector.LiteSwipeListener swipeListener = new LiteSwipeDetector.LiteSwipeListener() {

        @Override
        public void toLeft() {
            startGuidePage2();
        }

        @Override
        public void toRight() {

        }
    };

    private void startGuidePage2() {
        Intent intent = new Intent(this, BltcGuidePage2.class);
        // finish() after starting the next page leaves only one guide page on the stack.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("is_show_guide_page_checkbox", isShowCheckBox);
        intent.putExtra("is_mesh_setting_legal", isMeshSettingLegal);
        startActivity(intent);
        // The slide animations make the next page enter from the right.
        overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
        finish();
    }
}
