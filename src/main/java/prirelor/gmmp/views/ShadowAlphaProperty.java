/*
 * Lets an animator read and write DrawShadowFrameLayout's shadowAlpha field, and asks for a redraw
 * after each write.
 */
package prirelor.gmmp.views;

import android.support.v4.view.ViewCompat;
import android.util.Property;

/**
 * The shadow's alpha (0..1) as an animatable property of DrawShadowFrameLayout.
 */
class ShadowAlphaProperty extends Property<DrawShadowFrameLayout, Float> {

    ShadowAlphaProperty(Class<Float> type, String name) {
        super(type, name);
    }

    @Override
    public Float get(DrawShadowFrameLayout view) {
        return view.shadowAlpha;
    }

    @Override
    public void set(DrawShadowFrameLayout view, Float value) {
        view.shadowAlpha = value;
        // The redraw is posted for the next animation frame, so each animated value reaches the
        // screen.
        ViewCompat.postInvalidateOnAnimation(view);
    }
}
