/*
 * Lets the user pick a year, month and day on three NumberPicker wheels and reports them through
 * OnDateSetListener when confirmed. init inflates the layout and gives the wheels placeholder
 * ranges; the constructor then seeds mCalendar with the initial date and uses it to fit the day
 * wheel to that month's length and to center a five-year window on the year. When the year or
 * month wheel changes, the listener writes the new field into mCalendar and recomputes the day
 * wheel's range, and a year change also re-centers the year window.
 */
package tw.com.alvovik.light.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.shawnlin.numberpicker.NumberPicker;

import java.util.Calendar;

import tw.com.alvovik.light.R;

public class BltcDialogDatePicker extends Dialog {

    private String TAG = this.getClass().getSimpleName();

    public interface  OnDateSetListener {
        void onDateSet(BltcDialogDatePicker datePicker, int year, int month, int day);
    }

    private Context mContext;

    private Button mButtonPostive;
    private Button mButtonNegative;

    private NumberPicker mPickerYear, mPickerMonth, mPickerDay;
    private TextView mTitle;

    public OnDateSetListener mDateSetListener;

    /**
     * Month labels from array_month_simple, shown in place of the month wheel's values 0 to 11.
     */
    private String[] displayMonth;

    /**
     * Shared by the constructor, setPickerDayRange and the wheel listener; its day field is
     * overwritten each time setPickerDayRange runs.
     */
    private Calendar mCalendar;

    /**
     * monthOfYear is zero-based like Calendar.MONTH, matching the month wheel's 0 to 11 range. The
     * day range is computed before the day is set, and the year window is moved before the year is
     * set, so each value falls inside its wheel's range. Example: 2024, 1, 15 gives a day wheel of
     * 1 to 29 and a year wheel of 2022 to 2026.
     */
    public BltcDialogDatePicker(Context context, OnDateSetListener listener, int year, int monthOfYear, int dayOfMonth) {
        super(context);
        init(context);
        mDateSetListener = listener;
        mCalendar = Calendar.getInstance();
        mCalendar.set(year, monthOfYear, dayOfMonth);
        setPickerDayRange();
        updateYearRange(year -  2, year + 2);
        mPickerYear.setWrapSelectorWheel(false);
        mPickerYear.setValue(year);
        mPickerMonth.setValue(monthOfYear);
        mPickerDay.setValue(dayOfMonth);
    }

    /**
     * Moves the calendar's day to the month's first and then its last valid day to read both
     * bounds, leaving mCalendar on the last day; for a 30-day month the wheel becomes 1 to 30.
     */
    private void setPickerDayRange() {
        mCalendar.set(Calendar.DAY_OF_MONTH, mCalendar.getActualMinimum(Calendar.DAY_OF_MONTH));
        int min = mCalendar.get(Calendar.DAY_OF_MONTH);
        mPickerDay.setMinValue(min);

        mCalendar.set(Calendar.DAY_OF_MONTH, mCalendar.getActualMaximum(Calendar.DAY_OF_MONTH));
        int max = mCalendar.get(Calendar.DAY_OF_MONTH);

        mPickerDay.setMaxValue(max);
    }

    private void init(Context mContext) {
        this.mContext = mContext;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_bltc_date_picker_orange);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        mButtonPostive = (Button) findViewById(R.id.dialog_bltc_button_positive);
        mButtonPostive.setOnClickListener(onClickListener);
        mButtonPostive.setText(this.mContext.getString(R.string.button_confirm));

        mButtonNegative = (Button) findViewById(R.id.dialog_bltc_button_negative);
        mButtonNegative.setOnClickListener(onClickListener);
        mButtonNegative.setText(this.mContext.getString(R.string.button_cancel));

        mPickerYear = (NumberPicker) findViewById(R.id.picker_year);
        // Placeholder range; the constructor replaces it through updateYearRange before setting
        // the year.
        mPickerYear.setMinValue(2001);
        mPickerYear.setMaxValue(2005);

        displayMonth = mContext.getResources().getStringArray(R.array.array_month_simple);
        mPickerMonth = (NumberPicker) findViewById(R.id.picker_month);
        mPickerMonth.setMinValue(0);
        mPickerMonth.setMaxValue(11);
        // One label is shown for each value from 0 to 11, so the array supplies twelve labels.
        mPickerMonth.setDisplayedValues(displayMonth);

        mPickerDay = (NumberPicker) findViewById(R.id.picker_day);
        mPickerDay.setMinValue(1);
        mPickerDay.setMaxValue(30);

        mTitle = (TextView) findViewById(R.id.dialog_bltc_title);

        // Only the year and month wheels get change listeners, since only they affect the day
        // wheel's range.
        mPickerYear.setOnValueChangedListener(mValueChangeListener);
        mPickerMonth.setOnValueChangedListener(mValueChangeListener);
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
     * Reads the three wheels at press time, so the month passed on is zero-based, with 0 for the
     * first label.
     */
    private void clickPositive() {
        if (mDateSetListener != null) {
            mDateSetListener.onDateSet(this, mPickerYear.getValue(), mPickerMonth.getValue(), mPickerDay.getValue());
        }
        dismiss();
    }

    private void clickNegative() {
        dismiss();
    }

    public void setTitle(String title) {
        mTitle.setText(title);
    }

    private NumberPicker.OnValueChangeListener mValueChangeListener = new NumberPicker.OnValueChangeListener() {
        @Override
        public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
            switch (picker.getId()) {

                case R.id.picker_year:
                    int year = mPickerYear.getValue();
                    mCalendar.set(Calendar.YEAR, year);
                    // Keeps two years on either side of the choice: picking 2026 in a 2022 to 2026
                    // window moves it to 2024 to 2028, so the user can keep scrolling with
                    // wrapping turned off.
                    updateYearRange(year - 2, year + 2);
                    setPickerDayRange();
                    break;
                case R.id.picker_month:
                    mCalendar.set(Calendar.MONTH, mPickerMonth.getValue());
                    setPickerDayRange();
                    break;
            }
        }
    };

    private void updateYearRange(int min, int max) {
        mPickerYear.setMinValue(min);
        mPickerYear.setMaxValue(max);
    }

    /**
     * Takes a View visibility constant; a hidden year wheel still supplies its value to onDateSet.
     */
    public void setYearVisibilty(int visibility) {
        mPickerYear.setVisibility(visibility);
    }
}
