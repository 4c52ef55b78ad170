/*
 * Declares the calls a host makes on a drawer screen besides key handling. It holds no state and
 * fixes no order for those calls. Each implementation decides what a call such as onHidden or
 * onShown does.
 */
package prirelor.gmmp.fragments;

import android.content.Intent;
import android.view.Menu;
import android.view.MotionEvent;

import prirelor.gmmp.fragments.base.KeyHandler;
import prirelor.gmmp.loaders.PendingLoader;

/**
 * What a drawer screen offers its host: keys (KeyHandler), intents, menu, shown and hidden,
 * touches, its title and the pending loader the LoaderManager hands it.
 */
public interface FragmentHooks extends KeyHandler {
    void handleIntent(Intent intent);

    void prepareMenu(Menu menu);

    void onHidden();

    void onShown();

    boolean onTouchEvent(MotionEvent event);

    String getTitle();

    void setPendingLoader(PendingLoader pendingLoader);
}
