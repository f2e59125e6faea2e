/*
 * Specializes the bubble seek bar for brightness by mapping the bar's progress range linearly onto
 * a brightness range read from integer resources. The bubble is always shown and labeled as a
 * percentage. User drags are converted to brightness and passed to one
 * OnBrightnessChangedListener, while setBrightness moves the bar from code.
 */
package tw.com.alvovik.light.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;

import tw.com.alvovik.light.R;

public class BrightnessBar extends BubbleChatSeekBar {

    private int brightnessMini = getResources().getInteger(R.integer.brightness_mini_value);
    private int brightnessMax = getResources().getInteger(R.integer.brightness_max_value);

    private OnBrightnessChangedListener mOnBrightnessChangedListener;

    public BrightnessBar(Context context) {
        super(context);
        init(context);
    }

    public BrightnessBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public BrightnessBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public interface OnBrightnessChangedListener {
        public void onBrightnessChanged(int brightness);
    }

    public void setOnBrightnessChangedListener(OnBrightnessChangedListener listener) {
        mOnBrightnessChangedListener = listener;
    }

    private SeekBar.OnSeekBarChangeListener onSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener()
    {
        @Override
        public void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
        {
            if( fromUser ) {
                if(mOnBrightnessChangedListener != null) {
                    int brightness = progressToBrightness(progress);
                    mOnBrightnessChangedListener.onBrightnessChanged(brightness);
                    setBrightnessBubbleChatText(brightness);
                }
            }
        }
        @Override
        public void onStartTrackingTouch(SeekBar bar)
        {
        }
        @Override
        public void onStopTrackingTouch(SeekBar bar)
        {
        }
    };

    private void init(Context context) {
        setDisplayMode(BubbleChatSeekBar.BubbleChatDisplayMode.AlwaysOn);
        // BubbleChatSeekBar overrides setOnSeekBarChangeListener to store its single external
        // listener, so this call makes the parent forward its progress callbacks here; a later
        // setOnSeekBarChangeListener call on this bar would replace it.
        super.setOnSeekBarChangeListener(onSeekBarChangeListener);
    }

    private int brightnessToProgress(int brightness) {
        if(brightness < brightnessMini)brightness = brightnessMini;
        if(brightness > brightnessMax)brightness = brightnessMax;
        // Clamps, then scales linearly: with a range of 10..100 and a max of 100, brightness 55
        // gives 45 / 90 * 100 = 50.
        return (int) ((double) (brightness - brightnessMini) / (brightnessMax - brightnessMini) * getMax());
    }

    private int progressToBrightness(int progress) {
        int max = getMax();
        int brightnessMini = getResources().getInteger(R.integer.brightness_mini_value);
        int brightnessMax = getResources().getInteger(R.integer.brightness_max_value);
        if(progress < 0)progress = 0;
        if(progress > max)progress = max;

        // With a max of 100 and a range of 10..100, progress 50 gives 0.5 * 90 + 10.5 = 55.5,
        // which the cast turns into 55.
        double bright = (double) progress / max * (brightnessMax - brightnessMini) + (brightnessMini + 0.5);
        // the added 0.5 makes the cast below round to the nearest value
        return (int)bright;
    }

    /**
     * Does not notify the brightness listener, because setProgress from code reports fromUser as
     * false.
     */
    public void setBrightness(int brightness){
        setProgress(brightnessToProgress(brightness));
        setBubbleText(Integer.toString(brightness) + "%");
    }

    private void setBrightnessBubbleChatText(int brightness) {
        setBubbleText(Integer.toString(brightness) + "%");
    }
}
