/*
 * Extends the seek bar with a floating bubble label that is inflated into the hosting activity's
 * content view and moved above the thumb on every progress change and every draw. The bar
 * registers itself as the framework's change listener and relays each callback to one external
 * listener stored by its own setOnSeekBarChangeListener. The display mode decides visibility:
 * AlwaysOn keeps the bubble shown, AutoHide shows it only between the start and stop of a drag,
 * and AlwaysOff never shows it during tracking.
 */
package tw.com.alvovik.light.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.AppCompatSeekBar;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import tw.com.alvovik.light.R;

public class BubbleChatSeekBar extends AppCompatSeekBar implements SeekBar.OnSeekBarChangeListener {

    private final String TAG = this.getClass().getSimpleName();
    private Context mContext;
    private float xInActivity;
    private float yInActivity;
    private ViewGroup mViewGroup;
    private TextView mBubbleText;
    private RelativeLayout mBubbleChat;
    private SeekBar.OnSeekBarChangeListener mListener = null;
    private BubbleChatDisplayMode mDisplayMode = BubbleChatDisplayMode.AutoHide;

    public enum BubbleChatDisplayMode {
        AlwaysOff,
        AutoHide,
        AlwaysOn,
    }

    public BubbleChatSeekBar(Context context) {
        super(context);
        init(context);
    }

    public BubbleChatSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public BubbleChatSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public void setDisplayMode(BubbleChatDisplayMode mode) {
        mDisplayMode = mode;
        if(mDisplayMode == BubbleChatDisplayMode.AlwaysOn) {
            setBubbleChatVisibility(View.VISIBLE);
        } else {
            setBubbleChatVisibility(View.INVISIBLE);
        }
    }

    /**
     * Runs from every constructor; the context must be an Activity, because addBubbleChat casts it
     * to reach the content view.
     */
    private void init(Context context) {
        mContext = context;
        addBubbleChat();
        // Calls the framework's setter directly, since the overridden one only stores the external
        // listener; this keeps the bar itself in the framework's listener slot.
        super.setOnSeekBarChangeListener(this);
    }

    private void addBubbleChat() {
        LayoutInflater inflater = LayoutInflater.from(mContext);
        mBubbleChat = (RelativeLayout) inflater.inflate(R.layout.layout_bubble_chat, null);
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
                dpToPx(mContext, 60),
                dpToPx(mContext, 40));
        mBubbleChat.setLayoutParams(layoutParams);
        mBubbleText = (TextView) mBubbleChat.findViewById(R.id.text_message);

        mViewGroup = ((ViewGroup) ((Activity) mContext).findViewById(android.R.id.content));
        mViewGroup.addView(mBubbleChat);
        ViewCompat.setTranslationZ(mBubbleChat, 99);

        // Field initializers have already run here, so a newly built bar is still in AutoHide and
        // the bubble starts invisible until setDisplayMode changes it.
        if(mDisplayMode == BubbleChatDisplayMode.AlwaysOn) {
            mBubbleChat.setVisibility(View.VISIBLE);
        } else {
            mBubbleChat.setVisibility(View.INVISIBLE);
        }
    }

    public void setBubbleText(String text) {
        mBubbleText.postInvalidate();
        mBubbleText.setText(text);
    }

    /**
     * Centers the bubble on the thumb and lifts it above the bar. With thumb bounds left 40,
     * padding 16, offset 0 and thumb width 32, the anchor is 72. At a bar left of 100 and a bubble
     * width of 60, X is 100 + 72 - 30 = 142. With a bar top of 500, bar height 48 and bubble
     * height 40, Y is 412.
     */
    private void updateBubbleChat(SeekBar seekBar) {
        Drawable thumbDrawable = getThumb();
        int left = thumbDrawable.copyBounds().left;
        int thumbWidth = thumbDrawable.getIntrinsicWidth();

        // The thumb is drawn shifted by the left padding minus the thumb offset; half the thumb
        // width then moves the anchor from the thumb's left edge to its center.
        left += getPaddingLeft() - getThumbOffset() + thumbWidth / 2;

        int seekBarLeft = getRelativeLeft(seekBar);
        int seekBarTop = getRelativeTop(seekBar);

        mBubbleChat.setX(seekBarLeft + left - mBubbleChat.getWidth() / 2);
        int seekBarHeight = seekBar.getHeight();
        int bubbleChatHeight = mBubbleChat.getHeight();
        mBubbleChat.setY(seekBarTop - seekBarHeight - bubbleChatHeight);
    }

    /**
     * Sums left offsets, less each parent's scroll, up the parent chain until the root's direct
     * child; it assumes every parent is a View.
     */
    private int getRelativeLeft(View myView) {
        if (myView.getParent() == myView.getRootView())
            return myView.getLeft();
        else
            return myView.getLeft() - ((View) myView.getParent()).getScrollX() + getRelativeLeft((View) myView.getParent());
    }

    /**
     * Same walk as getRelativeLeft, using top offsets and vertical scroll.
     */
    private int getRelativeTop(View myView) {
        if (myView.getParent() == myView.getRootView())
            return myView.getTop();
        else
            return myView.getTop() - ((View) myView.getParent()).getScrollY() + getRelativeTop((View) myView.getParent());
    }

    private void setBubbleChatVisibility(int visibility) {
        mBubbleChat.setVisibility(visibility);
    }

    private int dpToPx(Context context, float dp) {
        // Adding 0.5 rounds to the nearest pixel: 60 dp at density 2.0 gives 120.5, which the cast
        // turns into 120.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * Stores the listener instead of registering it, so callbacks pass through this class first;
     * only one external listener is kept.
     */
    @Override
    public void setOnSeekBarChangeListener(OnSeekBarChangeListener listener) {
        mListener = listener;
    }

    @Override
    public void onStopTrackingTouch (SeekBar seekBar) {
        // Hides the bubble after a drag in every mode except AlwaysOn.
        if(mDisplayMode != BubbleChatDisplayMode.AlwaysOn) {
            setBubbleChatVisibility(View.INVISIBLE);
        }

        if(mListener != null) {
            mListener.onStopTrackingTouch(seekBar);
        }
    }

    @Override
    public void onStartTrackingTouch (SeekBar seekBar) {
        // Shows the bubble at the start of a drag unless the mode is AlwaysOff.
        if(mDisplayMode != BubbleChatDisplayMode.AlwaysOff) {
            setBubbleChatVisibility(View.VISIBLE);
        }

        if(mListener != null) {
            mListener.onStartTrackingTouch(seekBar);
        }
    }

    @Override
    public void onProgressChanged (SeekBar seekBar, int progress, boolean fromUser) {
        updateBubbleChat(seekBar);
        if(mListener != null) {
            mListener.onProgressChanged(seekBar, progress, fromUser);
        }
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Repositioning on each draw keeps the bubble over the thumb after layout changes such as
        // moves or resizes.
        updateBubbleChat(this);
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        // Becoming visible shows the bubble only in AlwaysOn; any other visibility is copied to
        // the bubble so it hides along with the bar.
        if(visibility == View.VISIBLE) {
            if(mDisplayMode == BubbleChatDisplayMode.AlwaysOn) {
                mBubbleChat.setVisibility(View.VISIBLE);
            }
        } else {
            mBubbleChat.setVisibility(visibility);
        }
    }
}
