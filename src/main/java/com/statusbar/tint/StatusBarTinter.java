/*
 * Builds one view of the status bar's height when constructed and adds it, hidden, to the window's
 * decor view. After that the view is only shown, hidden or recoloured. Callers choose the colour
 * and decide when it shows.
 */
package com.statusbar.tint;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;

import com.readystatesoftware.systembartint.SystemBarTintManager;

/**
 * The system-bar tint (systembartint's SystemBarTintManager) for any window, not only the
 * activity's: a dialog window that asked for a translucent status bar gets a coloured view of the
 * status bar's height at the top of its decor view.
 */
public class StatusBarTinter {
    private final View statusBarTintView;

    public StatusBarTinter(Activity activity, Window window) {
        // The height is read through a tint manager built on the activity, not on the window
        // passed in.
        int height = new SystemBarTintManager(activity).getConfig().getStatusBarHeight();
        statusBarTintView = new View(activity);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
        // TOP gravity pins the view to the decor view's top edge, because the decor view lays its
        // children out as a frame.
        params.gravity = Gravity.TOP;
        statusBarTintView.setLayoutParams(params);
        // The view starts hidden, so no colour shows until setTintEnabled(true) is called.
        statusBarTintView.setVisibility(View.GONE);
        ((ViewGroup) window.getDecorView()).addView(statusBarTintView);
    }

    public void setTintEnabled(boolean enabled) {
        statusBarTintView.setVisibility(enabled ? View.VISIBLE : View.GONE);
    }

    public void setTintColor(int color) {
        statusBarTintView.setBackgroundColor(color);
    }
}
