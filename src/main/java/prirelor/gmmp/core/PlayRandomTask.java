/*
 * Delegates wholly to playRandomTrack; the service picks the song and replaces the queue.
 */
package prirelor.gmmp.core;

/**
 * Plays a random song of the library in place of the queue.
 */
public class PlayRandomTask implements Runnable
{
    private final MusicService service;

    public PlayRandomTask(MusicService service) {
        this.service = service;
    }

    @Override
    public void run() {
        service.playRandomTrack();
    }
}
