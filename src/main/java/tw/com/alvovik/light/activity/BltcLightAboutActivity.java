/*
 * Shows the details of one light, looked up in BltcLights by the mesh address passed in the
 * intent. The firmware version comes either from the light's stored value or from a read queued
 * through MeshCmdQueue. The callback writes the version it reads back into the light object, so a
 * later visit shows it without asking again.
 */
package tw.com.alvovik.light.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import tw.com.alvovik.light.MeshCommand.GetFwVerRunnable;
import tw.com.alvovik.light.MeshCommand.MeshCmdQueue;
import tw.com.alvovik.light.R;
import tw.com.alvovik.light.model.BltcLight;
import tw.com.alvovik.light.model.BltcLights;

/**
 * About one light, picked by the "meshAddress" extra: name, mesh address, MAC, type and firmware
 * version. A firmware version not yet known is asked from the light.
 */
public class BltcLightAboutActivity extends Activity implements View.OnClickListener {

    private BltcLight light;
    private ImageView imageBack;
    private TextView textFwVer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bltc_light_about);

        // 0 when the extra is missing.
        int meshAddress = getIntent().getIntExtra("meshAddress", 0);
        light = BltcLights.getInstance().getByMeshAddress(meshAddress);

        imageBack = (ImageView) findViewById(R.id.image_back);
        imageBack.setOnClickListener(this);

        ((TextView) findViewById(R.id.text_light_about_name)).setText(light.name);
        ((TextView) findViewById(R.id.text_light_about_address)).setText(String.valueOf(light.meshAddress));
        ((TextView) findViewById(R.id.text_light_about_mac)).setText(light.macAddress);
        ((TextView) findViewById(R.id.text_light_about_type)).setText(light.type.name().replace("_", " "));
        textFwVer = (TextView) findViewById(R.id.text_light_about_fw_ver);

        if (light.fwVer != null) {
            textFwVer.setText(light.fwVer);
        } else {
            textFwVer.setText(R.string.light_about_fw_ver_reading);
            // The request is only queued here; the text shows the reading message until a callback
            // arrives.
            MeshCmdQueue.getInstance().Offer(new GetFwVerRunnable(meshAddress, getFwVerCallback));
        }
    }

    /**
     * Called off the UI thread.
     */
    private GetFwVerRunnable.GetFwVerCallback getFwVerCallback = new GetFwVerRunnable.GetFwVerCallback() {
        @Override
        public void onSuccessed(int deviceAddr, final String fwVer, int majorVer, int minorVer) {
            // Stored on the shared light object so the next opening skips the read; this runs off
            // the UI thread.
            light.fwVer = fwVer;
            // View changes have to happen on the UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    textFwVer.setText(fwVer);
                }
            });
        }

        @Override
        public void onFail(int deviceAddr) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // No retry; the version reads as unknown until the screen is opened again.
                    textFwVer.setText(R.string.light_about_fw_ver_unknown);
                }
            });
        }
    };

    @Override
    public void onClick(View v) {
        if (v == imageBack) {
            onBackPressed();
        }
    }
}
