/*
 * Shows a busy indicator that cannot be closed by touching outside it, inflated from
 * dialog_bltc_busy with the BltcBusyDialog style and optionally a caption. Both constructors run
 * an init that drops the window title, sets the layout and looks up the progress bar; the titled
 * one also fills the progress_busy_txv text. After construction, callers move the bar with
 * setProgress or increaseProgress.
 */
package tw.com.alvovik.light.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import tw.com.alvovik.light.R;

public class BltcBusyDialog extends Dialog {

    private Context mContext;
    private ProgressBar mProgressBusy;
    private TextView mProgressMessage;

    public BltcBusyDialog(Context context) {
        super(context, R.style.BltcBusyDialog);
        init(context);
    }

    public BltcBusyDialog(Context context, String title) {
        super(context, R.style.BltcBusyDialog);
        init(context, title);
    }

    private void init(Context context) {
        mContext = context;
        // requestWindowFeature must run before setContentView, and the views can only be found
        // after the layout is set, so these steps keep this order.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_bltc_busy);

        mProgressBusy = (ProgressBar) findViewById(R.id.progress_busy);
        int maxValue = mProgressBusy.getMax();

        setCanceledOnTouchOutside(false);
    }

    private void init(Context context, String title) {
        mContext = context;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_bltc_busy);

        mProgressBusy = (ProgressBar) findViewById(R.id.progress_busy);
        mProgressMessage = (TextView) findViewById(R.id.progress_busy_txv);
        // Only this path sets mProgressMessage; in a dialog built with the one-argument
        // constructor it stays null.
        mProgressMessage.setText(title);

        int maxValue = mProgressBusy.getMax();

        setCanceledOnTouchOutside(false);
    }

    public void setProgress(int value) {
        mProgressBusy.setProgress(value);
    }

    /**
     * Adds value and wraps past the bar's maximum once, so the bar cycles instead of stopping:
     * with max 100, progress 90 plus 20 gives 110, which becomes 10.
     */
    public void increaseProgress(int value) {
        int progress = mProgressBusy.getProgress() + value;
        if (progress >= mProgressBusy.getMax()) progress = progress - mProgressBusy.getMax();
        mProgressBusy.setProgress(progress);
    }
}
