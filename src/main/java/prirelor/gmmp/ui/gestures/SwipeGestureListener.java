/*
 * Fed by a GestureDetector, it reports a fling as a swipe up or down once it passes three tests.
 * The thresholds come from the device's touch slop and minimum fling velocity, both already scaled
 * to the screen. onDown has to return true for the detector to go on to onFling, and it does so
 * only when a control view was given.
 */
package prirelor.gmmp.ui.gestures;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Turns mostly vertical flings into swipe up and swipe down calls. The view is the one the swipes
 * show or hide.
 */
public class SwipeGestureListener extends GestureDetector.SimpleOnGestureListener
{
    private final View controlView;
    private final int minDistance;
    private final int minVelocity;
    private SwipeListener swipeListener;

    public SwipeGestureListener(Context context, View controlView) {
        this.controlView = controlView;
        ViewConfiguration configuration = ViewConfiguration.get(context);
        // Touch slop is the least travel, in pixels, that counts as a move; here it is the minimum
        // vertical distance of a swipe.
        minDistance = configuration.getScaledTouchSlop();
        minVelocity = configuration.getScaledMinimumFlingVelocity();
    }

    public void setSwipeListener(SwipeListener swipeListener) {
        this.swipeListener = swipeListener;
    }

    /** A gesture starts with a down event; returning true lets the fling follow. */
    @Override
    public boolean onDown(MotionEvent e) {
        return controlView != null;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // e1 can be null in a fling, and with no listener set there is nobody to tell.
        if (e1 == null || swipeListener == null) {
            return false;
        }

        float dy = e2.getY() - e1.getY();
        float dx = e2.getX() - e1.getX();
        // A fling is rejected if its vertical travel is under the slop, smaller than its
        // horizontal travel, or too slow. With dy -40, dx 10 and slop 16 the first two tests pass.
        if (Math.abs(dy) < minDistance || Math.abs(dy) < Math.abs(dx) || Math.abs(velocityY) < minVelocity) {
            return false;
        }

        // Screen y grows downward, so a negative dy is an upward finger move.
        if (dy < 0) {
            swipeListener.onSwipeUp();
        } else {
            swipeListener.onSwipeDown();
        }
        return true;
    }
}
