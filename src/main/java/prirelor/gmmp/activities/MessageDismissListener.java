/*
 * Every press of the button exits the app through the activity, whatever button index arrives.
 */
package prirelor.gmmp.activities;

import android.content.DialogInterface;

/** OK on a licence message: a copy that is not valid closes. */
class MessageDismissListener implements DialogInterface.OnClickListener
{
    private final MainActivity activity;

    MessageDismissListener(MainActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        activity.exitApp();
    }
}
