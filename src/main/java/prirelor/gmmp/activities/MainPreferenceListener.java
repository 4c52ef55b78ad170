/*
 * Each recognised key has its own effect. Every key except the split-mode one then reaches the
 * controller, including keys this listener does not handle itself.
 */
package prirelor.gmmp.activities;

import android.content.SharedPreferences;

/**
 * The main screen follows its settings: the key overrides and full screen at once, a new layout
 * (split mode) by a restart; the controller hears every change.
 */
class MainPreferenceListener implements SharedPreferences.OnSharedPreferenceChangeListener
{
    private final MainActivity activity;

    MainPreferenceListener(MainActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key)
    {
        if ("gen_button_override_volume".equals(key)) {
            // A missing preference reads as false, meaning no override.
            activity.volumeKeysOverride = prefs.getBoolean(key, false);
        } else if ("gen_button_override_power".equals(key)) {
            activity.powerKeysOverride = prefs.getBoolean(key, false);
        } else if ("np_full_screen_enabled".equals(key)) {
            activity.applyFullScreen();
        } else if ("ui_tablet_split_mode".equals(key)) {
            activity.restartApp();
            // Returns before the controller hears the change, because the app is restarting.
            return;
        }

        // The controller can be absent, and then only the handling above applies.
        if (activity.uiController != null) {
            activity.uiController.onSharedPreferenceChanged(prefs, key);
        }
    }
}
