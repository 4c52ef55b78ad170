package prirelor.gmmp.core;

import prirelor.gmmp.data.track.Song;

/**
 * Loads the current song of the queue the service found at its start, at the saved position,
 * without playing it.
 */
public class StartupTask implements Runnable
{
    private final MusicService service;

    public StartupTask(MusicService service) {
        this.service = service;
    }

    @Override
    public void run() {
        Song song = service.playlist.getCurrent();

        // When the queue has no current song, nothing is loaded and no track change is published.
        if (song != null) {
            service.internalPlay(song, true);
            service.onTrackChanged();
        }
    }
}
