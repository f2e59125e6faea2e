/*
 * Dialog with a title, one text field and two buttons, where this class is both the buttons' click
 * listener and the field's TextWatcher. Each edit passes through onTextChanged, which records
 * where the newest text ends, and then afterTextChanged, which deletes characters back from that
 * point until calculateLength fits within maxLength. Button presses go to an optional
 * OnButtonClickListener, and the dialog stays open afterwards, so the caller reads getInputText
 * and closes it.
 */
package tw.com.alvovik.light.widget;

import android.app.Dialog;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import tw.com.alvovik.light.R;

public class BltcDialogInputText extends Dialog implements View.OnClickListener, TextWatcher {

    private Context mContext;

    private Button mButtonPostive;
    private Button mButtonNegative;

    private TextView mTitle;
    private EditText mInputText;

    private OnButtonClickListener mListener = null;

    public interface OnButtonClickListener {
        void onPositiveButtonClick(View view);
        void onNegativeButtonClick(View view);
    }

    public BltcDialogInputText(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context) {
        mContext = context;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_bltc_input_text);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        mTitle = (TextView) findViewById(R.id.dialog_bltc_title);
        mInputText = (EditText) findViewById(R.id.dialog_bltc_edit_text);
        mInputText.addTextChangedListener(this);

        mButtonPostive = (Button) findViewById(R.id.dialog_bltc_button_positive);
        mButtonNegative = (Button) findViewById(R.id.dialog_bltc_button_negative);

        mButtonPostive.setOnClickListener(this);
        mButtonNegative.setOnClickListener(this);

        setCanceledOnTouchOutside(false);
    }

    public void setTitle(String title) {
        mTitle.setText(title);
    }

    public void setInputText(String text) {
        mInputText.setText(text);
    }

    public void setButtonName(String positiveText, String negativeText) {
        mButtonPostive.setText(positiveText);
        mButtonNegative.setText(negativeText);
    }

    /**
     * End index of the most recent insertion, set by onTextChanged and used by afterTextChanged as
     * the point to delete from.
     */
    private int currentEnd;

    /**
     * Upper bound on calculateLength's weighted total: 14 capital letters (14 × 612 = 8568) fit
     * exactly, as do 18 lowercase letters or 8 characters outside printable ASCII.
     */
    private final int maxLength = 8568;

    @Override
    public void beforeTextChanged(CharSequence charSequence, int start, int i1, int i2) {
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int start, int i1, int count) {
        // start + count marks the end of the inserted text; typing one character at index 3 gives
        // 4.
        currentEnd = start+ count;
    }

    @Override
    public void afterTextChanged(Editable editable) {

        // Trim characters before the cursor until the weighted length fits
        while (calculateLength(editable) > maxLength ) {
            // Each pass removes the character just before currentEnd, so the newest input goes
            // first: a 15th capital letter brings the total to 9180, and one pass deletes it.
            currentEnd = currentEnd - 1;
            editable.delete(currentEnd, currentEnd + 1);
        }
    }


    /**
     * Sums a weight for each UTF-16 char: 252 for a space or hyphen, 612 for A to Z, 476 for other
     * printable ASCII, and 1071 for everything else, including control characters and each half of
     * a surrogate pair. "Ab-" gives 612 + 476 + 252 = 1340, and an empty sequence gives 0.
     */
    protected int calculateLength(CharSequence cSequence) {
        int byteCount = 0;
        int textLength = cSequence.length();
        for (int i=0; i< textLength; i++) {
            char text = cSequence.charAt(i);
            if ((text == ' ') || (text == '-')) {
                byteCount = byteCount + 252;
            } else if ((text >= 'A') && (text <= 'Z')){
                byteCount = byteCount + 612;
            } else if ((text >= ' ') && (text <= '~')) {
                byteCount = byteCount + 476 ;
            } else {
                byteCount = byteCount + 1071 ;
            }
        }
        return byteCount;
    }

    public void setOnButtonClickListener(OnButtonClickListener listener) {
        mListener = listener;
    }

    /**
     * Returns the field's current text, after the watcher has already cut it to fit maxLength.
     */
    public String getInputText() {
        return mInputText.getText().toString();
    }
    @Override
    public void onClick(View view) {

        // Neither branch calls dismiss; the dialog remains visible after the listener returns.
        switch (view.getId()) {

            case R.id.dialog_bltc_button_positive:
                if (mListener != null) {
                    mListener.onPositiveButtonClick(view);
                }
                break;

            case R.id.dialog_bltc_button_negative:
                if (mListener != null) {
                    mListener.onNegativeButtonClick(view);
                }
                break;
        };
    }
}
