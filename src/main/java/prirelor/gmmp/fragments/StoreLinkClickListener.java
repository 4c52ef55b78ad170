/*
 * When its preference is clicked, opens the store page of the package given at construction, using
 * a view intent on a market details URI.
 */
package prirelor.gmmp.fragments;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.preference.Preference;

import prirelor.gmmp.util.Logger;

/**
 * Opens a linked app's page in the store.
 */
class StoreLinkClickListener implements Preference.OnPreferenceClickListener {
    private final PrefsFragment fragment;
    private final String packageName;

    StoreLinkClickListener(PrefsFragment fragment, String packageName) {
        this.fragment = fragment;
        this.packageName = packageName;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        try {
            fragment.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException e) {
            Logger.logException("Prefs", e);
        }
        // Always true, so the click counts as handled even when nothing opened.
        return true;
    }
}
