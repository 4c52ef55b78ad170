/*
 * Watches ACTION_HEADSET_PLUG. pausedByUnplug links an unplug pause to the next plug-in, so only a
 * pause this receiver made can be resumed. reset lets the service drop that link.
 */
package prirelor.gmmp.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import prirelor.gmmp.events.CommandEvent;
import prirelor.gmmp.events.PlayStateEvent;
import prirelor.gmmp.util.Preferences;

/**
 * Wired headset plugs. Unplugging pauses playback when "0" (wired headset) is among the
 * gen_headset_plug_pauseplay3 choices; plugging back in resumes what that paused when
 * gen_headset_plug_pauseplay_resume3 is on.
 */
public class HeadsetReceiver extends BroadcastReceiver
{
    private Context context;
    private boolean pausedByUnplug;

    public HeadsetReceiver(Context context) {
        this.context = context;
    }

    public void register(Context context) {
        context.registerReceiver(this, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
    }

    public void unregister(Context context) {
        context.unregisterReceiver(this);
    }

    public void release() {
        context = null;
    }

    /** Forgets a pause made by unplugging, so plugging in does not resume it. */
    public void reset() {
        pausedByUnplug = false;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Registering for this action delivers the current plug state at once as a sticky
        // broadcast. Ignoring it keeps registration from pausing or resuming anything.
        if (isInitialStickyBroadcast()) {
            return;
        }

        // State 0 means unplugged; an intent without the extra is also read as an unplug.
        if (intent.getIntExtra("state", 0) == 0) {
            if (PlayStateEvent.getCurrentState() == 2
                    && NoisyAudioReceiver.pausesOn(context, "0")) {
                pausedByUnplug = true;
                CommandEvent.post(2);
            }
        } else if (pausedByUnplug) {
            // The flag is cleared on any plug-in, even when resuming is off, so a later plug-in
            // cannot resume an old pause.
            pausedByUnplug = false;

            if (Preferences.getBoolean(context, "gen_headset_plug_pauseplay_resume3", false)) {
                CommandEvent.post(1);
            }
        }
    }
}
