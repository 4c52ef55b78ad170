/*
 * What a host needs from a screen whose list rows can be moved: the move itself, its activity and
 * its item provider.
 */
package prirelor.gmmp.fragments.base;

import android.app.Activity;

import prirelor.gmmp.adapters.base.ItemProvider;

/**
 * A list screen whose rows can be moved, seen from its host.
 */
public interface QuickNav {
    void moveItem(int from, int to);

    Activity getHostActivity();

    ItemProvider getAdapter();
}
