/*
 * Records the first-scan prompt as answered, then sends FileScanService a scan request built on
 * the application context.
 */
package prirelor.gmmp.activities;

import android.content.DialogInterface;
import android.content.Intent;

import prirelor.gmmp.data.scanner.FileScanService;
import prirelor.gmmp.util.Preferences;

/** Yes on the first-scan prompt: the prompt is not shown again and the library scan starts. */
class ScanConfirmListener implements DialogInterface.OnClickListener
{
    private final MainActivity activity;

    ScanConfirmListener(MainActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        // The decline listener writes the same key, so either answer keeps the prompt from coming
        // back.
        Preferences.putBoolean(activity, "scanner_initial_scan", true);

        Intent scanIntent = new Intent(activity.getApplicationContext(), FileScanService.class);
        // The action string tells the service which job to run.
        scanIntent.setAction("prirelor.gmmp.filescanservice.scan");
        activity.startService(scanIntent);
    }
}
