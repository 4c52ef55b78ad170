package prirelor.gmmp.events;

/**
 * Asks the main screen to show one of its pages; posted sticky, so a screen that starts later
 * still gets it, and removed by the screen that acts on it.
 */
public class NavigateEvent
{
    private final int target;

    public NavigateEvent(int target) {
        this.target = target;
    }

    public int getTarget() {
        return target;
    }
}
