/*
 * Extends the support-library drawer toggle so that both drawer callbacks also invalidate the
 * activity's menu. The closed callback also runs the controller's pendingTask. Because of this,
 * work queued by a view switch, such as a FragmentSwitchRunnable, takes effect only once the
 * drawer is out of the way.
 */
package prirelor.gmmp.ui.controller;

import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.View;

import prirelor.gmmp.activities.MainActivity;

/**
 * The toolbar's drawer button. Opening or closing the drawer rebuilds the menu; once closed, the
 * task left by the last view switch runs.
 */
class DrawerToggle extends ActionBarDrawerToggle
{
    private final DrawerUIController controller;
    private final MainActivity activity;

    DrawerToggle(DrawerUIController controller, MainActivity activity, DrawerLayout drawerLayout, Toolbar toolbar,
                 int openDescription, int closeDescription)
    {
        super(activity, drawerLayout, toolbar, openDescription, closeDescription);
        this.controller = controller;
        this.activity = activity;
    }

    @Override
    public void onDrawerOpened(View drawerView)
    {
        super.onDrawerOpened(drawerView);
        activity.invalidateOptionsMenu();
    }

    @Override
    public void onDrawerClosed(View drawerView)
    {
        super.onDrawerClosed(drawerView);
        activity.invalidateOptionsMenu();

        Runnable task = controller.pendingTask;
        // Cleared before running, so the task runs only once, even if it causes another drawer
        // close.
        controller.pendingTask = null;
        if (task != null) {
            task.run();
        }
    }
}
