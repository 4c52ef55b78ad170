/*
 * getCurrentState reads the sticky instance held by the default EventBus, so it sees the latest
 * posted event. Calling setState on that same instance also changes what getCurrentState returns.
 */
package prirelor.gmmp.events;

import de.greenrobot.event.EventBus;

/**
 * The player's state, posted sticky on every change: 0 stopped, 1 paused, 2 playing.
 */
public class PlayStateEvent
{
    private int state;

    public PlayStateEvent(int state) {
        this.state = state;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    /** The state last posted, or 0 when none was. */
    public static int getCurrentState() {
        PlayStateEvent event = EventBus.getDefault().getStickyEvent(PlayStateEvent.class);
        return event != null ? event.getState() : 0;
    }
}
