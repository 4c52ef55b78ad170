/*
 * Animates the controller's nav icon, then reopens lastFragmentId. That is the drawer view
 * PanelSlideListener recorded when the now-playing panel expanded.
 */
package prirelor.gmmp.ui.controller;

import android.view.View;

import prirelor.gmmp.util.AnimUtil;

/** The toolbar's arrow while now playing is open: back to the view it covers. */
class NavigationClickListener implements View.OnClickListener
{
    private final DrawerUIController controller;

    NavigationClickListener(DrawerUIController controller)
    {
        this.controller = controller;
    }

    @Override
    public void onClick(View v)
    {
        AnimUtil.animateNavIcon(controller.navIcon, false, 500);
        controller.showFragment(controller.lastFragmentId);
    }
}
