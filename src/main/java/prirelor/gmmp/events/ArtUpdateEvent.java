/*
 * Carries no data and is posted non-sticky, so only subscribers registered at send time see it.
 */
package prirelor.gmmp.events;

import de.greenrobot.event.EventBus;

/**
 * Tells the views that album art in the library changed.
 */
public class ArtUpdateEvent
{
    public static void send() {
        EventBus.getDefault().post(new ArtUpdateEvent());
    }
}
