/*
 * Passes completion to playNext with all three flags false, unlike NextTask, which sets the first
 * flag for a user skip.
 */
package prirelor.gmmp.core;

/**
 * The player finished its song with nothing queued: the queue advances as no user action, which
 * ends it when nothing follows.
 */
public class PlayStateCallback implements PlayStateListener
{
    private final MusicService service;

    public PlayStateCallback(MusicService service) {
        this.service = service;
    }

    @Override
    public void onCompletion() {
        service.playNext(false, false, false);
    }
}
