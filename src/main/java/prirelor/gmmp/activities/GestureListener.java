/*
 * A GestureDetector on the preview screen feeds this listener, and every single tap asks the
 * activity to refresh its controller.
 */
package prirelor.gmmp.activities;

import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * The only touch handling of the theme preview: a tap redraws the previewed screen in the
 * preview's colours.
 */
class GestureListener extends GestureDetector.SimpleOnGestureListener {

    private final ThemePreviewActivity activity;

    GestureListener(ThemePreviewActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        // Claiming the down event lets the detector go on to report the tap; returning false would
        // drop the rest of the gesture.
        return true;
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        activity.refreshController();
        return true;
    }
}
