/*
 * Answers every player error report by logging it under the tag MusicService and calling
 * stopMediaPlayer, whatever the error code.
 */
package prirelor.gmmp.core;

import prirelor.gmmp.data.track.Song;
import prirelor.gmmp.util.Logger;

/**
 * A song the player cannot go on with stops playback.
 */
public class ErrorCallback implements ErrorListener
{
    private final MusicService service;

    public ErrorCallback(MusicService service) {
        this.service = service;
    }

    @Override
    public void onError(Song song, int what) {
        Logger.error("MusicService", "Player error " + what + " playing " + song);
        service.stopMediaPlayer();
    }
}
