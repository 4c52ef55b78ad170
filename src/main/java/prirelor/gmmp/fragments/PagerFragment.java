/*
 * Combines key handling with the calls a main screen makes on each of its pages. No state is
 * shared through it. The edge test lets the host decide whether a touch starts its own swipe
 * before the page acts on it.
 */
package prirelor.gmmp.fragments;

import android.content.Intent;
import android.view.Menu;
import android.view.MotionEvent;

import prirelor.gmmp.fragments.base.KeyHandler;
import prirelor.gmmp.loaders.LoaderHost;

/**
 * A page the main screen shows: its title, its share of keys, menu and intents, and whether it is
 * the active one.
 */
public interface PagerFragment extends KeyHandler
{
    String getNavigationTitle();

    /** True when the touch is on the page's edge, where the host's own swipe starts. */
    boolean isEdgeTouch(MotionEvent ev);

    void attachToLoader(LoaderHost loader);

    void onFragmentActivated();

    void onFragmentDeactivated();

    void onReselected();

    void onNewIntent(Intent intent);

    void onPrepareMenu(Menu menu);
}
