/*
 * On each screen-off broadcast while the play state is 2, the receiver starts the lock-screen
 * activity by class name.
 */
package prirelor.gmmp.receivers;

import android.content.Context;
import android.content.Intent;

import prirelor.gmmp.events.PlayStateEvent;

/**
 * The lock-screen player: when the screen goes off during playback, the lock-screen activity is
 * put in front, so it is what shows when the screen comes on.
 */
public class LockscreenReceiver extends ActionReceiver
{
    public LockscreenReceiver() {
        super(Intent.ACTION_SCREEN_OFF);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (PlayStateEvent.getCurrentState() == 2) {
            Intent lockscreen = new Intent();
            lockscreen.setClassName(context, "prirelor.gmmp.activities.LockscreenActivity");
            // A receiver's context is not an activity, so starting an activity from it needs
            // FLAG_ACTIVITY_NEW_TASK.
            lockscreen.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(lockscreen);
        }
    }
}
