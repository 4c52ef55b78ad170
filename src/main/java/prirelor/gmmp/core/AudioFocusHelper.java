/*
 * The helper is itself the focus listener, so acquire, abandon and the callback all refer to one
 * registration, and abandon drops what acquire requested.
 */
package prirelor.gmmp.core;

import android.content.Context;
import android.media.AudioManager;

import prirelor.gmmp.events.CommandEvent;

/**
 * Holds the audio focus while the player plays, and pauses it when another app takes the focus.
 */
public class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener
{
    private final AudioManager audioManager;

    public AudioFocusHelper(Context context) {
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    public void acquire() {
        audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
    }

    public void abandon() {
        audioManager.abandonAudioFocus(this);
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        // Only a permanent or a transient loss posts the command. A duckable loss or a regained
        // focus posts nothing, so playback is never resumed from here.
        if (focusChange == AudioManager.AUDIOFOCUS_LOSS
                || focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
            CommandEvent.post(2);
        }
    }
}
