/*
 * Only marks the first-scan prompt as answered, under the same key the confirm listener writes; no
 * scan is started and the dialog and button are ignored.
 */
package prirelor.gmmp.activities;

import android.content.DialogInterface;

import prirelor.gmmp.util.Preferences;

/** No on the first-scan prompt: the prompt is not shown again. */
class ScanDeclineListener implements DialogInterface.OnClickListener
{
    private final MainActivity activity;

    ScanDeclineListener(MainActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        Preferences.putBoolean(activity, "scanner_initial_scan", true);
    }
}
