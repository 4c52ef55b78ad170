package prirelor.gmmp.theme;

/**
 * The colours of a theme, as ARGB ints.
 */
public class ThemeColors
{
    private final boolean dark;
    private final int backgroundColor;
    private final int textColor;
    private final int primaryColor;
    private final int statusBarColor;
    private final int accentColor;

    public ThemeColors(boolean dark, int backgroundColor, int textColor, int primaryColor,
                       int statusBarColor, int accentColor)
    {
        this.dark = dark;
        this.backgroundColor = backgroundColor;
        this.textColor = textColor;
        this.primaryColor = primaryColor;
        this.statusBarColor = statusBarColor;
        this.accentColor = accentColor;
    }

    public boolean isDark()
    {
        return dark;
    }

    public int getBackgroundColor()
    {
        return backgroundColor;
    }

    public int getTextColor()
    {
        return textColor;
    }

    public int getPrimaryColor()
    {
        return primaryColor;
    }

    public int getStatusBarColor()
    {
        return statusBarColor;
    }

    public int getAccentColor()
    {
        return accentColor;
    }

    /** Icons take the text colour. */
    public int getIconColor()
    {
        return textColor;
    }

    /** Divider lines: the text colour at a quarter opacity. */
    public int getLineColor()
    {
        return (textColor & 0x00FFFFFF) | 0x40000000;
    }

    /** Selected rows: the accent at a third opacity. */
    public int getSelectedColor()
    {
        return (accentColor & 0x00FFFFFF) | 0x55000000;
    }

    /** Whether the status bar takes the theme's colour: every theme here tints it. */
    public boolean isStatusBarTinted()
    {
        return true;
    }

    /** Whether the status bar is see-through, the content drawn under it: no theme here does. */
    public boolean usesTransparentStatusBar()
    {
        return false;
    }
}
