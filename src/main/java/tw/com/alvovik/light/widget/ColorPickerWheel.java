/*
 * Renders a hue/saturation disc and keeps the current pick both as an HSV triple and as the
 * matching ARGB colour. onSizeChanged builds the disc shader for the view's size, and onDraw
 * paints the disc and places an indicator ring from hsv. onTouchEvent turns the touch position
 * into hue and saturation at full value, then redraws. setColor goes the other way: it derives hsv
 * from a given colour, so the indicator follows it.
 */
package tw.com.alvovik.light.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposeShader;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Hue / saturation wheel: the angle picks the hue (red at 3 o'clock, clockwise), the distance from
 * the centre the saturation (white in the middle).
 */
public class ColorPickerWheel extends View {

    /**
     * Seven evenly spread stops around the sweep. Red repeats at the end, so the colour at 360
     * degrees meets the colour at 0 without a seam.
     */
    private static final int[] HUES = {
            Color.RED, Color.YELLOW, Color.GREEN, Color.CYAN, Color.BLUE, Color.MAGENTA, Color.RED
    };

    private Paint mWheelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint mIndicatorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * hsv and color change together, in setColor and in onTouchEvent. onDraw reads only hue and
     * saturation from hsv.
     */
    private float[] hsv = {0f, 0f, 1f};
    private int color = Color.WHITE;

    public interface OnColorChangeListener {
        void onColorChanged(ColorPickerWheel picker, int color);
    }

    public ColorPickerWheel(Context context) {
        this(context, null);
    }

    public ColorPickerWheel(Context context, AttributeSet attrs) {
        super(context, attrs);
        mIndicatorPaint.setStyle(Paint.Style.STROKE);
        mIndicatorPaint.setStrokeWidth(4f);
        mIndicatorPaint.setColor(Color.DKGRAY);
    }

    public void setColor(int argb) {
        color = argb;
        Color.colorToHSV(argb, hsv);
        invalidate();
    }

    public int getColor() {
        return color;
    }

    private float getRadius() {
        return Math.min(getWidth(), getHeight()) / 2f;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        float cx = w / 2f, cy = h / 2f, radius = Math.min(w, h) / 2f;
        // A zero-sized view gets no shader, since a RadialGradient needs a positive radius.
        if (radius <= 0) {
            return;
        }
        Shader hue = new SweepGradient(cx, cy, HUES, null);
        Shader saturation = new RadialGradient(cx, cy, radius, Color.WHITE, 0x00FFFFFF, Shader.TileMode.CLAMP);
        // SRC_OVER lays the white-to-transparent radial layer over the hue sweep. The centre
        // therefore comes out white, and the rim shows pure hue.
        mWheelPaint.setShader(new ComposeShader(hue, saturation, PorterDuff.Mode.SRC_OVER));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f, cy = getHeight() / 2f, radius = getRadius();
        canvas.drawCircle(cx, cy, radius, mWheelPaint);
        double angle = Math.toRadians(hsv[0]);
        // Saturation maps linearly to distance from the centre. Saturation 0.5 on a wheel of
        // radius 100 puts the ring 50 out along the hue angle.
        float distance = hsv[1] * radius;
        canvas.drawCircle(cx + (float) (distance * Math.cos(angle)), cy + (float) (distance * Math.sin(angle)),
                radius / 12f, mIndicatorPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float radius = getRadius();
        if (radius <= 0) {
            return false;
        }
        float dx = event.getX() - getWidth() / 2f, dy = event.getY() - getHeight() / 2f;
        float hue = (float) Math.toDegrees(Math.atan2(dy, dx));
        // atan2 gives -180..180 degrees with y pointing down. Adding 360 to negative values yields
        // the 0..360 hue that HSV expects; a touch straight above the centre gives -90 and so hue
        // 270.
        hsv[0] = hue < 0 ? hue + 360f : hue;
        // A touch outside the disc is clamped to full saturation rather than ignored.
        hsv[1] = Math.min((float) Math.hypot(dx, dy) / radius, 1f);
        hsv[2] = 1f;
        color = Color.HSVToColor(hsv);
        invalidate();
        return true;
    }
}
