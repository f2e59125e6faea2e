/*
 * Shows a title-less dialog whose seek bar picks one of four RGB cycle speeds and reports the
 * choice to a single listener. Dragging the bar sends each progress value through
 * progressToCycleSpeed. setSpeed then snaps the bar to that speed's fixed progress and shows its
 * duration in seconds, which comes from integer resources. The listener hears only when the user
 * lifts the finger, so setSpeed calls made in code never notify it. timeToSpeed maps a duration in
 * seconds back to one of the speeds.
 */
package tw.com.alvovik.light.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.SeekBar;
import android.widget.TextView;

import tw.com.alvovik.light.R;
import tw.com.alvovik.light.util.BltcUtil;

public class BltcRgbCycleSpeedSelectDialog
        extends     Dialog
        implements  SeekBar.OnSeekBarChangeListener{

    /**
     * Durations in seconds for each speed, read once when the class is initialized; getSecond and
     * timeToSpeed both depend on them.
     */
    private final static int     RGB_CYCLE_DEFAULT_SECOND = BltcUtil.getIntegerResource(R.integer.RGB_CYCLE_DEFAULT_SECOND);
    private final static int     RGB_CYCLE_FAST_SECOND    = BltcUtil.getIntegerResource(R.integer.RGB_CYCLE_FAST_SECOND);
    private final static int     RGB_CYCLE_MIDDLE_SECOND  = BltcUtil.getIntegerResource(R.integer.RGB_CYCLE_MIDDLE_SECOND);
    private final static int     RGB_CYCLE_SLOW_SECOND    = BltcUtil.getIntegerResource(R.integer.RGB_CYCLE_SLOW_SECOND);

    /**
     * default speed of RGB cycling
     */

    private final static int     DEFAULT_SPEED_PROGRESS  = 35;
    /**
     * Speed values of RGB cycle
     */
    private final static int     FAST_SPEED_PROGRESS     = 4 ;
    /**
     * Each fixed progress lies inside the band that progressToCycleSpeed gives its own speed (4 ≤
     * 19, 35 < 50, 65 < 80, 96 ≥ 80). Snapping the bar therefore maps back to the same speed, and
     * the nested progress callback settles.
     */
    private final static int     MIDDLE_SPEED_PROGRESS   = 65;
    private final static int     SLOW_SPEED_PROGRESS     = 96;


    private Context              mContext               ;
    /**
     * Starts at the default so init can draw the bar before any caller picks a speed.
     */
    private RgbCycleSpeed        currentRgbCycleSpeed   = RgbCycleSpeed.DEFAULT_SPEED;
    private TextView             textSpeedInfo          ;
    private SeekBar              speedBar               ;

    /**
     * Only one listener is held; setting another replaces it, and null turns notification off.
     */
    private OnCycleSpeedChangedListener mListener = null;

    public BltcRgbCycleSpeedSelectDialog(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context){

        mContext = context;

        // Must run before setContentView, because the platform rejects window feature requests
        // once content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_bltc_rgb_cycle_speed_select);

        // background
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        // reference of objects
        this.textSpeedInfo  = (TextView     )this.findViewById(R.id.text_speed_info );
        this.speedBar       = (SeekBar      )this.findViewById(R.id.seekBarSpeed    );

        // set up listener
        speedBar.setOnSeekBarChangeListener(this);

        // set up UI status
        setSpeed(currentRgbCycleSpeed);

    }

    /**
     * Get the duration time by RgbCycleSpeed enum
     *
     * @param speed RgbCycleSpeed enum
     * @return  int value of duration in second
     */
    public int getSecond(RgbCycleSpeed speed){
        // DEFAULT_SPEED shares the default branch, so any speed not listed also gets the default
        // duration.
        int second;
        switch (speed){
            case FAST_SPEED:
                second = RGB_CYCLE_FAST_SECOND;
                break;
            case MIDDLE_SPEED:
                second = RGB_CYCLE_MIDDLE_SECOND;
                break;
            case SLOW_SPEED:
                second = RGB_CYCLE_SLOW_SECOND;
                break;
            case DEFAULT_SPEED:
            default:
                second = RGB_CYCLE_DEFAULT_SECOND;
                break;
        }
        return second;
    }

    private void updateSpeedInfo(int second){
        String text = mContext
                .getResources()
                .getString(R.string.label_rgb_cycle_duration, second);
        this.textSpeedInfo.setText(text);
    }

    public void setSpeed(RgbCycleSpeed speed){
        this.currentRgbCycleSpeed = speed;
        // setProgress fires onProgressChanged when the value differs, which calls back here with
        // the snapped speed; that nested setProgress finds the value unchanged and stops.
        int progress = getProgressByCycleSpeed(this.currentRgbCycleSpeed);

        this.speedBar.setProgress(progress);

        int second = getSecond(this.currentRgbCycleSpeed);
        updateSpeedInfo(second);
    }

    public RgbCycleSpeed timeToSpeed(int seconds){
        // Thresholds are checked in the order fast, default, middle, so the bands only follow the
        // resources if those durations rise in that order. Zero or negative seconds give the
        // default, and anything above the middle duration gives slow.
        if(seconds <= 0){
            return RgbCycleSpeed.DEFAULT_SPEED;

        }else if(seconds <= RGB_CYCLE_FAST_SECOND){
            return RgbCycleSpeed.FAST_SPEED;

        }else if(seconds <= RGB_CYCLE_DEFAULT_SECOND){
            return RgbCycleSpeed.DEFAULT_SPEED;

        }else if(seconds <= RGB_CYCLE_MIDDLE_SECOND){
            return RgbCycleSpeed.MIDDLE_SPEED;

        }else{
            return RgbCycleSpeed.SLOW_SPEED;

        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Example: dragging to 30 yields DEFAULT_SPEED, and setSpeed moves the thumb to 35 and
        // shows the default duration, so the bar only rests on four positions.
        currentRgbCycleSpeed = this.progressToCycleSpeed(progress);
        this.setSpeed(currentRgbCycleSpeed);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    /**
     * Speeds passed through during a drag are never reported; only the one in place when the
     * finger lifts is.
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if(mListener!= null){
            mListener.onSpeedChanged(currentRgbCycleSpeed);
        }
    }

    /**
     * Enumeration of degrees of RGB cycling speed
     */
    public enum RgbCycleSpeed{
        DEFAULT_SPEED,
        SLOW_SPEED,
        MIDDLE_SPEED,
        FAST_SPEED
    }

    /**
     * Returns the seekBar progress value by enum speed
     * @param speed    a speed enum describes the level of cycling speed
     * @return int     the real value set to seekBar
     */
    public int getProgressByCycleSpeed(RgbCycleSpeed speed){
        int progress;
        switch (speed){
            case DEFAULT_SPEED:
                progress = DEFAULT_SPEED_PROGRESS;
                break;
            case FAST_SPEED:
                progress = FAST_SPEED_PROGRESS;
                break;
            case MIDDLE_SPEED:
                progress = MIDDLE_SPEED_PROGRESS;
                break;
            case SLOW_SPEED:
                progress = SLOW_SPEED_PROGRESS;
                break;
            default:
                progress = DEFAULT_SPEED_PROGRESS;
                break;
        }
        return progress;
    }

    /**
     * Returns the enum value represents different level of cycling speed
     * @param progress The real value of seekBar
     * @return RgbCycleSpeed an enum describes the level of cycling speed
     */
    private RgbCycleSpeed progressToCycleSpeed(int progress){
        // Bands are 0–19 fast, 20–49 default, 50–79 middle, and 80 and up slow, so a lower
        // progress means a faster cycle.
        if (progress <= 19){
            return RgbCycleSpeed.FAST_SPEED;
        }else if(progress < 50){
            return RgbCycleSpeed.DEFAULT_SPEED;
        }else if (progress < 80){
            return RgbCycleSpeed.MIDDLE_SPEED;
        }else{
            return RgbCycleSpeed.SLOW_SPEED;
        }
    }

    /**
     * A callback interface that user can implement to handle the speed change event
     */
    public interface OnCycleSpeedChangedListener{
        void onSpeedChanged(RgbCycleSpeed speed);
    }

    public void setOnCyccleSpeedChangedListener(OnCycleSpeedChangedListener listener){
        mListener = listener;
    }
}
