/*
 * Reports over the EventBus whether the active network is a connected Wi-Fi one. It re-reads
 * ConnectivityManager on every call and never reads the intent's extras.
 */
package prirelor.gmmp.receivers;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import de.greenrobot.event.EventBus;

import prirelor.gmmp.events.WifiStateEvent;

/**
 * Posts whether Wi-Fi is connected as the sticky WifiStateEvent: once when registered, then on
 * each connectivity change.
 */
public class WifiStateReceiver extends ActionReceiver
{
    public WifiStateReceiver() {
        super(ConnectivityManager.CONNECTIVITY_ACTION);
    }

    @Override
    public void register(Context context) {
        super.register(context);
        // Posts the current state right away, so sticky subscribers have a value before the first
        // broadcast. The null intent is harmless because onReceive never reads it.
        onReceive(context, null);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        NetworkInfo network = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
                .getActiveNetworkInfo();
        EventBus.getDefault().postSticky(new WifiStateEvent(network != null && network.isConnected()
                && network.getType() == ConnectivityManager.TYPE_WIFI));
    }
}
