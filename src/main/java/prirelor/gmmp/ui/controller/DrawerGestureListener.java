/*
 * Turns raw touches on the mini controller into a switch to now playing or a track-skip event
 * posted through EventPoster.
 */
package prirelor.gmmp.ui.controller;

import android.view.GestureDetector;
import android.view.MotionEvent;

import prirelor.gmmp.events.EventPoster;

/**
 * Gestures on the mini controller: a tap opens now playing, a sideways fling skips to the next
 * (leftwards) or previous (rightwards) track.
 */
class DrawerGestureListener extends GestureDetector.SimpleOnGestureListener
{
    private final DrawerUIController controller;

    DrawerGestureListener(DrawerUIController controller)
    {
        this.controller = controller;
    }

    @Override
    public boolean onDown(MotionEvent e)
    {
        // Claims every down event. Without this the detector's caller would report the touch
        // unused, and the tap or fling that follows would not arrive.
        return true;
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e)
    {
        controller.showFragment(-1);
        return true;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
    {
        // Only flings faster sideways than vertically count. For example, vx -900 with vy 300
        // skips, while vx 200 with vy 600 is ignored. A null start event is ignored too.
        if (e1 == null || Math.abs(velocityX) <= Math.abs(velocityY)) {
            return false;
        }

        EventPoster.post(velocityX < 0 ? 4 : 5);
        return true;
    }
}
