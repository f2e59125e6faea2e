/*
 * Draws a grey track arc and, over it, a filled arc whose sweep grows in proportion to duty, and
 * turns touches into duty values. onTouchEvent maps the touch's angle around the view centre to a
 * position along the arc and rounds it to a duty. It stores that duty through setDuty, which
 * clamps and redraws, and reports it to the listener only when the value changed. Touch down and
 * up are passed to the listener first, before any duty handling.
 */
package tw.com.alvovik.light.circleseekbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Brightness dial: a 270 degree arc, open at the bottom, whose filled part is the duty 0..93.
 * A drag reports onDutyChanged; touch down and up are reported as MotionEvent actions 0 and 1.
 */
public class DutyView extends View {

    /**
     * Upper bound of duty. setDuty clamps to 0..DUTY_MAX, and both the drawn sweep and the touch
     * mapping scale by it.
     */
    public static final int DUTY_MAX = 93;
    /**
     * Canvas angles run clockwise from 3 o'clock. Starting at 135 puts the arc's start at the
     * lower left, and 135 + 270 = 405, the same as 45, puts its end at the lower right.
     */
    private static final float START_ANGLE = 135f;
    private static final float SWEEP_ANGLE = 270f;

    private onDutyChangedListener mListener;
    private Paint mTrackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint mDutyPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private RectF mArcRect = new RectF();
    private int duty = 0;

    public interface onDutyChangedListener {
        void onDutyChanged(int duty);
        void onTouchEvent(int state);
    }

    public DutyView(Context context) {
        this(context, null);
    }

    public DutyView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTrackPaint.setStyle(Paint.Style.STROKE);
        mTrackPaint.setStrokeCap(Paint.Cap.ROUND);
        mTrackPaint.setColor(Color.LTGRAY);
        mDutyPaint.setStyle(Paint.Style.STROKE);
        mDutyPaint.setStrokeCap(Paint.Cap.ROUND);
        mDutyPaint.setColor(0xFFFF9800);
    }

    public void setOnDutyChangedListener(onDutyChangedListener listener) {
        mListener = listener;
    }

    public void setDuty(int duty) {
        this.duty = Math.max(0, Math.min(DUTY_MAX, duty));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The stroke is a tenth of the smaller side, and the arc rectangle is inset by a full
        // stroke, so the round caps stay inside the view. For example, a 200x200 view gives stroke
        // 20 and a square from 20 to 180 centred at (100,100).
        float stroke = Math.min(getWidth(), getHeight()) / 10f;
        float half = Math.min(getWidth(), getHeight()) / 2f - stroke;
        float cx = getWidth() / 2f, cy = getHeight() / 2f;
        mArcRect.set(cx - half, cy - half, cx + half, cy + half);
        mTrackPaint.setStrokeWidth(stroke);
        mDutyPaint.setStrokeWidth(stroke);
        canvas.drawArc(mArcRect, START_ANGLE, SWEEP_ANGLE, false, mTrackPaint);
        // SWEEP_ANGLE * duty is evaluated as a float, so the result is not truncated. Duty 31
        // gives 270 * 31 / 93 = 90 degrees.
        canvas.drawArc(mArcRect, START_ANGLE, SWEEP_ANGLE * duty / DUTY_MAX, false, mDutyPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        if (mListener != null && (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_UP)) {
            mListener.onTouchEvent(action);
        }
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
            float angle = (float) Math.toDegrees(Math.atan2(event.getY() - getHeight() / 2f, event.getX() - getWidth() / 2f));
            // Degrees along the arc from its start; the gap at the bottom snaps to the nearer end.
            float along = (angle - START_ANGLE + 720f) % 360f;
            if (along > SWEEP_ANGLE) {
                // Values above 270 fall in the 90 degree gap, whose midpoint is (270 + 360) / 2 =
                // 315. So along 300 snaps to the end (duty 93), and along 330 snaps to the start
                // (duty 0).
                along = along > (SWEEP_ANGLE + 360f) / 2f ? 0f : SWEEP_ANGLE;
            }
            // Example: along 135 gives round(135 * 93 / 270) = round(46.5) = 47.
            int newDuty = Math.round(along * DUTY_MAX / SWEEP_ANGLE);
            if (newDuty != duty) {
                setDuty(newDuty);
                if (mListener != null) {
                    mListener.onDutyChanged(duty);
                }
            }
        }
        // Always consumes the event, so the view keeps receiving the move and up events of the
        // same gesture.
        return true;
    }
}
