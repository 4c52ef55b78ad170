/*
 * Builds the shadow frame layout from an attribute set with a black shadow drawable and a flag
 * that turns drawing on or off. It renders the layout into 20 by 20 bitmaps to check where the
 * shadow lands.
 */
package prirelor.gmmp.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import prirelor.gmmp.R;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DrawShadowFrameLayoutTest {

    /**
     * Creates the layout from built attributes and lays it out at exactly 20 by 20, so that render
     * can draw it at once.
     */
    private static DrawShadowFrameLayout inflate(String drawShadow) {
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.shadowDrawable, "@android:color/black")
                .addAttribute(R.attr.drawShadow, drawShadow)
                .build();
        DrawShadowFrameLayout layout = new DrawShadowFrameLayout(RuntimeEnvironment.getApplication(), attrs);
        layout.measure(View.MeasureSpec.makeMeasureSpec(20, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20, View.MeasureSpec.EXACTLY));
        layout.layout(0, 0, 20, 20);
        return layout;
    }

    private static Bitmap render(View view) {
        Bitmap bitmap = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    @Test
    public void drawsTheShadowBelowItsTopOffset() {
        DrawShadowFrameLayout layout = inflate("true");
        // With the shadow turned on, the layout must draw; otherwise Android would skip its draw
        // pass.
        assertFalse(layout.willNotDraw());
        // With the default offset the shadow starts at the top, so row 2 is already black.
        assertEquals(Color.BLACK, render(layout).getPixel(10, 2));

        // With an offset of 10, rows above 10 stay transparent, as row 5 shows, and the shadow
        // fills from 10 down, as row 15 shows.
        layout.setShadowTopOffset(10);
        Bitmap bitmap = render(layout);
        assertEquals(0, bitmap.getPixel(10, 5));
        assertEquals(Color.BLACK, bitmap.getPixel(10, 15));
    }

    @Test
    public void drawsNoShadowWhenItsAttrSaysSo() {
        DrawShadowFrameLayout layout = inflate("false");
        // With the flag false, the layout marks itself as not drawing, and no shadow appears
        // anywhere.
        assertTrue(layout.willNotDraw());
        assertEquals(0, render(layout).getPixel(10, 15));
    }
}
