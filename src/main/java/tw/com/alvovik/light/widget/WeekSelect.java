/*
 * Shows seven tappable day labels, Sunday through Saturday, each toggled on or off. Construction
 * inflates a layout, finds one TextView per day and registers this view as their click handler. A
 * click flips that day's flag, passes a new seven-entry copy of all flags to any listener, then
 * recolors the label. The flag array and the two colors are shared state read by every recolor, so
 * setSelected and setColor repaint all seven labels after changing them.
 */
package tw.com.alvovik.light.widget;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import tw.com.alvovik.light.R;

public class WeekSelect extends RelativeLayout implements View.OnClickListener {

    public static final int SUN = 0;
    public static final int MON = 1;
    public static final int TUS = 2;
    public static final int WED = 3;
    public static final int THU = 4;
    public static final int FRI = 5;
    public static final int SAT = 6;

    /**
     * Filled by index in init; setEnabled and updateColor assume all seven entries are non-null.
     */
    private TextView[] tvWeekDays = new TextView[7];
    /**
     * Indexed by the SUN to SAT constants; setSelected replaces it with the caller's array, so
     * later toggles write into that array.
     */
    private boolean[] mSelected = {false, false, false, false, false, false, false};
    private String[] weekDayName = {"Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat"};

    private int mColorSelected, mColorNoSelected;
    private OnWeekSelectedChangedListener mListener;

    public WeekSelect(Context context) {
        super(context);
        init(context, null);
    }

    public WeekSelect(Context context, AttributeSet attrs){
        super(context, attrs);
        init(context, attrs);
    }

    public WeekSelect(Context context, AttributeSet attrs, int defStyle){
        super(context, attrs, defStyle);
        init(context, attrs);
    }



    private void init(Context context, AttributeSet attrs) {
        mColorSelected = ContextCompat.getColor(context, R.color.bltc_text_bright);
        mColorNoSelected = ContextCompat.getColor(context, R.color.bltc_text_item);
        View.inflate(context, R.layout.week_select_detail, this);
        // Keeps the day labels from taking focus; their clicks still arrive through the listeners
        // set below.
        setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        tvWeekDays[SUN] = (TextView) findViewById(R.id.tv_sun);
        tvWeekDays[MON] = (TextView) findViewById(R.id.tv_mon);
        tvWeekDays[TUS] = (TextView) findViewById(R.id.tv_tue);
        tvWeekDays[WED] = (TextView) findViewById(R.id.tv_wed);
        tvWeekDays[THU] = (TextView) findViewById(R.id.tv_thu);
        tvWeekDays[FRI] = (TextView) findViewById(R.id.tv_fri);
        tvWeekDays[SAT] = (TextView) findViewById(R.id.tv_sat);
        // Overrides any text from the layout with the English abbreviations in weekDayName.
        for (int days = 0; days < tvWeekDays.length; days++){
            tvWeekDays[days].setOnClickListener(this);
            tvWeekDays[days].setText(weekDayName[days]);
        }
    }

    @Override
    public void onClick(View view) {
        // Maps the clicked label's id back to its day index; an id not listed here is ignored.
        switch (view.getId()){
            case R.id.tv_sun:
                toggle(SUN);
                updateColor(SUN);
                break;
            case R.id.tv_mon:
                toggle(MON);
                updateColor(MON);
                break;
            case R.id.tv_tue:
                toggle(TUS);
                updateColor(TUS);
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
        }
    }

    /**
     * Flips one day and reports before the label is recolored; for example MON going from false to
     * true sends an array whose index 1 is true.
     */
    private void toggle(int day) {
        if (mSelected[day]) {
            mSelected[day] = false;
        } else {
            mSelected[day] = true;
        }
        selectedChanged();
    }

    private void updateColor(int day) {
        // Out-of-range indices return early instead of throwing; for example 7 touches neither
        // array.
        if (day < SUN) return;
        if (day > SAT) return;;
        if (mSelected[day]) {
            tvWeekDays[day].setTextColor(mColorSelected);
        } else {
            tvWeekDays[day].setTextColor(mColorNoSelected);
        }
    }
    
    public boolean isSelected(int day){
        if (day < SUN) return false;
        if (day > SAT) return false;;
        return mSelected[day];
    }
    
    public void updateSelectedView() {
        for (int i = SUN; i <= SAT; i++) {
            updateColor(i);
        }
    }

    /**
     * Does not notify the listener. The array must have at least seven entries, since each index
     * up to SAT is read when repainting.
     */
    public void setSelected(boolean[] days){
        mSelected = days;
        updateSelectedView();
    }

    /**
     * Takes the unselected color first, then the selected one, and repaints every label with the
     * new pair.
     */
    public void setColor(int mColorNoSelected, int mColorSelected){
        this.mColorNoSelected = mColorNoSelected;
        this.mColorSelected = mColorSelected;

        for (int i = SUN; i <= SAT; i++) {
            updateColor(i);
        }
    }

    private void selectedChanged() {
        if (mListener == null) return;
        // Built fresh on each change, so the listener can keep or alter it without affecting this
        // view's flags.
        boolean[] isSelected = new boolean[7];
        for (int i = SUN; i <= SAT; i++){
            isSelected[i] = isSelected(i);
        }
        mListener.onWeekSelectedChanged(isSelected);
    }

    public void setOnSelectedChangedListener(OnWeekSelectedChangedListener listener){
        mListener = listener;
    }

    public interface OnWeekSelectedChangedListener {
        void onWeekSelectedChanged(boolean[] selected);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Disables each label together with the group, so taps cannot toggle days while disabled.
        for (TextView textView: tvWeekDays){
            textView.setEnabled(enabled);
        }
    }
}
