/*
 * Passes the position in milliseconds straight to the media player, with no range check here.
 */
package prirelor.gmmp.core;

/**
 * Moves the play position.
 */
public class SeekTask implements Runnable
{
    private final MusicService service;
    private final int positionMs;

    public SeekTask(MusicService service, int positionMs) {
        this.service = service;
        this.positionMs = positionMs;
    }

    @Override
    public void run() {
        service.mediaPlayer.seekTo(positionMs);
    }
}
