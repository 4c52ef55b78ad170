/*
 * Acts only in play state 1, the state PauseTask sets: the seek target becomes savedPosition and
 * is persisted with its flag false.
 */
package prirelor.gmmp.core;

/**
 * A seek while paused moves the position playback resumes from.
 */
public class ProgressCallback implements ProgressListener
{
    private final MusicService service;

    public ProgressCallback(MusicService service) {
        this.service = service;
    }

    @Override
    public void onPositionChanged(int positionMs) {
        if (service.playState != null && service.playState.getState() == 1) {
            service.savedPosition = positionMs;
            service.saveSavedPosition(false);
        }
    }
}
