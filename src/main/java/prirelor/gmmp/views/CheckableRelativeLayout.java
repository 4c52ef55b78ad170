/*
 * A RelativeLayout that implements Checkable and, while checked, fills its whole area with a
 * palette color before its children draw, so a checked row shows as tinted.
 */
package prirelor.gmmp.views;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.RelativeLayout;

import com.negusoft.holoaccent.AccentHelper;
import com.negusoft.holoaccent.AccentPalette;

public class CheckableRelativeLayout extends RelativeLayout implements Checkable {

    private final AccentPalette accentColor;
    private boolean checked = false;

    public CheckableRelativeLayout(Context context) {
        super(context);
        accentColor = loadAccentColor(context);
    }

    public CheckableRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        accentColor = loadAccentColor(context);
    }

    public CheckableRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        accentColor = loadAccentColor(context);
    }

    /**
     * Uses the palette from AccentHelper, or builds one from the platform holo blue light color
     * when none comes back, so dispatchDraw always has a palette to read.
     */
    private AccentPalette loadAccentColor(Context context) {
        AccentPalette result = AccentHelper.getPalette(context);
        if (result == null) {
            result = new AccentPalette(context.getResources().getColor(android.R.color.holo_blue_light));
        }

        return result;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Filling before super.dispatchDraw keeps the children painted on top of the color.
        if (checked) {
            canvas.drawColor(accentColor.getAccentColor(136));
        }

        super.dispatchDraw(canvas);
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    public void setChecked(boolean isChecked) {
        checked = isChecked;
        // Without invalidate the fill would not appear or vanish until some other redraw; toggle
        // does the same.
        invalidate();
    }

    @Override
    public void toggle() {
        checked = !checked;
        invalidate();
    }
}
