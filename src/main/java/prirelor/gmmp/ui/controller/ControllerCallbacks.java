/*
 * Each method mirrors the activity callback of the same name. MainActivity can then forward
 * lifecycle, configuration, preference, menu and key events to whichever layout controller it
 * uses.
 */
package prirelor.gmmp.ui.controller;

import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import prirelor.gmmp.activities.MainActivity;

/**
 * What MainActivity hands to the controller of its layout (drawer, tabs or split tabs): its
 * lifecycle, keys, menu and saved state.
 */
public interface ControllerCallbacks
{
    /**
     * Receives the activity itself, since none of the other methods get it.
     */
    void onCreate(MainActivity activity, Bundle savedInstanceState);

    void onPostCreate();

    void onResume();

    void onPause();

    void onSaveInstanceState(Bundle outState);

    void restoreInstanceState(Bundle savedInstanceState);

    void destroy();

    void onConfigurationChanged(Configuration config);

    void onSharedPreferenceChanged(SharedPreferences prefs, String key);

    /** Builds the options menu of the view shown. */
    boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu);

    void onPrepareOptionsMenu(Menu menu);

    boolean onOptionsItemSelected(MenuItem item);

    /**
     * The default does nothing, so only controllers that track context menus need to override it.
     */
    default void onContextMenuClosed(Menu menu)
    {
    }

    boolean onKeyDown(int keyCode, KeyEvent event);

    void showNextView();

    /** Redraws the shown views, e.g. in the theme's colours after they changed. */
    void refresh();
}
