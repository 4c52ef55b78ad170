/*
 * post is not sticky, so only subscribers registered at that moment get the index.
 * getCurrentPosition does not read these events; it reads the sticky AudioFormats event and its
 * getCurrentIndex.
 */
package prirelor.gmmp.events;

import de.greenrobot.event.EventBus;

import prirelor.gmmp.core.AudioFormats;

/**
 * The play queue moved to another index.
 */
public class QueuePositionEvent
{
    private final int position;

    public QueuePositionEvent(int position) {
        this.position = position;
    }

    public int getPosition() {
        return position;
    }

    /** The index playing in the queue the service keeps (sticky), -1 without one. */
    public static int getCurrentPosition() {
        AudioFormats queue = EventBus.getDefault().getStickyEvent(AudioFormats.class);
        return queue != null ? queue.getCurrentIndex() : -1;
    }

    public static void post(int position) {
        EventBus.getDefault().post(new QueuePositionEvent(position));
    }
}
