/*
 * Wraps one screen's first show so it can be handed around and run later. Clearing target before
 * calling onShown makes every run after the first do nothing, even if the loader is executed
 * again.
 */
package prirelor.gmmp.loaders;

import prirelor.gmmp.fragments.FragmentHooks;

/**
 * The first load of a screen, put off until the screen holding it has loaded its own list.
 * Running it shows the waiting screen's content (FragmentHooks.onShown), once.
 */
public class PendingLoader {
    private FragmentHooks target;

    public PendingLoader(FragmentHooks target) {
        this.target = target;
    }

    /**
     * @param host the screen that held this loader until now
     */
    public void execute(FragmentHooks host) {
        FragmentHooks waiting = target;
        target = null;
        if (waiting != null) {
            waiting.onShown();
        }
    }
}
