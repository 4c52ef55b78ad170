/*
 * Picks one of the app's two activity styles once, at construction, either from the template's
 * dark flag or from the caller. apply then sets that style on the activity.
 */
package prirelor.gmmp.ui;

import android.app.Activity;
import android.content.res.Resources;

import prirelor.gmmp.R;
import prirelor.gmmp.theme.ThemeManager;

/**
 * Puts an activity in the app's dark or light theme.
 */
public class ThemeHelper
{
    private final boolean dark;

    /** The dark or light theme of the chosen template. */
    public ThemeHelper(Activity activity)
    {
        this(activity, ThemeManager.getInstance().isDarkTheme());
    }

    public ThemeHelper(Activity activity, boolean dark)
    {
        this.dark = dark;
    }

    /** Sets the theme on the activity; the resources are returned as they are. */
    public Resources apply(Activity activity, Resources resources)
    {
        // Dark picks Theme_GMMP and light picks Theme_GMMP_Light, the same pair
        // ThemeManager.getThemedContext uses.
        activity.setTheme(dark ? R.style.Theme_GMMP : R.style.Theme_GMMP_Light);
        return resources;
    }
}
