package prirelor.gmmp.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import prirelor.gmmp.events.PlayStateEvent;

/**
 * The lock-screen player: when the screen goes off during playback, the lock-screen activity is
 * put in front, so it is what shows when the screen comes on.
 */
public class LockscreenReceiver extends BroadcastReceiver
{
    private Context context;

    public void register(Context context) {
        this.context = context;
        context.registerReceiver(this, new IntentFilter(Intent.ACTION_SCREEN_OFF));
    }

    public void unregister() {
        if (context != null) {
            context.unregisterReceiver(this);
            context = null;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (PlayStateEvent.getCurrentState() == 2) {
            Intent lockscreen = new Intent();
            lockscreen.setClassName(context, "prirelor.gmmp.activities.LockscreenActivity");
            lockscreen.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(lockscreen);
        }
    }
}
