/*
 * Delegates wholly to the service's togglePlayPause method.
 */
package prirelor.gmmp.core;

/**
 * Starts or resumes playback.
 */
public class PlayTask implements Runnable
{
    private final MusicService service;

    public PlayTask(MusicService service) {
        this.service = service;
    }

    @Override
    public void run() {
        service.togglePlayPause();
    }
}
