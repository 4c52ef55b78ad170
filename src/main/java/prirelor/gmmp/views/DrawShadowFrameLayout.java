/*
 * A FrameLayout that paints a shadow drawable over its children, stretched from a settable top
 * offset down to its full size. The constructor reads the drawable and an on/off flag from styled
 * attributes. onSizeChanged and setShadowTopOffset keep the drawable's bounds current, and draw
 * paints it after the normal content. When the drawable is a nine-patch, its paint alpha follows
 * shadowAlpha.
 */
package prirelor.gmmp.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.util.Property;
import android.widget.FrameLayout;

import prirelor.gmmp.StyleableAttrs;

public class DrawShadowFrameLayout extends FrameLayout {
    private static Property SHADOW_ALPHA_PROPERTY = new ShadowAlphaProperty(Float.class, "shadowAlpha");
    float shadowAlpha = 1.0F;
    private boolean drawShadow;
    private Drawable shadowDrawable;
    private NinePatchDrawable shadowPatch;
    private int shadowTopOffset;
    private int viewHeight;
    private int viewWidth;

    public DrawShadowFrameLayout(final Context context) {
        this(context, null, 0);
    }

    public DrawShadowFrameLayout(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DrawShadowFrameLayout(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);

        // Index 0 holds the shadow drawable and index 1 the draw flag, which defaults to true.
        TypedArray a = context.obtainStyledAttributes(attrs, StyleableAttrs.DrawShadowFrameLayout, 0, 0);

        shadowDrawable = a.getDrawable(0);
        if (shadowDrawable != null) {
            // The callback lets the drawable ask this view to redraw.
            shadowDrawable.setCallback(this);
            if (shadowDrawable instanceof NinePatchDrawable) {
                shadowPatch = (NinePatchDrawable) shadowDrawable;
            }
        }

        drawShadow = a.getBoolean(1, true);

        // Own drawing is switched on only when a shadow will be painted; otherwise the frame skips
        // its draw pass.
        setWillNotDraw(!(drawShadow && shadowDrawable != null));

        a.recycle();
    }

    private void updateShadowBounds() {
        if (shadowDrawable != null) {
            shadowDrawable.setBounds(
                    0,
                    shadowTopOffset,
                    viewWidth,
                    viewHeight
            );
        }
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        if (shadowDrawable != null && drawShadow) {
            if (shadowPatch != null) {
                // Maps shadowAlpha from 0..1 onto 0..255: 1.0 gives 255 and 0.5 gives 127 after
                // truncation.
                shadowPatch.getPaint().setAlpha((int) (shadowAlpha * 0xFF));
            }
            shadowDrawable.draw(canvas);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        viewWidth = w;
        viewHeight = h;
        updateShadowBounds();
    }

    public void setShadowTopOffset(int shadowTopOffset) {
        this.shadowTopOffset = shadowTopOffset;
        updateShadowBounds();
        // Bounds change at once, but the repaint waits for the next animation frame.
        ViewCompat.postInvalidateOnAnimation(this);
    }
}
