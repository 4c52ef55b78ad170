/*
 * Runs after the user confirms a settings restore. It asks PreferencesBackup to restore the
 * preferences into the fragment's activity, then shows a toast for success or failure.
 */
package prirelor.gmmp.fragments;

import android.content.Context;
import android.widget.Toast;

import prirelor.gmmp.R;
import prirelor.gmmp.data.backup.PreferencesBackup;
import prirelor.gmmp.views.ConfirmDialog;

/**
 * Restores the settings from the backup folder. A toast tells how it went.
 */
class RestoreSettingsTask implements ConfirmDialog.ConfirmCallback {
    private final PrefsFragment fragment;

    RestoreSettingsTask(PrefsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onConfirm() {
        Context context = fragment.getActivity();
        // The boolean result alone picks the toast text.
        boolean ok = PreferencesBackup.restorePreferences(context);
        Toast.makeText(context, ok ? R.string.prefs_backup_done : R.string.prefs_backup_failed, Toast.LENGTH_SHORT).show();
    }
}
