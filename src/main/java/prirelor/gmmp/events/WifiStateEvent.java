/*
 * Holds a connected flag fixed at construction. getLast returns the sticky instance itself, so
 * callers must handle null before the first post rather than read it as disconnected.
 */
package prirelor.gmmp.events;

import de.greenrobot.event.EventBus;

/**
 * Whether Wi-Fi is connected, posted sticky when it changes.
 */
public class WifiStateEvent
{
    private final boolean connected;

    public WifiStateEvent(boolean connected) {
        this.connected = connected;
    }

    public boolean isConnected() {
        return connected;
    }

    /** The state last posted, or null when none was. */
    public static WifiStateEvent getLast() {
        return EventBus.getDefault().getStickyEvent(WifiStateEvent.class);
    }
}
