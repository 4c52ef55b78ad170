/*
 * Checks the index, notes whether it was current, removes it and posts a queue change. It then
 * picks the follow-up: reposition, stop, or start at the new current song.
 */
package prirelor.gmmp.core;

import prirelor.gmmp.events.QueueChangedEvent;
import prirelor.gmmp.events.QueuePositionEvent;

/**
 * Removes the queue's song at index. Removing the current song moves on to the one that takes its
 * place, or stops at an empty queue.
 */
public class RemoveAtTask implements Runnable
{
    private final MusicService service;
    private final int index;

    public RemoveAtTask(MusicService service, int index) {
        this.service = service;
        this.index = index;
    }

    @Override
    public void run() {
        AudioFormats queue = service.playlist;

        // Out-of-range indices are ignored, so RangeTask's calls with such indices change nothing.
        if (index < 0 || index >= queue.size()) {
            return;
        }

        // Read before remove(), while the index still refers to the same song.
        boolean current = index == queue.getCurrentIndex();

        queue.remove(index);
        QueueChangedEvent.post();

        // Removing another song only shifts positions: the queued follow-up is chosen again and
        // the current index is posted again.
        if (!current) {
            service.resetQueuedTrack();
            QueuePositionEvent.post(queue.getCurrentIndex());
        } else if (queue.size() == 0) {
            service.stopMediaPlayer();
            service.mediaPlayer.setNextTrack(null);
            service.onTrackChanged();
        } else if (service.playState.getState() == 2) {
            service.playCurrentIndex();
            service.onTrackChanged();
        } else {
            service.internalPlay(queue.getCurrent(), true);
            service.onTrackChanged();
        }
    }
}
