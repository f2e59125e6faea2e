/*
 * Title-and-message dialog with no buttons, inflated from dialog_bltc_info on a transparent window
 * background. Touches outside the window do not close it, so it ends through the back key or a
 * call to dismiss.
 */
package tw.com.alvovik.light.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import tw.com.alvovik.light.R;

public class BltcDialogInfo extends Dialog {

    private Context mContext;

    private TextView mTitle;
    private TextView mMessage;

    public interface OnButtonClickListener {
        void onPositiveButtonClick(View view);
        void onNegativeButtonClick(View view);
    }

    public BltcDialogInfo(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context) {
        mContext = context;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_bltc_info);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        mTitle = (TextView) findViewById(R.id.dialog_bltc_title);
        mMessage = (TextView) findViewById(R.id.dialog_bltc_message);

        setCanceledOnTouchOutside(false);
    }

    /**
     * This String overload fills the layout's title view, while Dialog's own setTitle targets the
     * window title that init removed.
     */
    public void setTitle(String title) {
        mTitle.setText(title);
    }

    public void setMessage(String message) {
        mMessage.setText(message);
    }
}
