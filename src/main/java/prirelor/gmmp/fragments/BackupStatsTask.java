/*
 * The done toast follows the backupStats call in every case, because nothing here tells success
 * from failure. The fragment's activity is the context, so the fragment must be attached when
 * confirm fires.
 */
package prirelor.gmmp.fragments;

import android.content.Context;
import android.widget.Toast;

import prirelor.gmmp.R;
import prirelor.gmmp.data.backup.StatsBackup;
import prirelor.gmmp.views.ConfirmDialog;

/**
 * Backs the play statistics and ratings up to the backup folder. A toast tells when it is done.
 */
class BackupStatsTask implements ConfirmDialog.ConfirmCallback {
    private final PrefsFragment fragment;

    BackupStatsTask(PrefsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onConfirm() {
        Context context = fragment.getActivity();
        StatsBackup.backupStats(context);
        Toast.makeText(context, R.string.prefs_backup_done, Toast.LENGTH_SHORT).show();
    }
}
