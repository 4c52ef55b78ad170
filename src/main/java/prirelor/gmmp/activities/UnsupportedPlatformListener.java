/*
 * Any press of the message's button calls exitApp on the activity; the listener does not check
 * which button was pressed.
 */
package prirelor.gmmp.activities;

import android.content.DialogInterface;

/** OK on the unsupported-platform message closes the app. */
class UnsupportedPlatformListener implements DialogInterface.OnClickListener
{
    private final MainActivity activity;

    UnsupportedPlatformListener(MainActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        activity.exitApp();
    }
}
