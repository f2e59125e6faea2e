/*
 * Base Activity that records whether it is in the foreground and keeps one Toast for the life of
 * the activity, reused by showToast; saveLog passes messages on to the application object.
 */
package tw.com.alvovik.light;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Toast;

public class TelinkBaseActivity extends Activity {

    /**
     * True from onCreate and onResume until onPause.
     */
    protected boolean foreground = false;

    protected Toast toast;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        foreground = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        foreground = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        foreground = true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        this.toast.cancel();
        this.toast = null;
    }

    public void showToast(CharSequence msg) {
        // toast is null after onDestroy, so any call from then on shows nothing.
        if (this.toast != null) {
            this.toast.setView(this.toast.getView());
            this.toast.setDuration(Toast.LENGTH_SHORT);
            this.toast.setText(msg);
            this.toast.show();
        }
    }

    /**
     * getApplication() must return a TelinkLightApplication, or the cast throws
     * ClassCastException.
     */
    protected void saveLog(String msg){
        ((TelinkLightApplication)this.getApplication()).saveLog(msg);
    }
}
