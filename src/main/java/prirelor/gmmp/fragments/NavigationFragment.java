/*
 * Declares the page callbacks a drawer host makes besides key handling. Among them, each page
 * receives a LoaderRegistry to register its loaders with. No state or call order is defined here.
 */
package prirelor.gmmp.fragments;

import android.content.Intent;
import android.view.Menu;
import android.view.MotionEvent;

import prirelor.gmmp.fragments.base.KeyHandler;
import prirelor.gmmp.loaders.LoaderRegistry;

/**
 * A drawer page as its host sees it: keys (KeyHandler, which the drawer casts every page to),
 * intents, menu, being selected, shown and hidden, touches, its title and its loaders.
 */
public interface NavigationFragment extends KeyHandler {
    void onPageSelected();

    void onNewIntent(Intent intent);

    void onPrepareMenu(Menu menu);

    void onPageShown();

    void onPageHidden();

    String getTitle();

    void registerLoaders(LoaderRegistry registry);

    boolean onTouchEvent(MotionEvent event);
}
