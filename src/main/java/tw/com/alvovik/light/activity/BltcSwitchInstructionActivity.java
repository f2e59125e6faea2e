/*
 * Shows switch instructions while waiting for the switch with the given mesh address to come
 * online. It registers an online-status listener on the shared grid light list instance. The first
 * status report for that address that is not OFFLINE opens the switch setting option screen and
 * closes this one. The listener is cleared in onDestroy so no further reports reach this finished
 * screen.
 */
package tw.com.alvovik.light.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.telink.bluetooth.light.ConnectionStatus;

import tw.com.alvovik.light.R;
import tw.com.alvovik.light.model.BltcLight;

/**
 * Switch instruction activity
 */
public class BltcSwitchInstructionActivity extends Activity implements View.OnClickListener {

    private ImageView imageBack;
    private int meshAddress;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bltc_switch_instruction);
        // Falls back to 0 when the caller passes no meshAddress.
        meshAddress = getIntent().getIntExtra("meshAddress", 0x00);
        imageBack = (ImageView) findViewById(R.id.image_back);
        imageBack.setOnClickListener(this);
        BltcGridLightListActivity.get_GridLightListInst().set_OnLineStatusListener(new OnLineStatusListener() {
            @Override
            public void OnLineStatus(BltcLight light) {
                // Reports for other devices are ignored, and so is an OFFLINE report for this one.
                if (light.meshAddress == meshAddress)
                    if (!light.status.equals(ConnectionStatus.OFFLINE)) {
                        startRemoteSetting();
                    }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        BltcGridLightListActivity.get_GridLightListInst().set_OnLineStatusListener(null);
    }

    @Override
    public void onClick(View v) {
        if (v == imageBack) {
            onBackPressed();
        }
    }

    /**
     * Skip to remote setting activity
     */
    private void startRemoteSetting() {
        Intent intent = new Intent(this, BltcSwitchSettingOptionActivity.class);
        intent.putExtra("meshAddress", meshAddress);
        startActivity(intent);
        // Finishing removes this screen from the back stack, so Back from the option screen skips
        // the instructions.
        finish();
    }


}
