/*
 * Runs once the user confirms the e-mail prompt. It builds an ACTION_SEND intent that carries the
 * app's library.db file as a generic binary stream, then lets the user pick the app that sends it.
 */
package prirelor.gmmp.fragments;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import prirelor.gmmp.R;
import prirelor.gmmp.util.Logger;
import prirelor.gmmp.views.ConfirmDialog;

/**
 * Sends the library database as an e-mail attachment.
 */
class EmailDatabaseTask implements ConfirmDialog.ConfirmCallback {
    private final PrefsFragment fragment;

    EmailDatabaseTask(PrefsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onConfirm() {
        Activity activity = fragment.getActivity();
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setType("application/octet-stream");
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.prefs_email_database_subject));
        // Uri.fromFile gives a file URI for the app's database path. getDatabasePath only resolves
        // the name and does not check that the file exists.
        emailIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(activity.getDatabasePath("library.db")));
        try {
            activity.startActivity(Intent.createChooser(emailIntent, activity.getString(R.string.prefs_email_database_title)));
        } catch (ActivityNotFoundException e) {
            Logger.logException("Prefs", e);
        }
    }
}
