/*
 * Builds one VIEW intent whose data depends on the market type DeviceInfo reports, then starts it.
 * The button index is not used.
 */
package prirelor.gmmp.activities;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import prirelor.gmmp.util.DeviceInfo;
import prirelor.gmmp.util.Logger;

/** Buy on the trial welcome opens the app's page in the store the device uses. */
class BuyClickListener implements DialogInterface.OnClickListener
{
    private final MainActivity activity;

    BuyClickListener(MainActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        Intent intent = new Intent(Intent.ACTION_VIEW);

        int market = DeviceInfo.getMarketType(activity);
        if (market == DeviceInfo.MARKET_PLAY) {
            // A market: URI needs a store app on the device to handle it.
            intent.setData(Uri.parse("market://details?id=prirelor.gmmp"));
        } else if (market == DeviceInfo.MARKET_AMAZON) {
            intent.setData(Uri.parse("http://www.amazon.com/gp/mas/dl/android?p=prirelor.gmmp"));
        } else {
            // Any other market type gets the Play store web page, which a browser can open.
            intent.setData(Uri.parse("http://play.google.com/store/apps/details?id=prirelor.gmmp"));
        }

        // When nothing can handle the intent, the failure is only logged and the user sees no
        // message.
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            Logger.logException("MainActivity", ex);
        }
    }
}
