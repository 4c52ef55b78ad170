/*
 * Extends ThemeColors with the template's name and layout style. ThemeManager can then hand one
 * object out both as a template and as its colours.
 */
package prirelor.gmmp.theme;

/**
 * A theme template: its colours, and the layout style of the main screen ("View Pager" for tabs,
 * "Navigation Drawer" for the drawer).
 */
public class ThemeSettings extends ThemeColors
{
    public static final String LAYOUT_VIEW_PAGER = "View Pager";
    public static final String LAYOUT_DRAWER = "Navigation Drawer";

    /**
     * The name that ThemeManager.createTemplate resolved, which is the default name when the
     * stored one was unknown.
     */
    private final String name;
    private final String layoutStyle;

    public ThemeSettings(String name, String layoutStyle, boolean dark, int backgroundColor, int textColor,
                         int primaryColor, int statusBarColor, int accentColor)
    {
        super(dark, backgroundColor, textColor, primaryColor, statusBarColor, accentColor);
        this.name = name;
        this.layoutStyle = layoutStyle;
    }

    public String getName()
    {
        return name;
    }

    public String getLayoutStyle()
    {
        return layoutStyle;
    }
}
