/*
 * One-button message dialog showing a title and message from dialog_bltc_message on a transparent
 * window background. The button press goes to onClick, which calls an optional
 * OnButtonClickListener and then dismisses the dialog. Touches outside the window do not close it.
 */
package tw.com.alvovik.light.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import tw.com.alvovik.light.R;

public class BltcDialogMessage extends Dialog implements View.OnClickListener {

    public enum BltcDialogMode {
        SHOW_CONFIRM,
        SHOW_MESSAGE,
        INPUT_TEXT
    };

    private Context mContext;

    private Button mButtonPostive;

    private TextView mTitle;
    private TextView mMessage;

    private OnButtonClickListener mListener = null;

    /**
     * Called before dismiss, while the dialog is still showing.
     */
    public interface OnButtonClickListener {
        void onPositiveButtonClick(View view);
    }

    public BltcDialogMessage(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context) {
        mContext = context;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_bltc_message);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        mTitle = (TextView) findViewById(R.id.dialog_bltc_title);
        mMessage = (TextView) findViewById(R.id.dialog_bltc_message);

        mButtonPostive = (Button) findViewById(R.id.dialog_bltc_button_positive);

        mButtonPostive.setOnClickListener(this);

        setCanceledOnTouchOutside(false);
    }

    public void setTitle(String title) {
        mTitle.setText(title);
    }

    public void setMessage(String message) {
        mMessage.setText(message);
    }

    @Override
    public void onClick(View view) {

        switch (view.getId()) {

            case R.id.dialog_bltc_button_positive:
                if (mListener != null) {
                    mListener.onPositiveButtonClick(view);
                }
                // Dismisses even when no listener has been set.
                dismiss();
                break;
        };
    }

    public void setOnButtonClickListener(OnButtonClickListener listener) {
        mListener = listener;
    }

    /**
     * Replaces the single button's label; without this call the label from the layout stays.
     */
    public void setButtonName(String buttonText) {
        mButtonPostive.setText(buttonText);
    }

    /**
     * Takes a View visibility constant such as View.GONE, so the same layout can show only the
     * title.
     */
    public void setMessageVisibility(int visibility) {
        mMessage.setVisibility(visibility);
    }

}
