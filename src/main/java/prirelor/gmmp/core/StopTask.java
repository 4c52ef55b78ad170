/*
 * Runnable wrapping the service's media-player stop, so the stop can wait its turn among the other
 * service tasks.
 */
package prirelor.gmmp.core;

/**
 * Stops playback.
 */
public class StopTask implements Runnable
{
    private final MusicService service;

    public StopTask(MusicService service) {
        this.service = service;
    }

    @Override
    public void run() {
        service.stopMediaPlayer();
    }
}
