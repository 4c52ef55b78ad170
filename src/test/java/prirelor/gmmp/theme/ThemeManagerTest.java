/*
 * Checks that the theme manager takes its template from preferences, but reads it only when it is
 * created or reset. It also checks that colors set directly override the template until cleared,
 * and that default initialization writes the template only when none is stored.
 */
package prirelor.gmmp.theme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.util.TypedValue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import prirelor.gmmp.activities.HelpActivity;
import prirelor.gmmp.util.Preferences;

@RunWith(RobolectricTestRunner.class)
public class ThemeManagerTest {

    private Context context;
    private ThemeManager manager;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // The manager is a singleton, so each test initializes it and resets it to drop whatever
        // an earlier test left behind.
        manager = ThemeManager.getInstance();
        manager.initialize(context);
        manager.reset();
    }

    @Test
    public void theChosenTemplateAppliesToTheNextScreen() {
        // Stored before the activity is built, so the new screen picks up the template when it
        // applies its theme.
        Preferences.putString(context, "ui_theme_template", "Light View Pager");

        HelpActivity activity = Robolectric.buildActivity(HelpActivity.class,
                new Intent(context, HelpActivity.class)).setup().get();

        TypedValue text = new TypedValue();
        activity.getTheme().resolveAttribute(android.R.attr.textColorPrimary, text, true);
        assertEquals(0xff202020, activity.getResources().getColor(text.resourceId));
        assertFalse(manager.isDarkTheme());
        assertEquals("View Pager", manager.getTheme().getLayoutStyle());
        assertEquals(0xfff4f4f4, manager.getThemeColors().getBackgroundColor());
    }

    @Test
    public void templateIsKeptUntilResetAndAnUnknownOneGivesTheDefault() {
        assertEquals("Dark", manager.getTheme().getName());

        Preferences.putString(context, "ui_theme_template", "Light");
        // Changing the preference alone does nothing yet. The cached Dark template is still in use
        // until reset reads the preference again.
        assertTrue(manager.isDarkTheme());
        manager.reset();
        assertEquals("Light", manager.getTheme().getName());

        Preferences.putString(context, "ui_theme_template", "no such template");
        manager.reset();
        // An unknown template name falls back to the Dark default, including its Navigation Drawer
        // layout.
        assertEquals("Dark", manager.getTheme().getName());
        assertEquals("Navigation Drawer", manager.getTheme().getLayoutStyle());
    }

    @Test
    public void setColorsOverrideTheTemplateUntilCleared() {
        ThemeColors preview = new ThemeColors(false, 1, 2, 3, 4, 5);
        manager.setThemeColors(preview);
        assertSame(preview, manager.getThemeColors());
        // Dark-or-light follows the overriding colors, which are built here as not dark.
        assertFalse(manager.isDarkTheme());

        // The cast picks the overload that takes the colors type. Null removes the override, and
        // the theme itself then serves as the colors.
        manager.setThemeColors((ThemeColors) null);
        assertSame(manager.getTheme(), manager.getThemeColors());
    }

    @Test
    public void initializeDefaultsStoresTheTemplateOnlyWhenUnset() {
        // Nothing is stored yet, so the default Dark is written. The second call leaves the stored
        // Light value alone.
        Preferences.initializeDefaults(context);
        assertEquals("Dark", Preferences.getString(context, "ui_theme_template", null));

        Preferences.putString(context, "ui_theme_template", "Light");
        Preferences.initializeDefaults(context);
        assertEquals("Light", Preferences.getString(context, "ui_theme_template", null));
    }
}
