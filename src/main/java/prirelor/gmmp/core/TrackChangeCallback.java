/*
 * Connects the player's song-change reports to the service. Each report either only republishes
 * the change or lets the service move the queue on by resuming playback.
 */
package prirelor.gmmp.core;

import prirelor.gmmp.data.track.Song;

/**
 * The player moved to another song. After a skip the queue index is already set, so only the
 * change is published and the following song queued; a repeat of the same song is no advance
 * either. Any other move is to the queued next song, so the queue advances with it.
 */
public class TrackChangeCallback implements TrackChangeListener
{
    private final MusicService service;

    public TrackChangeCallback(MusicService service) {
        this.service = service;
    }

    @Override
    public void onTrackChanged(Song previous, Song current, boolean skipped) {
        // Songs are compared by reference, so only the very same Song object counts as a repeat.
        if (skipped || current == previous) {
            service.resetQueuedTrack();
            service.onTrackChanged();
            return;
        }

        service.resumePlayback();
    }
}
