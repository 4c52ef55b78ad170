/*
 * Carries no data; post sends a new, non-sticky instance each call.
 */
package prirelor.gmmp.events;

import de.greenrobot.event.EventBus;

/**
 * The play queue's contents changed.
 */
public class QueueChangedEvent
{
    public static void post() {
        EventBus.getDefault().post(new QueueChangedEvent());
    }
}
