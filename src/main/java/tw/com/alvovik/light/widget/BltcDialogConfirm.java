/*
 * Two-button confirmation dialog with a title and message, inflated from dialog_bltc_confirm on a
 * transparent window background. Both buttons are wired to this class's onClick, which forwards
 * the press to an optional OnButtonClickListener and then closes the dialog. The text setters
 * write to views found in init, so they can be called right after construction.
 */
package tw.com.alvovik.light.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import tw.com.alvovik.light.R;

public class BltcDialogConfirm extends Dialog implements View.OnClickListener {

    private Context mContext;

    private Button mButtonPostive;
    private Button mButtonNegative;

    private TextView mTitle;
    private TextView mMessage;

    private Runnable mRunnablePositive = null;
    private Runnable mRunnableNegative = null;
    private OnButtonClickListener mListener = null;

    /**
     * Callback for the two buttons; it runs before dismiss, so the dialog is still showing while
     * the callback executes.
     */
    public interface OnButtonClickListener {
        void onPositiveButtonClick(View view);
        void onNegativeButtonClick(View view);
    }

    public BltcDialogConfirm(Context context) {
        super(context);
        init(context);
    }
    private void init(Context context) {
        mContext = context;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_bltc_confirm);
        // The default window background is replaced with a transparent one, so only what the
        // inflated layout draws is visible.
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        mTitle = (TextView) findViewById(R.id.dialog_bltc_title);
        mMessage = (TextView) findViewById(R.id.dialog_bltc_message);

        mButtonPostive = (Button) findViewById(R.id.dialog_bltc_button_positive);
        mButtonNegative = (Button) findViewById(R.id.dialog_bltc_button_negative);

        mButtonPostive.setOnClickListener(this);
        mButtonNegative.setOnClickListener(this);

        // Touches outside the window do not close it; it closes through either button or the back
        // key.
        setCanceledOnTouchOutside(false);
    }

    public void setTitle(String title) {
        mTitle.setText(title);
    }

    public void setMessage(String message) {
        mMessage.setText(message);
    }

    public void setButtonName(String positiveText, String negativeText) {
        mButtonPostive.setText(positiveText);
        mButtonNegative.setText(negativeText);
    }

    public void setOnButtonClickListener(OnButtonClickListener listener) {
        mListener = listener;
    }

    @Override
    public void onClick(View view) {

        // Both branches dismiss whether or not a listener is set, so with a null listener a press
        // just closes the dialog.
        switch (view.getId()) {

            case R.id.dialog_bltc_button_positive:
                if (mListener != null) {
                    mListener.onPositiveButtonClick(view);
                }
                dismiss();
                break;

            case R.id.dialog_bltc_button_negative:
                if (mListener != null) {
                    mListener.onNegativeButtonClick(view);
                }
                dismiss();
                break;
        };
    }
}
