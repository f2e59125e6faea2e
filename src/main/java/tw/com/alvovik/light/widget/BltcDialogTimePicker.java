/*
 * Lets the user choose an hour and minute on two NumberPicker wheels and returns them through
 * OnTimeSetListener on confirm. init inflates the layout, labels the buttons from string resources
 * and fixes the ranges at 0 to 23 and 0 to 59; the constructor then stores the listener and sets
 * the initial values. Either button closes the dialog, and only the confirm button reports a time.
 */
package tw.com.alvovik.light.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.shawnlin.numberpicker.NumberPicker;

import tw.com.alvovik.light.R;

public class BltcDialogTimePicker extends Dialog {

    public interface OnTimeSetListener {
        void onTimeSet(BltcDialogTimePicker timePicker, int hourOfDay, int minute);
    }

    private Context mContext;

    private Button mButtonPostive;
    private Button mButtonNegative;

    private NumberPicker mPickerHour, mPickerMinute;
    private TextView mTitle;

    /**
     * Public, set by the constructor and read by clickPositive, so it can be replaced before the
     * user confirms.
     */
    public OnTimeSetListener mTimeSetListener;

    /**
     * The initial values are applied after init has set the ranges, so they are placed within 0 to
     * 23 and 0 to 59; hourOfDay is on a 24-hour scale, e.g. 18 for six in the evening.
     */
    public BltcDialogTimePicker(Context context, OnTimeSetListener listener, int hourOfDay, int minute) {
        super(context);
        init(context);
        mTimeSetListener = listener;
        mPickerHour.setValue(hourOfDay);
        mPickerMinute.setValue(minute);
    }

    private void init(Context mContext) {
        this.mContext = mContext;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_bltc_time_picker_orange);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        mButtonPostive = (Button) findViewById(R.id.dialog_bltc_button_positive);
        mButtonPostive.setOnClickListener(onClickListener);
        mButtonPostive.setText(this.mContext.getString(R.string.button_confirm));

        mButtonNegative = (Button) findViewById(R.id.dialog_bltc_button_negative);
        mButtonNegative.setOnClickListener(onClickListener);
        mButtonNegative.setText(this.mContext.getString(R.string.button_cancel));

        mPickerHour = (NumberPicker) findViewById(R.id.picker_hour);
        mPickerHour.setMinValue(0);
        mPickerHour.setMaxValue(23);

        mPickerMinute = (NumberPicker) findViewById(R.id.picker_minute);
        mPickerMinute.setMinValue(0);
        mPickerMinute.setMaxValue(59);

        mTitle = (TextView) findViewById(R.id.dialog_bltc_title);
    }

    private View.OnClickListener onClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            switch (view.getId()) {

                case R.id.dialog_bltc_button_positive:
                    clickPositive();
                    break;
                case R.id.dialog_bltc_button_negative:
                    clickNegative();
                    break;
            }
        }
    };

    /**
     * Reads both wheels at press time and calls the listener before dismissing; with a null
     * listener the press only closes the dialog. Choosing 7 and 5 reports the integers 7 and 5.
     */
    private void clickPositive() {
        if (mTimeSetListener != null) {
            mTimeSetListener.onTimeSet(this, mPickerHour.getValue(), mPickerMinute.getValue());
        }
        dismiss();
    }

    private void clickNegative() {
        dismiss();
    }

    /**
     * Fills the layout's title view, since init turned off the window's own title.
     */
    public void setTitle(String title) {
        mTitle.setText(title);
    }
}
