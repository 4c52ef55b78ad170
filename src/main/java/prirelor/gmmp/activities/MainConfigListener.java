/*
 * Every other status is ignored. The message shows through the activity's showMessage, with the
 * app name as its title.
 */
package prirelor.gmmp.activities;

import prirelor.gmmp.R;
import prirelor.gmmp.licensing.ConfigListener;
import prirelor.gmmp.licensing.LicenseChecker;

/** A late licence answer that finds the copy not valid shows the invalid-copy message. */
class MainConfigListener implements ConfigListener
{
    private final MainActivity activity;

    MainConfigListener(MainActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onLicenseStatus(int status)
    {
        if (status == LicenseChecker.STATUS_NOT_VALID) {
            activity.showMessage(activity.getString(R.string.app_name), activity.getString(R.string.invalid_copy_dialog));
        }
    }
}
