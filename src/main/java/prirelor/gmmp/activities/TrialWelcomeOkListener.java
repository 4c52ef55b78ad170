/*
 * Links the trial welcome dialog to the first-scan prompt: its OK button only asks the activity to
 * show that prompt.
 */
package prirelor.gmmp.activities;

import android.content.DialogInterface;

/** OK on the trial welcome leads on to the first-scan prompt. */
class TrialWelcomeOkListener implements DialogInterface.OnClickListener
{
    private final MainActivity activity;

    TrialWelcomeOkListener(MainActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        activity.showInitialScanDialog();
    }
}
