/*
 * Holds the service and the queue. onStarted reads the queue's current song and, for a library
 * song, opens a MediaLibraryIngest, raises the play count, updates the last-played time and closes
 * the ingest in every case. The other hooks are empty, and release drops both references.
 */
package prirelor.gmmp.core;

import prirelor.gmmp.data.ingest.MediaLibraryIngest;
import prirelor.gmmp.data.track.Song;
import prirelor.gmmp.util.Logger;

/**
 * Keeps the library's play statistics: each start of a library song counts one play and sets its
 * last-played time. Pauses, stops and skips count nothing.
 */
public class PlaybackController
{
    private MusicService service;
    private AudioFormats queue;

    public PlaybackController(MusicService service, AudioFormats queue) {
        this.service = service;
        this.queue = queue;
    }

    public void onStarted() {
        Song song = queue.getCurrent();

        // Ids below 0, like the -1 given to folder-played UriSongs, are not library songs and
        // count nothing.
        if (song != null && song.getId() >= 0) {
            MediaLibraryIngest ingest = new MediaLibraryIngest(service);
            try {
                ingest.incrementPlayCount(song.getId());
                ingest.updateLastPlayed(song.getId());
            } catch (Exception e) {
                Logger.logException("PlaybackController", e);
            } finally {
                ingest.close();
            }
        }
    }

    public void onResumed() {
    }

    public void onStopped() {
    }

    public void onTrackSkipped() {
    }

    /**
     * After release, onStarted would read a null queue, so release must be the last call.
     */
    public void release() {
        service = null;
        queue = null;
    }
}
