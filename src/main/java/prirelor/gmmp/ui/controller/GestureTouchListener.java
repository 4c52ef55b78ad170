/*
 * Forwards every touch on the bound view to onGestureAreaTouch and returns its result. That result
 * tells the framework whether the touch was consumed, and so whether later events of the gesture
 * arrive.
 */
package prirelor.gmmp.ui.controller;

import android.view.MotionEvent;
import android.view.View;

/** Hands the mini controller's touches to the controller's gesture detector. */
class GestureTouchListener implements View.OnTouchListener
{
    private final DrawerUIController target;

    GestureTouchListener(DrawerUIController$$ViewInjector injector, DrawerUIController target)
    {
        this.target = target;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event)
    {
        return target.onGestureAreaTouch(v, event);
    }
}
