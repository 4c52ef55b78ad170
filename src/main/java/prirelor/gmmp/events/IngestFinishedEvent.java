/*
 * Carries no data; post sends a new, non-sticky instance on the default EventBus each time.
 */
package prirelor.gmmp.events;

import de.greenrobot.event.EventBus;

/**
 * The first-run library ingest is done.
 */
public class IngestFinishedEvent
{
    public static void post() {
        EventBus.getDefault().post(new IngestFinishedEvent());
    }
}
