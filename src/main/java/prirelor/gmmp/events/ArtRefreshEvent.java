/*
 * Carries the changed path.
 */
package prirelor.gmmp.events;

import de.greenrobot.event.EventBus;

/**
 * The album art stored at a path changed; posted sticky so a screen that opens later sees it.
 */
public class ArtRefreshEvent
{
    private final String path;

    public ArtRefreshEvent(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    /**
     * postSticky keeps the latest ArtRefreshEvent on the bus in place of any earlier one, so a
     * subscriber that registers later still receives it.
     */
    public static void post(String path) {
        EventBus.getDefault().postSticky(new ArtRefreshEvent(path));
    }
}
