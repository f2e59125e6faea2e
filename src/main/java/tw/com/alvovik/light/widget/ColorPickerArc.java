/*
 * Draws a color wheel as a partial ring and turns touches on that ring into a color. The
 * constructor builds a sweep gradient over the hues. onMeasure fixes the center, ring width and
 * center-dot size. onDraw paints the ring in a canvas frame rotated so that the unswept gap sits
 * at the bottom. Each touch goes through fillPaint, which maps the touch angle into that same
 * rotated frame, interpolates a color between gradient stops and flags the indicator for the next
 * draw; onTouchEvent then invalidates and tells the listener.
 */
package tw.com.alvovik.light.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import tw.com.alvovik.light.R;

public class ColorPickerArc extends View {

    private static final String TAG = ColorPickerArc.class.getSimpleName();
    private static final float PI = (float) Math.PI;

    /**
     * Optional; every callback in onTouchEvent is skipped while this is null.
     */
    private OnColorChangeListener mListener;

    private Paint mPaint;
    private Paint mCenterPaint;

    private Context mContext;

    private int[] mColors;
    /**
     * Gradient stop positions as fractions of a full turn, one per entry of mColors; interpColor
     * searches them to turn a touch position into a color.
     */
    private float[] mPoints;
    /**
     * Placeholder center; onMeasure replaces both coordinates with half the measured side.
     */
    private int centerX = 200;
    private int centerY = 200;
    private int radius = 200;
    private int centerRadius = 16;
    /**
     * Last color picked by touch, returned by getColor; it only changes when fillPaint accepts a
     * touch inside the sweep.
     */
    private int color = 0xffffff;
    private int touchedX;
    private int touchedY;
    /**
     * Degrees of the ring that are drawn; the remaining degrees form the gap where touches are
     * ignored.
     */
    private int sweepAngle = 270;
    /**
     * Extra space around the ring, used by onMeasure when capping the view size.
     */
    private int margin = 20;
    /**
     * Touch direction in radians, measured in the unrotated screen frame around the center.
     */
    private float touchedAngle = 0f;
    /**
     * Set by an accepted touch and cleared by the next onDraw, so the indicator is drawn only once
     * per touch.
     */
    private boolean isTouched = false;
    private boolean isDrawIndicator = false;
    private boolean isDrawIndicatorLine = false;
    private boolean isShowSelectColor = false;

    public interface OnColorChangeListener {
        /**
         * Notification that the color changed
         */
        void onColorChanged(ColorPickerArc arc, int color);

        /**
         * Notification that the user started a touch gesture.
         */
        void onStartTrackingTouch(ColorPickerArc arc);

        /**
         * Notification that the user stopped a touch gesture.
         */
        void onStopTrackingTouch(ColorPickerArc arc);
    }

    public ColorPickerArc(final Context context) {
        this(context, null);
    }

    public ColorPickerArc(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        mColors = new int[]{
                Color.RED, Color.MAGENTA, Color.BLUE, Color.CYAN, Color.GREEN, Color.YELLOW,
                Color.RED
        };
        // gradient stops spread evenly over the swept part of the circle
        float step = (float) sweepAngle / 360f / (mColors.length - 1);
        // With 270 degrees and seven colors each step is 270 / 360 / 6 = 0.125, so the stops run
        // 0, 0.125, ... 0.75; the literal array assumes exactly seven colors.
        mPoints = new float[]{0.0f, (step) * 1, (step) * 2, (step) * 3, (step) * 4, (step) * 5, (step) * 6};

        // Centered at the origin because onDraw translates the canvas to the view center before
        // drawing with this paint.
        SweepGradient sweepGradient = new SweepGradient(0, 0, mColors, mPoints);

        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setShader(sweepGradient);
        mPaint.setStyle(Paint.Style.STROKE);

        mCenterPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mCenterPaint.setColor(0xffffff);
    }

    public void setOnColorChangeListener(ColorPickerArc.OnColorChangeListener listener) {
        mListener = listener;
    }

    /**
     * Non-positive values are ignored; onMeasure derives the stroke width, center-dot size and
     * size cap from this radius.
     */
    public void setRadius(int wheel_radius) {
        if (wheel_radius > 0) {
            radius = wheel_radius;
        }
    }

    /**
     * onMeasure overwrites centerRadius with radius / 4 (or 16), so a value set here only lasts
     * until the next measure.
     */
    public void setCenterRadius(int center_radius) {
        if (center_radius > 0) {
            centerRadius = center_radius;
        }
    }

    public void setDefaultColor(int new_color) {
        // Changes only the center-dot paint; getColor still returns the last touched color.
        mCenterPaint.setColor(new_color);
    }

    public int getColor() {
        return color;
    }

    /*
     * Draw Indicator in ColorPickerArc
     * @pos angle of the Indicator (relative to x-axis)
     * @radius revolve radius of the Indicator
     * @canvas
     */
    private void DrawIndicator(float pos, float radius, Canvas canvas) {
        Bitmap bitmap;
        if (Build.VERSION.SDK_INT < 21) {
            //noinspection deprecation
            bitmap = ((BitmapDrawable) getResources()
                    .getDrawable(R.drawable.icon_arrow))
                    .getBitmap();
        }
        else {
            bitmap = ((BitmapDrawable) ContextCompat.getDrawable(mContext, R.drawable.icon_arrow))
                    .getBitmap();
        }
        Matrix matrix = new Matrix();
        // A quarter turn is applied first, then a second rotation by the touch angle converted
        // from radians to degrees, so the icon's orientation follows the touch direction.
        matrix.setRotate(90);
        bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        // The position uses the touchedAngle field rather than pos; onDraw passes the same value
        // for both.
        int x = (int) (radius * Math.cos(touchedAngle)), y = (int) (radius * Math.sin(touchedAngle));
        matrix = new Matrix();
        matrix.setRotate(pos * 180.0f / PI);
        bitmap = Bitmap.createBitmap(bitmap, 0, 0, w, h, matrix, true);
        w = bitmap.getWidth();
        h = bitmap.getHeight();
        // Offsets by half the rotated bitmap's size so the icon is centered on the point at the
        // given radius.
        canvas.drawBitmap(bitmap, x - (w / 2), y - (h / 2), null);
    }

    private void DbgDrawAngleLing(Canvas canvas, float radius) {
        Paint p = new Paint();
        p.setColor(Color.BLACK & 0x8000_0000);
        p.setStrokeWidth(8f);
        // x-axis
        canvas.drawLine(0, 0, radius, 0, p);
        // end of the sweep
        float tmp = (float) sweepAngle;
        if (tmp > 180f) {
            tmp -= 360f;
        }
        tmp /= 180f;
        tmp *= PI;
        canvas.drawLine(0, 0,
                (float) (radius * Math.cos(tmp)),
                (float) (radius * Math.sin(tmp)), p);

        // gradient stop positions
        p.setColor(Color.BLACK & 0x8000_0000);
        p.setStrokeWidth(2f);
        for (int i = 0; i < mPoints.length; i++) {
            tmp = mPoints[i] * 360f;
            if (tmp > 180f) {
                tmp -= 360f;
            }
            tmp /= 180f;
            tmp *= PI;
            canvas.drawLine(0, 0,
                    (float) (radius * Math.cos(tmp) * 2),
                    (float) (radius * Math.sin(tmp) * 2), p);

        }
    }

    private void drawCross(int x, int y, Canvas canvas) {
        Paint p = new Paint();
        p.setColor(0x80800000);
        p.setStrokeWidth(4.0f);
        int w = 50;
        canvas.drawLine(x - w, y, x + w, y, p);
        canvas.drawLine(x, y - w, x, y + w, p);
    }

    private int getRotateDegree() {
        // For a 270 degree sweep this gives 45 + 90 = 135, turning the arc start so the 90 degree
        // gap is centered at the bottom.
        return ((360 - sweepAngle) / 2) + 90;
    }

    public void setShowSelectedColor(boolean isShowSelectedColor) {
        isShowSelectColor = isShowSelectedColor;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        synchronized (this) {
            float strokeWidth = mPaint.getStrokeWidth();
            // Moves the origin to the view center, where the sweep gradient is centered.
            canvas.translate(centerX, centerY);
            canvas.rotate(getRotateDegree());

            // Pulling the path in by half the stroke puts the ring's outer edge at radius; with
            // radius 200 and stroke 100 the path runs at 150 and the ring covers 100 to 200.
            float wheel_radius = radius - (strokeWidth / 2);
            Path path = new Path();
            path.arcTo(new RectF(-wheel_radius, -wheel_radius, wheel_radius, wheel_radius), 0, sweepAngle);
            canvas.drawPath(path, mPaint);

            if (isShowSelectColor) {
                canvas.drawCircle(0, 0, centerRadius, mCenterPaint);
            }
            float indicator_radius = radius;
            // The rotation is undone because touchedAngle is measured in the unrotated screen
            // frame.
            canvas.rotate(-getRotateDegree());
            if (isTouched) {
                // Cleared before drawing, so any redraw not caused by a touch leaves the indicator
                // out.
                isTouched = false;
                DrawIndicator(touchedAngle, indicator_radius, canvas);
                if (isDrawIndicatorLine) {
                    Paint paint = new Paint();
                    paint.setColor(Color.BLACK & 0x8000_0000);
                    paint.setStrokeWidth(2f);
                    canvas.drawLine(0, 0,
                            (int) (Math.cos(touchedAngle) * indicator_radius),
                            (int) (Math.sin(touchedAngle) * indicator_radius), paint);
                }
            }
        }
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Uses the smaller offered size, capped at (200 + 20) * 2 = 440 with the defaults, so the
        // view is always square.
        int side = Math.min(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
        if (side > (radius + margin) * 2) {
            side = (radius + margin) * 2;
        }
        centerX = side / 2;
        centerY = side / 2;
        mPaint.setStrokeWidth(radius / 2);
        centerRadius = radius / 4;
        // With radius 200 the stroke is 100 and the dot 50, which fits inside the 100 pixel hole;
        // a dot reaching the ring falls back to 16.
        if (centerRadius >= radius - mPaint.getStrokeWidth()) {
            centerRadius = 16;
        }
        setMeasuredDimension(side, side);
    }

    private int ave(int s, int d, float p) {
        // Linear interpolation rounded to the nearest int; s = 0, d = 255, p = 0.5 gives 0 +
        // round(127.5) = 128.
        return s + Math.round(p * (d - s));
    }

    private int interpColor(int colors[], float unit) {
        int i = 0;
        // Finds the half-open interval [stop i, stop i+1) that contains unit.
        for (; i < mPoints.length - 1; i++) {
            if ((unit >= mPoints[i]) && (unit < mPoints[i + 1])) {
                break;
            }
        }
        // A unit equal to the last stop (0.75) matches no interval, so the last segment is used
        // with p = 1, giving the final color.
        if (i >= mPoints.length - 1) {
            i -= 1;
        }
        // Fraction of the way through the segment; unit 0.6875 lies in [0.625, 0.75) and gives p =
        // 0.5.
        float p = (unit - mPoints[i]) / (mPoints[i + 1] - mPoints[i]);

        int c0 = colors[i];
        int c1 = colors[i + 1];
        int a = ave(Color.alpha(c0), Color.alpha(c1), p);
        int r = ave(Color.red(c0), Color.red(c1), p);
        int g = ave(Color.green(c0), Color.green(c1), p);
        int b = ave(Color.blue(c0), Color.blue(c1), p);
        return Color.argb(a, r, g, b);
    }

    private void fillPaint(MotionEvent event) {
        float x = event.getX() - centerX;
        float y = event.getY() - centerY;
        // Screen y grows downward, so the angle runs clockwise from the positive x axis, in the
        // range -PI to PI.
        touchedAngle = (float) Math.atan2(y, x);
        float pos = touchedAngle / PI;
        pos *= 180.f;
        pos = pos < 0 ? pos + 360f : pos;
        // Shifts into the rotated drawing frame; a touch to the right of the center gives 0 - 135
        // = -45, wrapped to 225 degrees, which becomes 0.625 and selects yellow.
        pos -= getRotateDegree();
        pos = pos < 0 ? pos + 360f : pos;
        // Touches in the gap return early, leaving color, touchedAngle's indicator flag and the
        // center dot unchanged, although touchedAngle itself was already updated.
        if (pos > sweepAngle) {
            return;
        }
        pos = (pos) / 360.0f;
        pos = pos < 0 ? pos + 1 : pos;
        pos = pos > 1 ? pos - 1 : pos;
        touchedX = (int) (event.getX());
        touchedY = (int) (event.getY());
        isTouched = true;
        color = interpColor(mColors, pos);
        mCenterPaint.setColor(color);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false lets a disabled view pass the gesture on to others.
        if (!isEnabled()) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                fillPaint(event);
                invalidate();
                // Keeps parents such as scroll containers from taking over the drag while a color
                // is being picked.
                getParent().requestDisallowInterceptTouchEvent(true);
                if (mListener != null) {
                    mListener.onStartTrackingTouch(this);
                    // Reported even for a touch in the gap, in which case the previous color is
                    // sent again.
                    mListener.onColorChanged(this, color);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                fillPaint(event);
                invalidate();
                getParent().requestDisallowInterceptTouchEvent(true);
                if (mListener != null) {
                    mListener.onColorChanged(this, color);
                }
                break;
            case MotionEvent.ACTION_UP:
                fillPaint(event);
                invalidate();
                if (mListener != null) {
                    // The stop notice comes before the final color report.
                    mListener.onStopTrackingTouch(this);
                    mListener.onColorChanged(this, color);
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                // Only a cancel hands interception back to the parent here.
                getParent().requestDisallowInterceptTouchEvent(false);
                break;
        }
        // Claims every action so the view keeps receiving the rest of the gesture.
        return true;
    }

}
