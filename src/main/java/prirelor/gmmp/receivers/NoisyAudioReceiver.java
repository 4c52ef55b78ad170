/*
 * Pauses on ACTION_AUDIO_BECOMING_NOISY in play state 2 when the "2" choice is set. It also hosts
 * pausesOn, the choice test that the wired and Bluetooth receivers share.
 */
package prirelor.gmmp.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

import java.util.Arrays;

import prirelor.gmmp.events.CommandEvent;
import prirelor.gmmp.events.PlayStateEvent;
import prirelor.gmmp.util.Preferences;

/**
 * Audio about to come out of the speaker because its output went away: playback pauses when "2"
 * (other outputs) is among the gen_headset_plug_pauseplay3 choices.
 */
public class NoisyAudioReceiver extends BroadcastReceiver
{
    public void register(Context context) {
        context.registerReceiver(this, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
    }

    public void unregister(Context context) {
        context.unregisterReceiver(this);
    }

    /** Whether the gen_headset_plug_pauseplay3 choices (0 wired, 1 Bluetooth, 2 other) hold choice. */
    static boolean pausesOn(Context context, String choice) {
        String choices = Preferences.getString(context, "gen_headset_plug_pauseplay3", "0,1,2");
        // Matching is on exact comma-separated items. For example, the default "0,1,2" contains
        // "2", while "0,1" does not.
        return Arrays.asList(choices.split(",")).contains(choice);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (PlayStateEvent.getCurrentState() == 2 && pausesOn(context, "2")) {
            CommandEvent.post(2);
        }
    }
}
