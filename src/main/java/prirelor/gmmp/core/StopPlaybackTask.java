/*
 * Runnable that asks the service to stop its media player, so the stop can be queued like other
 * service tasks.
 */
package prirelor.gmmp.core;

/**
 * Stops playback.
 */
public class StopPlaybackTask implements Runnable
{
    private final MusicService service;

    public StopPlaybackTask(MusicService service) {
        this.service = service;
    }

    @Override
    public void run() {
        service.stopMediaPlayer();
    }
}
