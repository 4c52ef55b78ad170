/*
 * Finishes the lock-screen player's activity when the unlock button is pressed.
 */
package prirelor.gmmp.fragments;

import android.app.Activity;
import android.view.View;

/**
 * The lock-screen player's unlock button: closes the player screen.
 */
public class UnlockClickListener implements View.OnClickListener
{
    private final LockscreenFragment fragment;

    public UnlockClickListener(LockscreenFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        Activity activity = fragment.getActivity();
        // A detached fragment has no activity; in that case the click does nothing.
        if (activity != null) {
            activity.finish();
        }
    }
}
