/*
 * Stops the player first and drops its queued next song so that nothing from the old queue plays
 * on, then posts the queue change and the track change.
 */
package prirelor.gmmp.core;

import prirelor.gmmp.events.QueueChangedEvent;

/**
 * Stops and empties the queue.
 */
public class ClearQueueTask implements Runnable
{
    private final MusicService service;

    public ClearQueueTask(MusicService service) {
        this.service = service;
    }

    @Override
    public void run() {
        service.stopMediaPlayer();
        service.playlist.clear();
        service.mediaPlayer.setNextTrack(null);

        QueueChangedEvent.post();
        service.onTrackChanged();
    }
}
