/*
 * Jumps to index size-1 through skipToTrackIndex; e.g. a five-song queue plays index 4.
 */
package prirelor.gmmp.core;

/**
 * Plays the queue's last song.
 */
public class PlayLastTask implements Runnable
{
    private final MusicService service;

    public PlayLastTask(MusicService service) {
        this.service = service;
    }

    @Override
    public void run() {
        // An empty queue is skipped, since size-1 would be -1.
        if (service.playlist.size() > 0) {
            service.skipToTrackIndex(service.playlist.size() - 1, true);
        }
    }
}
