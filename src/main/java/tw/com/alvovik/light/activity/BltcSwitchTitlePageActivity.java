/*
 * A title page for one remote control, picked by the "meshAddress" extra: it shows the remote's
 * name, and the edit icon opens the light edit screen. onResume reloads the light from the
 * BltcLights singleton each time, so a name changed on the edit screen shows on return. A left
 * swipe over the title area starts remote setup, routed by connection status: an offline remote
 * goes to the instruction screen, any other status to BltcSwitchSettingOptionActivity.
 */
package tw.com.alvovik.light.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telink.bluetooth.light.ConnectionStatus;

import tw.com.alvovik.light.R;
import tw.com.alvovik.light.model.BltcLight;
import tw.com.alvovik.light.model.BltcLights;
import tw.com.alvovik.light.widget.BltcBusyDialog;

/**
 * 彙整所有遙控器資訊 ACT
 */
public class BltcSwitchTitlePageActivity extends Activity implements View.OnClickListener {

    /**
     * The BltcLights singleton, fetched again in onResume and used both for the name and for the
     * status check before setup.
     */
    private BltcLights lights = BltcLights.getInstance();
    private BltcLight light;
    private ImageView imageBack;
    private TextView text_name;
    private BltcBusyDialog busyDialog;
    private int meshAddress;
    private ImageView imageEditLight;

    private RelativeLayout relativeLayout;
    private LiteSwipeDetector swipeDetector;
    /**
     * A left swipe starts remote setup; a right swipe is ignored.
     */
    private LiteSwipeDetector.LiteSwipeListener swipeListener = new LiteSwipeDetector.LiteSwipeListener() {
        @Override
        public void toLeft() {
            startRemoteSetting();
        }

        @Override
        public void toRight() {

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bltc_switch_title_page);

        meshAddress = getIntent().getIntExtra("meshAddress", 0);

        imageBack = findViewById(R.id.image_back);
        imageBack.setOnClickListener(this);
        imageEditLight = findViewById(R.id.image_edit_light);
        imageEditLight.setOnClickListener(this);

        busyDialog = new BltcBusyDialog(this);

        relativeLayout = findViewById(R.id.layout_remote_title);
        relativeLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The detector's result is returned as whether the touch is consumed.
                // swipeDetector is assigned below, which works because it is read only when a
                // touch arrives.
                return swipeDetector.detectSwipe(event);
            }
        });

        swipeDetector = new LiteSwipeDetector();
        swipeDetector.setLiteSwipeListener(swipeListener);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Looked up on every resume so the title follows renames made on the edit screen; the name
        // is set through runOnUiThread.
        lights = BltcLights.getInstance();
        light = lights.getByMeshAddress(meshAddress);
        text_name = findViewById(R.id.text_name);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                text_name.setText(light.name);
            }
        });
    }

    @Override
    public void onClick(View v) {

        if (v == imageBack) {
            onBackPressed();
        } else if (v == imageEditLight) {
            startLightEditActivity();
        }
    }

    private void startLightEditActivity() {

        Intent intent = new Intent(this, BltcLightEditActivity.class);
        intent.putExtra("meshAddress", meshAddress);
        startActivity(intent);
    }

    private void startRemoteSetting() {

        // The status is read from the current BltcLights entry at swipe time rather than from the
        // light cached in onResume.
        if (lights.getByMeshAddress(meshAddress).status.equals(ConnectionStatus.OFFLINE)) {

            Intent intent = new Intent(this, BltcSwitchInstructionActivity.class);
            intent.putExtra("meshAddress", meshAddress);
            startActivity(intent);

        } else {

            Intent intent = new Intent(this, BltcSwitchSettingOptionActivity.class);
            intent.putExtra("meshAddress", meshAddress);
            startActivity(intent);
        }
    }
}
