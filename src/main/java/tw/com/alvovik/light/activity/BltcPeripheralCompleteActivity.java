/*
 * Confirmation screen whose only action, the confirm button, closes it.
 */
package tw.com.alvovik.light.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import tw.com.alvovik.light.R;

/**
 * Tells that the switch's setting is saved. The setting screen finished itself, so closing this
 * one returns to the switch's title page.
 */
public class BltcPeripheralCompleteActivity extends Activity implements View.OnClickListener {

    private Button buttonConfirm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bltc_peripheral_complete);

        buttonConfirm = (Button) findViewById(R.id.button_confirm);
        buttonConfirm.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Only finishes; whichever screen lies beneath is what the user sees next.
        if (v == buttonConfirm) {
            finish();
        }
    }
}
