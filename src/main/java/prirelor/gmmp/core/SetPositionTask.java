/*
 * Ignores out-of-range indices. In play state 2 it defers to skipToTrackIndex; otherwise it sets
 * the index, zeros the saved position, loads the song and announces the change.
 */
package prirelor.gmmp.core;

/**
 * Makes a queue index current: while playing it plays, otherwise it is only loaded.
 */
public class SetPositionTask implements Runnable
{
    private final MusicService service;
    private final int index;

    public SetPositionTask(MusicService service, int index) {
        this.service = service;
        this.index = index;
    }

    @Override
    public void run() {
        if (index < 0 || index >= service.playlist.size()) {
            return;
        }

        if (service.playState.getState() == 2) {
            service.skipToTrackIndex(index, true);
            return;
        }

        service.playlist.setCurrentIndex(index);
        // Zeroed so the newly loaded song does not take over the previous song's resume point.
        service.savedPosition = 0;
        service.internalPlay(service.playlist.getCurrent(), true);
        service.onTrackChanged();
    }
}
