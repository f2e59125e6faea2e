/*
 * One-button dialog with only a title, inflated from dialog_bltc_simple_message on a transparent
 * window background. The button press goes to onClick, which calls the optional
 * OnButtonClickListener and then dismisses the dialog; touches outside the window do not close it.
 */
package tw.com.alvovik.light.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import tw.com.alvovik.light.R;

public class BltcDialogSimpleMessage extends Dialog implements View.OnClickListener {

    public enum BltcDialogMode {
        SHOW_CONFIRM,
        SHOW_MESSAGE,
        INPUT_TEXT
    };

    private Context mContext;

    private Button mButtonPostive;

    private TextView mTitle;

    private OnButtonClickListener mListener = null;

    /**
     * Called before dismiss, so the dialog is still open during the callback.
     */
    public interface OnButtonClickListener {
        void onPositiveButtonClick(View view);
    }

    public BltcDialogSimpleMessage(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context) {
        mContext = context;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_bltc_simple_message);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        mTitle = (TextView) findViewById(R.id.dialog_bltc_title);

        mButtonPostive = (Button) findViewById(R.id.dialog_bltc_button_positive);

        mButtonPostive.setOnClickListener(this);

        setCanceledOnTouchOutside(false);
    }

    /**
     * Writes to the title view in the layout, not to the window title that init removed.
     */
    public void setTitle(String title) {
        mTitle.setText(title);
    }

    @Override
    public void onClick(View view) {

        switch (view.getId()) {

            case R.id.dialog_bltc_button_positive:
                if (mListener != null) {
                    mListener.onPositiveButtonClick(view);
                }
                // Closes the dialog whether or not a listener was registered.
                dismiss();
                break;
        };
    }

    public void setOnButtonClickListener(OnButtonClickListener listener) {
        mListener = listener;
    }

    /**
     * Sets the only button's label; without this call the layout's own label is used.
     */
    public void setButtonName(String buttonText) {
        mButtonPostive.setText(buttonText);
    }
}
