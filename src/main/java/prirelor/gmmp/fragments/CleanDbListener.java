/*
 * Builds the intent on the application context with the delete_all action and starts the service
 * through the fragment's activity. The work happens in the service, not in this click handler.
 */
package prirelor.gmmp.fragments;

import android.content.DialogInterface;
import android.content.Intent;

import prirelor.gmmp.data.scanner.FileScanService;

/**
 * Yes on deleting the library: the scan service empties the database.
 */
class CleanDbListener implements DialogInterface.OnClickListener {
    private final PrefsFragment fragment;

    CleanDbListener(PrefsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Intent deleteIntent = new Intent(fragment.getActivity().getApplicationContext(), FileScanService.class);
        deleteIntent.setAction("prirelor.gmmp.filescanservice.delete_all");
        fragment.getActivity().startService(deleteIntent);
    }
}
