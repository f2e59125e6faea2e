/*
 * Turns a touch sequence into left or right swipe callbacks: a down event records position and
 * time, and the matching up event fires toRight or toLeft on every registered listener when the
 * horizontal travel exceeds 200 px within 500 ms.
 */
package tw.com.alvovik.light.activity;

import android.view.MotionEvent;

import java.util.ArrayList;

public class LiteSwipeDetector {
    public interface LiteSwipeListener {
        void toRight();
        void toLeft();
    }

    private float x1, y1, x2, y2;
    private long actionDownMs;
    private final float SWIPE_DISTANCE_THRESHOLD = 200;
    private final long SWIPE_DURATION_THRESHOLD = 500;

    private ArrayList<LiteSwipeListener> listeners = new ArrayList<>();

    /**
     * Adds rather than replaces, so every listener stays registered and each is called in order.
     */
    public void setLiteSwipeListener(LiteSwipeListener listener) {
        listeners.add(listener);
    }

    public boolean detectSwipe(MotionEvent event) {
        switch ( event.getAction() ) {
            case MotionEvent.ACTION_DOWN:
                x1 = event.getX();
                y1 = event.getY();
                actionDownMs = System.currentTimeMillis();
                return true;

            case MotionEvent.ACTION_UP:
                x2 = event.getX();
                y2 = event.getY();
                long actionUpMs = System.currentTimeMillis();

                // A down point at exactly x or y zero, or a press of 500 ms or more, never counts.
                // Example: x1=100 and x2=350 within 300 ms give 250 > 200, a right swipe.
                if ( (actionUpMs -actionDownMs) < SWIPE_DURATION_THRESHOLD
                        && x1 != 0
                        && y1 != 0 ) {
                    if ( x2 - x1 > SWIPE_DISTANCE_THRESHOLD ) {
                        if (listeners.size() > 0) {
                            for ( LiteSwipeListener listener : listeners ) {
                                listener.toRight();
                            }
                        }

                        return true;
                    }
                    else if ( x1 - x2 > SWIPE_DISTANCE_THRESHOLD ) {
                        if (listeners.size() > 0) {
                            for ( LiteSwipeListener listener : listeners ) {
                                listener.toLeft();
                            }
                        }

                        return true;
                    }
                }
                break;
        }

        return false;
    }
}
