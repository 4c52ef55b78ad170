/*
 * Process-wide coordinator of first loads. It holds the registered screens, the starts held during
 * a drawer switch, and the switching flag. start wraps a screen in a PendingLoader and passes it
 * to hand. hand gives the loader to the first other added FragmentHooks screen, or runs it at once
 * if there is none. beginSwitch and endSwitch bracket a switch; endSwitch, or onFragmentAdded,
 * releases what was held.
 */
package prirelor.gmmp.loaders;

import android.support.v4.app.Fragment;

import prirelor.gmmp.fragments.FragmentHooks;

import java.util.ArrayList;

/**
 * The app's loader coordinator (not the support LoaderManager). A screen that starts through
 * start() does not load at once when another registered screen is loading its own list: it is
 * handed to that screen as a PendingLoader, which runs once that list is in. Starts asked for
 * while the drawer switches screens wait for the switch to end.
 */
public class LoaderManager implements LoaderHost {
    private static LoaderManager instance;

    private final ArrayList<Fragment> fragments = new ArrayList<>();
    private final ArrayList<PendingLoader> deferred = new ArrayList<>();
    private boolean switching;

    /**
     * Created lazily on first use. After clear, the next call makes a fresh instance with empty
     * lists.
     */
    public static synchronized LoaderManager getInstance() {
        if (instance == null) {
            instance = new LoaderManager();
        }
        return instance;
    }

    /**
     * Drops the registered screens and anything waiting, with the instance itself.
     */
    public static synchronized void clear() {
        if (instance != null) {
            instance.initialize();
            instance = null;
        }
    }

    public void initialize() {
        fragments.clear();
        deferred.clear();
        switching = false;
    }

    @Override
    public void register(Fragment fragment) {
        // Registering a screen twice keeps a single entry, so it is not considered twice when
        // handing.
        if (!fragments.contains(fragment)) {
            fragments.add(fragment);
        }
    }

    public void unregister(Fragment fragment) {
        fragments.remove(fragment);
    }

    /**
     * The first load of the given screen, which must implement FragmentHooks.
     */
    public void start(Fragment fragment) {
        // A screen that does not implement FragmentHooks fails here with ClassCastException.
        PendingLoader loader = new PendingLoader((FragmentHooks) fragment);
        if (switching) {
            deferred.add(loader);
        } else {
            hand(loader, fragment);
        }
    }

    /**
     * A screen has been added: the starts held back so far go now.
     */
    public void onFragmentAdded() {
        runDeferred();
    }

    public void beginSwitch() {
        switching = true;
    }

    public void endSwitch() {
        switching = false;
        runDeferred();
    }

    private void runDeferred() {
        // The list is copied and emptied before handing, so the loop never walks a list that
        // changes under it.
        ArrayList<PendingLoader> loaders = new ArrayList<>(deferred);
        deferred.clear();
        for (PendingLoader loader : loaders) {
            hand(loader, null);
        }
    }

    private void hand(PendingLoader loader, Fragment target) {
        for (Fragment fragment : fragments) {
            // The target is skipped so a screen never holds its own first load. Deferred loaders
            // pass null, so any added screen may take them.
            if (fragment != target && fragment.isAdded() && fragment instanceof FragmentHooks) {
                ((FragmentHooks) fragment).setPendingLoader(loader);
                // Only the first eligible screen in registration order gets the loader.
                return;
            }
        }
        // With no other screen to wait on, the load runs at once with no host.
        loader.execute(null);
    }
}
