package prirelor.gmmp.events;

import de.greenrobot.event.EventBus;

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

    public static void post(int position) {
        EventBus.getDefault().post(new QueuePositionEvent(position));
    }
}
