/*
 * Screen showing the app's label and version name, with a back image that acts like the back key.
 */
package tw.com.alvovik.light.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import tw.com.alvovik.light.BuildConfig;
import tw.com.alvovik.light.R;

/**
 * About the app: its name and version.
 */
public class BltcAboutActivity extends Activity implements View.OnClickListener {

    private ImageView imageBack;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bltc_about);

        imageBack = (ImageView) findViewById(R.id.image_back);
        imageBack.setOnClickListener(this);

        TextView textAppName = (TextView) findViewById(R.id.text_app_name);
        // The label comes from the application info through the package manager.
        textAppName.setText(getApplicationInfo().loadLabel(getPackageManager()));
        TextView textVersion = (TextView) findViewById(R.id.text_app_version);
        // The version name is built into BuildConfig and formatted into the about_app_version
        // string.
        textVersion.setText(getString(R.string.about_app_version, BuildConfig.VERSION_NAME));
    }

    @Override
    public void onClick(View v) {
        if (v == imageBack) {
            onBackPressed();
        }
    }
}
