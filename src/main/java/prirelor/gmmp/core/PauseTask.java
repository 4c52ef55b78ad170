/*
 * Acts only while the player is playing. It pauses the player, tells the statistics controller,
 * sets play state 1 and frees the wake locks, then may leave the foreground.
 */
package prirelor.gmmp.core;

import prirelor.gmmp.util.Preferences;

/**
 * Pauses playback. The notification leaves with the foreground unless it is kept while paused.
 */
public class PauseTask implements Runnable
{
    private final MusicService service;

    public PauseTask(MusicService service) {
        this.service = service;
    }

    @Override
    public void run() {
        // When the player is not playing, nothing happens, so a repeated pause changes nothing.
        if (service.mediaPlayer.isPlaying()) {
            service.mediaPlayer.pause();
            service.playbackController.onStopped();
            service.setPlayState(1);
            service.releaseWakeLocks();

            if (!Preferences.getBoolean(service, "gen_notification_show_when_paused", false)) {
                service.stopForegroundPlayback();
            }
        }
    }
}
