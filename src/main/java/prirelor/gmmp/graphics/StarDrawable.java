/*
 * Draws a five-pointed rating star with a default size of 24dp. The star path is rebuilt whenever
 * the bounds change. draw fills the path from the left edge up to the fill level by clipping, then
 * strokes the outline over it. setFillLevel only stores the level and asks for a redraw.
 */
package prirelor.gmmp.graphics;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * A five-pointed star, filled from the left up to its fill level (0 empty, 0.5 half, 1 full) and
 * outlined.
 */
public class StarDrawable extends Drawable {

    private static final int SIZE_DP = 24;

    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint outlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path star = new Path();
    private final int size;
    private float fillLevel;

    public StarDrawable(Context context) {
        // At density 2 the star is 48 px.
        size = Math.round(SIZE_DP * context.getResources().getDisplayMetrics().density);
        fillPaint.setColor(context.getResources().getColor(android.R.color.holo_blue_light));
        fillPaint.setStyle(Paint.Style.FILL);
        outlinePaint.setColor(Color.GRAY);
        outlinePaint.setStyle(Paint.Style.STROKE);
        // The stroke is a sixteenth of the size but at least 1 px: 48 px gives 3.
        outlinePaint.setStrokeWidth(Math.max(1, size / 16f));
    }

    public void setFillLevel(float fillLevel) {
        this.fillLevel = fillLevel;
        invalidateSelf();
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        star.reset();
        float cx = bounds.exactCenterX();
        float cy = bounds.exactCenterY();
        // Fits the star inside the shorter side, centred in the bounds.
        float outer = Math.min(bounds.width(), bounds.height()) / 2f;
        // Placing the inner points at 0.4 of the outer radius sets how deep the notches go.
        float inner = outer * 0.4f;
        for (int i = 0; i < 10; i++) {
            // Ten vertices 36 degrees apart, starting straight up at -90 degrees. Even ones are
            // outer points, odd ones inner.
            double angle = Math.PI * i / 5 - Math.PI / 2;
            float r = (i % 2 == 0) ? outer : inner;
            float x = cx + (float) (r * Math.cos(angle));
            float y = cy + (float) (r * Math.sin(angle));
            if (i == 0) {
                star.moveTo(x, y);
            } else {
                star.lineTo(x, y);
            }
        }
        star.close();
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        // A level of zero or below draws only the outline.
        if (fillLevel > 0) {
            canvas.save();
            canvas.clipRect(bounds.left, bounds.top,
                    bounds.left + bounds.width() * Math.min(fillLevel, 1f), bounds.bottom);
            canvas.drawPath(star, fillPaint);
            // Restoring removes the clip, so the outline is drawn whole.
            canvas.restore();
        }
        canvas.drawPath(star, outlinePaint);
    }

    @Override
    public int getIntrinsicWidth() {
        return size;
    }

    @Override
    public int getIntrinsicHeight() {
        return size;
    }

    @Override
    public void setAlpha(int alpha) {
        fillPaint.setAlpha(alpha);
        outlinePaint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        fillPaint.setColorFilter(colorFilter);
        outlinePaint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // Translucent because the area around the star is left unpainted.
        return PixelFormat.TRANSLUCENT;
    }
}
