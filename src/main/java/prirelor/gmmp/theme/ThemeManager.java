/*
 * Lazily builds a ThemeSettings from the stored template name the first time getTheme runs, then
 * caches it. getThemeColors returns colours set through setThemeColors ahead of that template.
 * initialize must run before any template read or themed context, since those use the stored
 * application context. Window theming, themed contexts and the dark check all go through
 * getThemeColors, so an override changes them too, and reset drops both cached values.
 */
package prirelor.gmmp.theme;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import prirelor.gmmp.R;
import prirelor.gmmp.util.Preferences;

/**
 * Holds the theme template chosen in the settings (key "ui_theme_template") and the colours the
 * screens draw with. The template is read once and kept until reset().
 */
public class ThemeManager
{
    public static final String DEFAULT_TEMPLATE = "Dark";

    /**
     * The process-wide instance is created on the first getInstance call; synchronization keeps
     * two threads from each creating one.
     */
    private static ThemeManager instance;

    private Context context;
    private ThemeSettings theme;
    private ThemeColors themeColors;

    public static synchronized ThemeManager getInstance()
    {
        if (instance == null) {
            instance = new ThemeManager();
        }
        return instance;
    }

    public void initialize(Context context)
    {
        // Keeps the application context rather than the caller's, so the singleton does not hold
        // an activity alive.
        this.context = context.getApplicationContext();
    }

    /** The template is read again on the next call, e.g. after the setting changed. */
    public void reset()
    {
        theme = null;
        themeColors = null;
    }

    public ThemeSettings getTheme()
    {
        // Built on first use and then reused. An unknown stored name still yields a template, the
        // default one, through createTemplate.
        if (theme == null) {
            theme = createTemplate(context.getResources(),
                    Preferences.getString(context, "ui_theme_template", DEFAULT_TEMPLATE));
        }
        return theme;
    }

    /** The colours set by setThemeColors, else the template's. */
    public ThemeColors getThemeColors()
    {
        if (themeColors != null) {
            return themeColors;
        }
        return getTheme();
    }

    /** The colours set by setThemeColors, or null while the template's are used. */
    public ThemeColors getCustomColors()
    {
        return themeColors;
    }

    /** Colours that override the template's until reset, or until set to null. */
    public void setThemeColors(ThemeColors colors)
    {
        themeColors = colors;
    }

    /**
     * Whether the chosen template fixes the background and navigation settings itself. None of the
     * templates here does.
     */
    public boolean isTemplateLocked()
    {
        return false;
    }

    public boolean isDarkTheme()
    {
        // Follows the custom colours when they are set, so an override with a different dark flag
        // also switches the themed context.
        return getThemeColors().isDark();
    }

    /** The application context in the dark or light theme. */
    public Context getThemedContext()
    {
        return new ContextThemeWrapper(context, isDarkTheme() ? R.style.Theme_GMMP : R.style.Theme_GMMP_Light);
    }

    public View inflate(Context context, int layout, ViewGroup root, boolean attach)
    {
        return ViewInflater.inflate(context, layout, root, attach);
    }

    /**
     * The window takes the theme's background, and the status bar its colour while it shows.
     */
    public void applyWindowTheme(Activity activity, boolean showStatusBar)
    {
        Window window = activity.getWindow();
        ThemeColors colors = getThemeColors();

        window.getDecorView().setBackgroundColor(colors.getBackgroundColor());
        // setStatusBarColor exists only from Lollipop (API 21), so older devices keep the system
        // colour. The background is set on every version.
        if (showStatusBar && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.setStatusBarColor(colors.getStatusBarColor());
        }
    }

    /** The templates the settings offer; an unknown name gives the default one. */
    public static ThemeSettings createTemplate(Resources res, String name)
    {
        boolean dark;
        String layoutStyle;

        switch (name) {
            case "Light":
                dark = false;
                layoutStyle = ThemeSettings.LAYOUT_DRAWER;
                break;
            case "Dark View Pager":
                dark = true;
                layoutStyle = ThemeSettings.LAYOUT_VIEW_PAGER;
                break;
            case "Light View Pager":
                dark = false;
                layoutStyle = ThemeSettings.LAYOUT_VIEW_PAGER;
                break;
            default:
                // Renames the unknown input so the result reports "Dark". For example, the name
                // "Foo" yields a ThemeSettings named Dark with the drawer layout.
                name = DEFAULT_TEMPLATE;
                dark = true;
                layoutStyle = ThemeSettings.LAYOUT_DRAWER;
                break;
        }

        // Only the background and text colours differ between dark and light; the primary, status
        // bar and accent colours are shared by all templates.
        int background = res.getColor(dark ? R.color.theme_dark_background : R.color.theme_light_background);
        int text = res.getColor(dark ? R.color.theme_dark_text : R.color.theme_light_text);

        // The primary-dark colour is passed as the status bar colour.
        return new ThemeSettings(name, layoutStyle, dark, background, text,
                res.getColor(R.color.theme_primary), res.getColor(R.color.theme_primary_dark),
                res.getColor(R.color.theme_accent));
    }
}
