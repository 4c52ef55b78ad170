/*
 * Lets a host hand key-down events to the screen it is showing.
 */
package prirelor.gmmp.fragments.base;

import android.view.KeyEvent;

/**
 * A screen that takes the key presses its host passes on. Returning true consumes the key.
 */
public interface KeyHandler {
    boolean onKeyDown(int keyCode, KeyEvent event);
}
