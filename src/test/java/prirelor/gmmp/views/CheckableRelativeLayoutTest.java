/*
 * Draws the checkable row into a bitmap with native graphics. It shows that a checked row fills
 * with a translucent accent color and that an unchecked row draws nothing.
 */
package prirelor.gmmp.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CheckableRelativeLayoutTest {

    /**
     * Measures and lays out the view at exactly 20 by 20, draws it into a fresh bitmap and returns
     * the center pixel at (10, 10).
     */
    private static int pixelOf(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(20, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 20, 20);
        Bitmap bitmap = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap.getPixel(10, 10);
    }

    @Test
    public void checkedRowFillsWithTheAccent() {
        Context context = RuntimeEnvironment.getApplication();
        CheckableRelativeLayout row = new CheckableRelativeLayout(context);
        // An unchecked row has no background, so the pixel stays fully transparent, which is 0.
        assertEquals(0, pixelOf(row));

        row.toggle();
        assertTrue(row.isChecked());
        int accent = context.getResources().getColor(android.R.color.holo_blue_light);
        int pixel = pixelOf(row);
        // The fill is partly transparent, with alpha 136 out of 255. Its blue channel must be
        // within 2 of the accent color's blue.
        assertEquals(136, Color.alpha(pixel));
        assertEquals(Color.blue(accent), Color.blue(pixel), 2);

        row.setChecked(false);
        assertFalse(row.isChecked());
        // Unchecking removes the fill again.
        assertEquals(0, pixelOf(row));
    }
}
