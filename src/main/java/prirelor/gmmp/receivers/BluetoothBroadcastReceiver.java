/*
 * Registered for both the A2DP connection-state broadcast and media-button broadcasts. A media-key
 * press is mapped to a command number and posted as a CommandEvent. A Bluetooth audio disconnect
 * posts command 2, the same one the other receivers post to pause, but only in play state 2 and
 * only when the "1" choice is set.
 */
package prirelor.gmmp.receivers;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.KeyEvent;

import prirelor.gmmp.core.MusicService;
import prirelor.gmmp.events.CommandEvent;
import prirelor.gmmp.events.PlayStateEvent;

/**
 * Bluetooth controls: a Bluetooth device's media keys become player commands, and a Bluetooth
 * audio device going away pauses playback when "1" is among the gen_headset_plug_pauseplay3
 * choices. The service unregisters it during calls.
 */
public class BluetoothBroadcastReceiver extends BroadcastReceiver
{
    private final MusicService service;
    /**
     * Tracks registration so that repeated register or unregister calls are skipped. Unregistering
     * a receiver that is not registered would throw.
     */
    private boolean registered;

    public BluetoothBroadcastReceiver(MusicService service) {
        this.service = service;
    }

    public void register(Context context) {
        if (!registered) {
            IntentFilter filter = new IntentFilter(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED);
            filter.addAction(Intent.ACTION_MEDIA_BUTTON);
            context.registerReceiver(this, filter);
            registered = true;
        }
    }

    public void unregister(Context context) {
        if (registered) {
            context.unregisterReceiver(this);
            registered = false;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
            KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);

            // A key press arrives as a down and an up event. Acting only on the down event gives
            // one command per press.
            if (event != null && event.getAction() == KeyEvent.ACTION_DOWN) {
                int command = commandFor(event.getKeyCode());

                // Keys with no mapping return -1 and post nothing.
                if (command >= 0) {
                    CommandEvent.post(command);
                }
            }
        } else if (intent.getIntExtra(BluetoothProfile.EXTRA_STATE, -1) == BluetoothProfile.STATE_DISCONNECTED
                && PlayStateEvent.getCurrentState() == 2
                && NoisyAudioReceiver.pausesOn(context, "1")) {
            CommandEvent.post(2);
        }
    }

    /**
     * Uses the same command numbers as CommandReceiver: 3 play/pause, 4 next, 5 previous, 0 the
     * one that receiver posts on exit. The headset hook button counts as play/pause.
     */
    private static int commandFor(int keyCode) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
            case KeyEvent.KEYCODE_HEADSETHOOK:
                return 3;
            case KeyEvent.KEYCODE_MEDIA_PLAY:
                return 1;
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                return 2;
            case KeyEvent.KEYCODE_MEDIA_STOP:
                return 0;
            case KeyEvent.KEYCODE_MEDIA_NEXT:
                return 4;
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                return 5;
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                return 6;
            case KeyEvent.KEYCODE_MEDIA_REWIND:
                return 7;
            default:
                return -1;
        }
    }
}
