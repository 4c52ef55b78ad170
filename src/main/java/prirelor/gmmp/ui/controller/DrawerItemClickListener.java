/*
 * One listener serves all drawer rows; each row's Integer tag tells showFragment which view to
 * open.
 */
package prirelor.gmmp.ui.controller;

import android.view.View;

/** A drawer row: its tag holds the drawer position to show. */
class DrawerItemClickListener implements View.OnClickListener
{
    private final DrawerUIController controller;

    DrawerItemClickListener(DrawerUIController controller)
    {
        this.controller = controller;
    }

    @Override
    public void onClick(View v)
    {
        controller.showFragment((Integer) v.getTag());
    }
}
