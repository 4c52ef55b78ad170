/*
 * Static helpers for the theme package: layout inflation, reading a drawable from a theme
 * attribute, tinting with a SRC_ATOP colour filter, and dimming disabled buttons.
 * applySeekBarStyle reads the accent from ThemeManager, so it follows custom colours. The create
 * methods build a ThemeHelper fixed to dark or light, whatever the template.
 */
package prirelor.gmmp.theme;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import prirelor.gmmp.ui.ThemeHelper;

/**
 * Inflates layouts and resolves and tints drawables in the theme of the given context.
 */
public class ViewInflater
{
    public static View inflate(Context context, int layout, ViewGroup parent, boolean attach)
    {
        return LayoutInflater.from(context).inflate(layout, parent, attach);
    }

    /** A tinted copy; the drawable's other users keep their colour. */
    public static Drawable tint(Drawable drawable, int color)
    {
        if (drawable == null) {
            return null;
        }

        // mutate gives this drawable its own state, so the filter set next does not reach other
        // drawables loaded from the same resource.
        Drawable tinted = drawable.mutate();
        // SRC_ATOP keeps the drawable's alpha and paints the colour over its opaque pixels, so the
        // shape stays and only the colour changes.
        tinted.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        return tinted;
    }

    /** The drawable a theme attribute points at, or null. */
    public static Drawable resolveDrawable(Context context, int attr)
    {
        TypedArray a = context.obtainStyledAttributes(new int[] { attr });
        // The drawable is read before the array is recycled, and the array is recycled even if
        // reading throws.
        try {
            return a.getDrawable(0);
        } finally {
            a.recycle();
        }
    }

    /** Enables or disables an image button, dimming it while it is off. */
    public static void setButtonEnabled(View button, boolean enabled)
    {
        button.setEnabled(enabled);
        button.setAlpha(enabled ? 1f : 0.4f);
    }

    public static void inflateMenu(Menu menu, MenuInflater inflater, int menuRes)
    {
        inflater.inflate(menuRes, menu);
    }

    /** The bar's progress and thumb take the theme's accent colour. */
    public static void applySeekBarStyle(SeekBar seekBar)
    {
        int accent = ThemeManager.getInstance().getThemeColors().getAccentColor();
        tint(seekBar.getProgressDrawable(), accent);
        tint(seekBar.getThumb(), accent);
    }

    public static ThemeHelper createDarkTheme(Activity activity)
    {
        return new ThemeHelper(activity, true);
    }

    public static ThemeHelper createLightTheme(Activity activity)
    {
        return new ThemeHelper(activity, false);
    }
}
