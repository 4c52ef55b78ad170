/*
 * Disconnects the cast manager, then calls the service's togglePlayPause only when startPlay is
 * set.
 */
package prirelor.gmmp.core;

/**
 * Ends casting; with startPlay playback then goes on here.
 */
public class DisconnectPlayerTask implements Runnable
{
    private final MusicService service;
    private final boolean startPlay;

    public DisconnectPlayerTask(MusicService service, boolean startPlay) {
        this.service = service;
        this.startPlay = startPlay;
    }

    @Override
    public void run() {
        service.castManager.disconnect();

        if (startPlay) {
            service.togglePlayPause();
        }
    }
}
