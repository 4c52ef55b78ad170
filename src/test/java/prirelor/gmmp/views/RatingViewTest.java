/*
 * Draws a RatingView into a 120×24 bitmap under Robolectric's native graphics and reads pixels
 * back. For several ratings, and before any rating is set, it checks which of the five stars are
 * full, half or empty.
 */
package prirelor.gmmp.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RatingViewTest {

    /**
     * Exact 120×24 measure specs split the row into five 24-pixel slots for the 24×24 stars.
     * Measure and layout must run before draw, or the stars have no bounds to paint in.
     */
    private static Bitmap render(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(120, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(24, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 120, 24);
        Bitmap bitmap = Bitmap.createBitmap(120, 24, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** Star i is filled left of its centre, right of it, or neither. */
    private static String fills(Bitmap bitmap) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 5; i++) {
            // Probes 2 pixels either side of each slot's centre on row 12, e.g. x = 58 and x = 62
            // for star 2. A new ARGB_8888 bitmap is all zero, so a non-zero pixel means something
            // was drawn there.
            boolean left = bitmap.getPixel(i * 24 + 10, 12) != 0;
            boolean right = bitmap.getPixel(i * 24 + 14, 12) != 0;
            sb.append(left && right ? 'F' : left ? 'H' : right ? '?' : 'E');
        }
        return sb.toString();
    }

    @Test
    public void showsFullHalfAndEmptyStarsForTheRating() {
        RatingView view = new RatingView(RuntimeEnvironment.getApplication(), null);
        view.setStarLayoutParams(new LinearLayout.LayoutParams(24, 24));
        assertEquals("Rating", view.getContentDescription());
        // Hidden until the first rating arrives.
        assertEquals("EEEEE", fills(render(view)));
        assertNotEquals(View.VISIBLE, view.getChildAt(0).getVisibility());

        view.setRating(3.5f);
        assertEquals(3.5f, view.getRating(), 0);
        assertEquals("FFFHE", fills(render(view)));

        // Any fraction gives a half star; five or more fill them all.
        view.setRating(1.2f);
        assertEquals("FHEEE", fills(render(view)));
        view.setRating(7f);
        assertEquals("FFFFF", fills(render(view)));
        view.setRating(0f);
        assertEquals("EEEEE", fills(render(view)));
        // A rating of zero still leaves the stars visible, unlike the unrated start.
        assertEquals(View.VISIBLE, view.getChildAt(4).getVisibility());
    }
}
