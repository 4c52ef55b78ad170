/*
 * Subclasses steer the toolbar by overriding showsToolbar, showsNavigation, usesNavigationDrawer
 * and isHomeAsUpEnabled, and installToolbar reads these each time content is set. The theme helper
 * is made on the first applyTheme call and then kept. darkTheme records which theme that was, and
 * the up-icon tint reads it later. onCreate initialises the theme manager, so content must be set
 * only after super.onCreate.
 */
package prirelor.gmmp.activities;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import prirelor.gmmp.R;
import prirelor.gmmp.theme.ThemeManager;
import prirelor.gmmp.theme.ViewInflater;
import prirelor.gmmp.ui.ThemeHelper;

/**
 * Base of the app's screens: applies the chosen theme before the views are made, and installs the
 * layout's toolbar (id action_bar) as the support action bar whenever content is set.
 */
public abstract class BaseActivity extends AppCompatActivity
{
    /**
     * Null until the first applyTheme and reused afterwards, so a theme change made later is not
     * picked up by this instance.
     */
    protected ThemeHelper themeHelper;
    protected boolean darkTheme;
    private Toolbar toolbar;

    /**
     * Builds the theme helper once, for the dark or light theme the template asks for, and lets it
     * apply the theme to this activity.
     */
    protected Resources applyTheme(Resources resources)
    {
        // The dark flag is read only here, so darkTheme always matches the helper that was built.
        if (themeHelper == null) {
            darkTheme = ThemeManager.getInstance().isDarkTheme();
            if (darkTheme) {
                themeHelper = ViewInflater.createDarkTheme(this);
            } else {
                themeHelper = ViewInflater.createLightTheme(this);
            }
        }

        return themeHelper.apply(this, resources);
    }

    /** False hides the toolbar. */
    protected boolean showsToolbar()
    {
        return true;
    }

    /** False leaves the toolbar without its up button. */
    protected boolean showsNavigation()
    {
        return true;
    }

    /** True when a navigation drawer owns the toolbar's navigation button. */
    protected boolean usesNavigationDrawer()
    {
        return false;
    }

    public boolean isHomeAsUpEnabled()
    {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Initialised with the application context before any theme lookup, because applyTheme
        // below asks it whether the theme is dark.
        ThemeManager.getInstance().initialize(getApplicationContext());
        // The theme is applied before super.onCreate, so views created from then on see it.
        applyTheme(super.getResources());

        super.onCreate(savedInstanceState);
    }

    @Override
    public void setContentView(int layoutResID)
    {
        // Inflated here so that a screen wrapping its content (the theme preview) sees it.
        setContentView(ThemeManager.getInstance().inflate(this, layoutResID, null, false));
    }

    @Override
    public void setContentView(View view)
    {
        // Content goes in first, because installToolbar looks for the toolbar inside it.
        super.setContentView(view);
        installToolbar();
    }

    private void installToolbar()
    {
        // With no action_bar in the layout, toolbar stays null, getToolbar returns null and
        // setToolbarIcon does nothing.
        toolbar = (Toolbar) findViewById(R.id.action_bar);
        if (toolbar == null) {
            return;
        }

        // A hidden toolbar is never registered as the support action bar.
        if (!showsToolbar()) {
            toolbar.setVisibility(View.GONE);
            return;
        }

        setSupportActionBar(toolbar);
        // With a drawer, the up flag is left alone. Otherwise showsNavigation and
        // isHomeAsUpEnabled must both be true for the up arrow to show.
        if (!usesNavigationDrawer()) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(showsNavigation() && isHomeAsUpEnabled());
        }
    }

    public Toolbar getToolbar()
    {
        return toolbar;
    }

    public void setToolbarTitle(String title)
    {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(title);
        }
    }

    /** The icon shown before the title; null removes it. */
    public void setToolbarIcon(Drawable icon)
    {
        if (toolbar != null) {
            toolbar.setLogo(icon);
        }
    }

    /**
     * The up button shows the icon, tinted to stand out on the theme's toolbar; null keeps the
     * arrow.
     */
    public void setToolbarColorFilterAuto(Drawable icon)
    {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null && icon != null) {
            // White on the dark theme, black on the light one, using darkTheme as fixed in
            // applyTheme.
            actionBar.setHomeAsUpIndicator(ViewInflater.tint(icon, darkTheme ? Color.WHITE : Color.BLACK));
        }
    }

    /** A title for a screen whose up button is its action (close, save...). */
    public void setToolbarTextAndAction(String text)
    {
        setToolbarTitle(text);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // Turns the up button on even where showsNavigation or isHomeAsUpEnabled had turned it
            // off.
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * Up goes to the declared parent, or to the app's start screen when none is declared.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // On a drawer screen, the home click is not handled here and falls through to super.
        if (item.getItemId() == android.R.id.home && !usesNavigationDrawer()) {
            Intent upIntent = getParentActivityIntent();
            if (upIntent == null) {
                // Falls back to this package's launch intent.
                upIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
            }

            // With neither intent available, the screen just finishes.
            if (upIntent == null) {
                finish();
            } else {
                navigateUpTo(upIntent);
            }
            // The click is consumed in every branch, so super never sees it.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
