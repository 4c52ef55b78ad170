/*
 * Pairs a receiver with its single action and remembers the context it was registered with, so
 * unregister needs no argument.
 */
package prirelor.gmmp.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;

/**
 * A receiver the service registers for one broadcast action and unregisters later without naming
 * the context again.
 */
public abstract class ActionReceiver extends BroadcastReceiver
{
    private final String action;
    private Context context;

    ActionReceiver(String action) {
        this.action = action;
    }

    public void register(Context context) {
        this.context = context;
        context.registerReceiver(this, new IntentFilter(action));
    }

    public void unregister() {
        // Clearing context makes a second unregister do nothing. Calling unregisterReceiver again
        // would throw IllegalArgumentException.
        if (context != null) {
            context.unregisterReceiver(this);
            context = null;
        }
    }
}
