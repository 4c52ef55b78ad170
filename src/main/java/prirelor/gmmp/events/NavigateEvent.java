/*
 * Holds a page number and an optional extras Bundle, both fixed at construction. The one-argument
 * constructor leaves extras null, so receivers must allow getExtras to return null. The Bundle is
 * kept as given, not copied.
 */
package prirelor.gmmp.events;

import android.os.Bundle;

/**
 * Asks the main screen to show one of its pages; posted sticky, so a screen that starts later
 * still gets it, and removed by the screen that acts on it.
 */
public class NavigateEvent
{
    private final int target;
    private final Bundle extras;

    public NavigateEvent(int target) {
        this(target, null);
    }

    /** The browser's target (4) carries the track to show as extra "track_uri". */
    public NavigateEvent(int target, Bundle extras) {
        this.target = target;
        this.extras = extras;
    }

    public int getTarget() {
        return target;
    }

    public Bundle getExtras() {
        return extras;
    }
}
