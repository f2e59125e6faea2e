/*
 * Turns seven TextViews in an inflated view into a weekday toggle row with a seven-entry selection
 * array indexed Sunday 0 to Saturday 6. Selection is shown only by text color, with no background
 * drawables. initView must run first to bind the views, label them and register this object as
 * their click handler. Each tap flips one day, hands the listener a copy of the flags, then
 * recolors that day. setSelected and setColor repaint from the stored state, while setEnabled
 * paints fixed resource colors of its own.
 */
package tw.com.alvovik.light.widget;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.TextView;

import tw.com.alvovik.light.R;

public class WeekSelectIncludeLayout implements View.OnClickListener {
    /**
     * These constants also serve as indexes into mSelected and tvWeekDays, so their order must
     * match the binding in initView.
     */
    public static final int SUN = 0;
    public static final int MON = 1;
    public static final int TUE = 2;
    public static final int WED = 3;
    public static final int THU = 4;
    public static final int FRI = 5;
    public static final int SAT = 6;

    private Context mContext;
    private TextView[] tvWeekDays = new TextView[7];
    private int mColorSelected;
    private int mColorNoSelected;
    private boolean[] mSelected = {false, false, false, false, false, false, false};
    private String[] weekDayName;
    private View subLayout;

    private OnWeekSelectedChangedListener mListener;

    public void initView(View view) {
        subLayout = view;

        mContext = subLayout.getContext();
        // Selected days start in the bright color and unselected ones in the item color.
        mColorSelected = ContextCompat.getColor(mContext, R.color.bltc_text_bright);
        mColorNoSelected = ContextCompat.getColor(mContext, R.color.bltc_text_item);
        // The array must hold at least seven names, Sunday first, since entry i labels
        // tvWeekDays[i].
        weekDayName = mContext.getResources().getStringArray(R.array.array_weekday);

        tvWeekDays[0] = (TextView) view.findViewById(R.id.tv_sun);
        tvWeekDays[1] = (TextView) view.findViewById(R.id.tv_mon);
        tvWeekDays[2] = (TextView) view.findViewById(R.id.tv_tue);
        tvWeekDays[3] = (TextView) view.findViewById(R.id.tv_wed);
        tvWeekDays[4] = (TextView) view.findViewById(R.id.tv_thu);
        tvWeekDays[5] = (TextView) view.findViewById(R.id.tv_fri);
        tvWeekDays[6] = (TextView) view.findViewById(R.id.tv_sat);

        for (int i = 0; i < tvWeekDays.length; i++) {
            tvWeekDays[i].setOnClickListener(this);
            tvWeekDays[i].setText(weekDayName[i]);
        }
    }

    @Override
    public void onClick(View v) {
        // No touch gate exists here, so every tap on a bound day toggles it; toggle precedes
        // updateColor so the repaint sees the new state.
        switch (v.getId()) {
            case R.id.tv_mon:
                toggle(MON);
                updateColor(MON);
                break;
            case R.id.tv_tue:
                toggle(TUE);
                updateColor(TUE);
                break;
            case R.id.tv_wed:
                toggle(WED);
                updateColor(WED);
                break;
            case R.id.tv_thu:
                toggle(THU);
                updateColor(THU);
                break;
            case R.id.tv_fri:
                toggle(FRI);
                updateColor(FRI);
                break;
            case R.id.tv_sat:
                toggle(SAT);
                updateColor(SAT);
                break;
            case R.id.tv_sun:
                toggle(SUN);
                updateColor(SUN);
                break;
            default:
                break;
        }
    }

    /**
     * Flips one entry and notifies the listener before the caller recolors the day.
     */
    private void toggle(int index) {
        if (mSelected[index]) {
            mSelected[index] = false;
        } else {
            mSelected[index] = true;
        }

        selectedChanged();
    }

    private void updateColor(int index) {
        // Indexes outside 0..6 are ignored rather than throwing.
        if (index < SUN) {
            return;
        }

        if (index > SAT) {
            return;
        }

        if (mSelected[index]) {
            tvWeekDays[index].setTextColor(mColorSelected);
        } else {
            tvWeekDays[index].setTextColor(mColorNoSelected);
        }
    }

    /**
     * Returns false for any index outside 0..6.
     */
    public boolean isSelected(int index) {
        if (index >= SUN && index <= SAT) {
            return mSelected[index];
        } else {
            return false;
        }
    }

    public void updateSelectedView() {
        for (int i = SUN; i <= SAT; i++) {
            updateColor(i);
        }
    }

    /**
     * Keeps the caller's array itself, so later taps write into it. It needs at least seven
     * entries, and the listener is not told.
     */
    public void setSelected(boolean[] ary) {
        mSelected = ary;
        updateSelectedView();
    }

    /**
     * The first argument becomes the text color of unselected days and the second that of selected
     * days; every day is recolored at once.
     */
    public void setColor(int noSelectedBackground, int selectedTextColor) {
        mColorNoSelected = noSelectedBackground;
        mColorSelected = selectedTextColor;

        for (int i = SUN; i <= SAT; i++) {
            updateColor(i);
        }
    }

    /**
     * Sends a fresh copy so the listener cannot alter the stored flags.
     */
    private void selectedChanged() {
        if (mListener == null) {
            return;
        }

        boolean[] week = new boolean[7];
        for (int i = SUN; i <= SAT; i++) {
            week[i] = isSelected(i);
        }

        mListener.onWeekSelectedChanged(week);
    }

    public void setOnSelectedChangedListener(OnWeekSelectedChangedListener listener) {
        mListener = listener;
    }

    /**
     * Uses fixed resource colors instead of mColorSelected and mColorNoSelected, so colors from
     * setColor stay replaced until updateSelectedView, setColor or a tap repaints a day. Example:
     * enabled with only Monday selected gives a bright Monday and six black days, while disabled
     * makes all seven black.
     */
    public void setEnabled(boolean v) {
        for (int i = 0; i < tvWeekDays.length; i++) {
            TextView tv = tvWeekDays[i];

            if (v) {
                if (isSelected(i)) {
                    tv.setTextColor(ContextCompat.getColor(mContext, R.color.bltc_text_bright));
                } else {
                    tv.setTextColor(ContextCompat.getColor(mContext, R.color.black));
                }
            } else {
                tv.setTextColor(ContextCompat.getColor(mContext, R.color.black));
            }

            tv.setEnabled(v);
        }
    }

    public void setVisibility(int v) {
        // Shows or hides the whole view given to initView, so initView must run first.
        subLayout.setVisibility(v);
    }


    /**
     * Receives a copy of the seven selection flags after each tap-driven toggle.
     */
    public interface OnWeekSelectedChangedListener {
        void onWeekSelectedChanged(boolean[] ary);
    }
}
