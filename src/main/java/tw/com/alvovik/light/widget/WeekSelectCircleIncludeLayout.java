/*
 * Drives seven weekday buttons inside an already inflated view. Each button is a TextView on a
 * LinearLayout circle, and a seven-entry selection array is indexed Sunday 0 to Saturday 6.
 * initView must run first: it binds the views, labels them from a string array and registers this
 * object as their click handler. A tap flips one day, hands the listener a copy of the array, then
 * repaints that day's text color and circle background. The setters replace the colors, the whole
 * selection or the enabled look, and repaint all seven days.
 */
package tw.com.alvovik.light.widget;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import tw.com.alvovik.light.R;

public class WeekSelectCircleIncludeLayout implements View.OnClickListener {
    /**
     * These constants also serve as indexes into mSelected, tvWeekDays and layoutWeekDays, so
     * their order must match the view binding in initView.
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
    private LinearLayout[] layoutWeekDays = new LinearLayout[7];
    private int mColorSelected;
    private int mColorNoSelected;
    /**
     * Entry i says whether day i is chosen; setSelected can swap in a different array.
     */
    private boolean[] mSelected = {false, false, false, false, false, false, false};
    private String[] weekDayName;
    private View subLayout;
    /**
     * When false, onClick ignores taps while the views keep their current look.
     */
    private boolean mEnableTouch = true;
    /**
     * For selected days only, this picks between the selected and the disabled circle drawable; it
     * is set through setEnabled.
     */
    private boolean mEnable = true;

    private OnWeekSelectedChangedListener mListener;

    public void initView(View view) {
        subLayout = view;

        mContext = subLayout.getContext();
        // Both colors start from the same resource, so until setColor runs, selected and
        // unselected days differ only by their circle background.
        mColorSelected = ContextCompat.getColor(mContext, R.color.hep_text_normal);
        mColorNoSelected = ContextCompat.getColor(mContext, R.color.hep_text_normal);
        // The string array must hold at least seven names in Sunday-first order, because entry i
        // labels tvWeekDays[i].
        weekDayName = mContext.getResources().getStringArray(R.array.array_weekday);

        tvWeekDays[0] = (TextView) view.findViewById(R.id.tv_sun);
        tvWeekDays[1] = (TextView) view.findViewById(R.id.tv_mon);
        tvWeekDays[2] = (TextView) view.findViewById(R.id.tv_tue);
        tvWeekDays[3] = (TextView) view.findViewById(R.id.tv_wed);
        tvWeekDays[4] = (TextView) view.findViewById(R.id.tv_thu);
        tvWeekDays[5] = (TextView) view.findViewById(R.id.tv_fri);
        tvWeekDays[6] = (TextView) view.findViewById(R.id.tv_sat);

        layoutWeekDays[0] = (LinearLayout) view.findViewById(R.id.layout_sun);
        layoutWeekDays[1] = (LinearLayout) view.findViewById(R.id.layout_mon);
        layoutWeekDays[2] = (LinearLayout) view.findViewById(R.id.layout_tue);
        layoutWeekDays[3] = (LinearLayout) view.findViewById(R.id.layout_wed);
        layoutWeekDays[4] = (LinearLayout) view.findViewById(R.id.layout_thu);
        layoutWeekDays[5] = (LinearLayout) view.findViewById(R.id.layout_fri);
        layoutWeekDays[6] = (LinearLayout) view.findViewById(R.id.layout_sat);

        // Only the TextViews get the click listener, so taps on the circle layouts outside the
        // text are not handled here.
        for (int i = 0; i < tvWeekDays.length; i++) {
            tvWeekDays[i].setOnClickListener(this);
            tvWeekDays[i].setText(weekDayName[i]);
        }
    }

    public void setTouchEnable(boolean v) {
        mEnableTouch = v;
    }

    @Override
    public void onClick(View v) {

        if (!mEnableTouch) {
            return;
        }

        // toggle runs before updateColor so the repaint reads the new state, which means the
        // listener is told before the day is redrawn.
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
     * Flips one entry and reports the change; onClick passes only the day constants, so index is
     * in range.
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

        // Example: with mEnable false, a selected Wednesday gets oval_disable, while an unselected
        // day gets oval_no_selected whatever mEnable is.
        if (mSelected[index]) {
            tvWeekDays[index].setTextColor(mColorSelected);

            if (mEnable) {
                layoutWeekDays[index].setBackgroundResource(R.drawable.oval_selected);
            } else {
                layoutWeekDays[index].setBackgroundResource(R.drawable.oval_disable);
            }

        } else {
            tvWeekDays[index].setTextColor(mColorNoSelected);
            layoutWeekDays[index].setBackgroundResource(R.drawable.oval_no_selected);
        }
    }

    /**
     * Returns false for any index outside 0..6 instead of throwing.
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
     * Keeps the given array itself, so later taps write into the caller's array. It needs at least
     * seven entries, and this path does not notify the listener.
     */
    public void setSelected(boolean[] ary) {
        mSelected = ary;
        updateSelectedView();
    }

    /**
     * The first argument becomes the text color of unselected days and the second that of selected
     * days; all days are repainted at once.
     */
    public void setColor(int noSelectedBackground, int selectedTextColor) {
        mColorNoSelected = noSelectedBackground;
        mColorSelected = selectedTextColor;

        for (int i = SUN; i <= SAT; i++) {
            updateColor(i);
        }
    }

    /**
     * Sends a fresh seven-entry copy, so a listener that changes it leaves the widget's state
     * untouched.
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

    // selectMode picks the selected or the disabled background for selected days
    public void setEnabled(boolean v, boolean selectMode) {
        // Stored before the repaint loop so each updateColor call already sees the new mode; v
        // alone decides each TextView's enabled flag.
        mEnable = selectMode;
        for (int i = SUN; i <= SAT; i++) {
            updateColor(i);
            tvWeekDays[i].setEnabled(v);
        }
    }

    public void setVisibility(int v) {
        // Shows or hides the whole view passed to initView, so initView must have run.
        subLayout.setVisibility(v);
    }


    /**
     * Receives a copy of the seven selection flags after each tap-driven toggle.
     */
    public interface OnWeekSelectedChangedListener {
        void onWeekSelectedChanged(boolean[] ary);
    }
}
