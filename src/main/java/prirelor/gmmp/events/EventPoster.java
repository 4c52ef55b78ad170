/*
 * Duplicates CommandEvent.post(int): both build a CommandEvent with no data and post it non-sticky
 * on the default bus.
 */
package prirelor.gmmp.events;

import de.greenrobot.event.EventBus;

/**
 * Posts command codes on the app's event bus as CommandEvents.
 */
public class EventPoster
{
    public static void post(int command) {
        EventBus.getDefault().post(new CommandEvent(command));
    }
}
