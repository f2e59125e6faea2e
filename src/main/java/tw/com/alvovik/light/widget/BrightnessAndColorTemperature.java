/*
 * Connects a duty dial and a color-temperature seek bar, both found in a supplied layout, to one
 * change listener and one touch-event listener. initView must run first. It looks up the views and
 * installs the internal listeners, which turn dial and bar changes into calls on OnChangedListener
 * and update the brightness and temperature fields on the way. setBrightness and setTemperature
 * push values the other way, into the dial and the bar. Touch down and up on the dial and the bar
 * are mapped to TouchEvent values for the touch listener.
 */
package tw.com.alvovik.light.widget;

import android.content.Context;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.SeekBar;

import java.util.Timer;

import tw.com.alvovik.light.R;
import tw.com.alvovik.light.circleseekbar.DutyView;

public class BrightnessAndColorTemperature implements View.OnTouchListener {

    private String TAG = BrightnessAndColorTemperature.class.getSimpleName();

    private OnChangedListener mListener;
    private OnTouchEventListener mOnTouchEventListener;

    private ImageView imageblue, imageyellow, imagetemperature;
    private BrightnessBar seekBarBrightness;
    private BubbleChatSeekBar seekBarTemperature;
    private DutyView dutyView;
    private Context context;
    private View subLayout;
    private Handler handler;
    private int brightness, temperature;
    private int brightnessProgress = 0;

    private Timer senderTimer = null;
    int brightnessMini;
    int brightnessMax;

    private int temperatureProgress = 0;
    private Timer brSenderTimer = null;

    /**
     * Must be called before the setters, since it creates the handler and finds the views they
     * use; the ids must exist in subview or the casts and listener calls fail.
     */
    public void initView(View subview) {
        this.subLayout = subview;
        this.context = subLayout.getContext();
        handler = new Handler();

        dutyView = (DutyView) subLayout.findViewById(R.id.dutyView);
        dutyView.setOnDutyChangedListener(onDutyChangedListener);
        // This layout listener removes itself on the first global layout pass, so it runs at most
        // once.
        dutyView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        dutyView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }
                }
        );

        seekBarTemperature = (BubbleChatSeekBar) subLayout.findViewById(R.id.seek_bar_color_temperature);
        // Registered through BubbleChatSeekBar, which keeps this as its single external listener.
        seekBarTemperature.setOnSeekBarChangeListener(barChangeListener);
        // AlwaysOff keeps the bubble label hidden even while the bar is dragged.
        seekBarTemperature.setDisplayMode(BubbleChatSeekBar.BubbleChatDisplayMode.AlwaysOff);
        seekBarTemperature.setThumbOffset(0);
        // Touches on the bar also reach onTouch, which reports them as BAR_CT_DOWN and BAR_CT_UP.
        seekBarTemperature.setOnTouchListener(this);

        imageblue = (ImageView) subLayout.findViewById(R.id.image_blue);
        imageyellow = (ImageView) subLayout.findViewById(R.id.image_yellow);
        imagetemperature = (ImageView) subLayout.findViewById(R.id.image_temperature);

    }

    public void setOnChangedListener(OnChangedListener listener) {
        mListener = listener;
    }

    public interface OnChangedListener {
        void DutyChanged(int progress);
        void brightnessChanged(int progress);
        void temperatureChanged(int progress);
    }

    public enum TouchEvent {
        DUTY_DOWN,
        DUTY_UP,
        BAR_CT_DOWN,
        BAR_CT_UP
    }

    public interface OnTouchEventListener {
        void touchEvent(TouchEvent event);
    }

    /**
     * Relays dial changes into DutyChanged and maps the dial's touch states: 0 becomes DUTY_DOWN,
     * 1 becomes DUTY_UP, and any other state is ignored.
     */
    private DutyView.onDutyChangedListener onDutyChangedListener = new DutyView.onDutyChangedListener() {
        @Override
        public void onDutyChanged(int duty) {
            DutyChanged(duty);
        }

        @Override
        public void onTouchEvent(int state) {
            switch (state) {
                case 0:
                    if (mOnTouchEventListener != null) {
                        mOnTouchEventListener.touchEvent(TouchEvent.DUTY_DOWN);
                    }
                    break;
                case 1:
                    if (mOnTouchEventListener != null) {
                        mOnTouchEventListener.touchEvent(TouchEvent.DUTY_UP);
                    }
                    break;
            }
        }
    };

    /**
     * Stores and reports the dial value plus 7, so a duty of 50 is passed on as 57; the listener
     * receives the shifted value, not the raw duty.
     */
    private void DutyChanged(int duty) {
        this.brightness = duty + 7;
        if (mListener != null) {
            mListener.DutyChanged(brightness);
        }
    }

    private void brightnessChanged(int brightness) {
        this.brightness = brightness;
        if (mListener != null) {
            mListener.brightnessChanged(brightness);
        }
    }

    private void temperatureChanged(int temperature) {
        this.temperature = temperature;
        if (mListener != null) {
            mListener.temperatureChanged(temperature);
        }
    }

    private SeekBar.OnSeekBarChangeListener barChangeListener = new SeekBar.OnSeekBarChangeListener()
    {
        @Override
        public void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
        {
            // Only user drags are forwarded; setProgress calls from setTemperature arrive with
            // fromUser false and are not echoed back to the listener.
            if( fromUser ) onValueChange(bar, bar.getProgress(), true);
        }
        @Override
        public void onStartTrackingTouch(SeekBar bar)
        {
        }
        @Override
        public void onStopTrackingTouch(SeekBar bar)
        {
        }
        // The view and tag arguments are not used; only the progress value reaches
        // temperatureChanged.
        private void onValueChange(View view, int int_value, boolean tag)
        {
            temperatureChanged(int_value);
        }
    };

    private BrightnessBar.OnBrightnessChangedListener onBrightnessChangedListener = new BrightnessBar.OnBrightnessChangedListener() {
        @Override
        public void onBrightnessChanged(int brightness) {
            brightnessChanged(brightness);
        }
    };

    /**
     * Shared flag that stays true until the first setBrightness runnable runs; it is public, so
     * callers can set it again to force another wait for layout.
     */
    public boolean start = true;
    /**
     * Records the value at once, then sets the dial from a runnable posted to the handler; the
     * first call waits for a layout pass before applying it, and later calls apply the passed
     * value directly.
     */
    public void setBrightness(final int brightness){
        this.brightness=brightness;

        handler.post(new Runnable() {
            @Override
            public void run() {
                if(start) {
                    start = false;
                    dutyView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            dutyView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                            // Applies the latest value held in the field, so later calls made
                            // before this layout pass are not overwritten.
                            dutyView.setDuty(BrightnessAndColorTemperature.this.brightness);
                        }
                    });
                } else{
                    // Uses the captured parameter, not the field, so each posted call applies its
                    // own value in posting order.
                    dutyView.setDuty(brightness);
                }
            }
        });
    }

    /**
     * Clamps to 0..100 before storing and moving the bar, so 130 becomes 100 and -5 becomes 0.
     */
    public void setTemperature(int temperature){
        if(temperature>100)temperature=100;
        if(temperature<0)temperature=0;
        this.temperature=temperature;
        seekBarTemperature.setProgress(temperature);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()){
            case MotionEvent.ACTION_UP:
                switch (v.getId()){
                    case R.id.dutyView:
                        if(mOnTouchEventListener != null){
                            mOnTouchEventListener.touchEvent(TouchEvent.DUTY_UP);
                        }
                        break;
                    case R.id.seek_bar_color_temperature:
                        if(mOnTouchEventListener != null){
                            mOnTouchEventListener.touchEvent(TouchEvent.BAR_CT_UP);
                        }
                        break;
                }
                break;
            case MotionEvent.ACTION_DOWN:
                switch (v.getId()){
                    case R.id.dutyView:
                        if(mOnTouchEventListener != null){
                            mOnTouchEventListener.touchEvent(TouchEvent.DUTY_DOWN);
                        }
                        break;
                    case R.id.seek_bar_color_temperature:
                        if(mOnTouchEventListener != null){
                            mOnTouchEventListener.touchEvent(TouchEvent.BAR_CT_DOWN);
                        }
                        break;
                }
                break;
        }
        // Returning false leaves the touch unconsumed, so the seek bar still handles the drag
        // itself.
        return false;
    }

    public void setOnTouchEventListener(OnTouchEventListener listener){
        mOnTouchEventListener = listener;
    }

    public void setEditable(boolean editable) {
        seekBarBrightness.setEnabled(editable);
        seekBarTemperature.setEnabled(editable);
    }

    public void setVisibility(int visibility) {
        subLayout.setVisibility(visibility);
        seekBarBrightness.setVisibility(visibility);
        seekBarTemperature.setVisibility(visibility);
    }

    /**
     * Shows or hides the temperature bar together with its three images, leaving the dial as it
     * is.
     */
    public void setCtVisibility(int visibility){
        seekBarTemperature.setVisibility(visibility);
        imagetemperature.setVisibility(visibility);
        imageyellow.setVisibility(visibility);
        imageblue.setVisibility(visibility);
    }
}
