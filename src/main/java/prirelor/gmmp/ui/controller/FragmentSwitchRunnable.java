/*
 * Reads the controller's activity field and then asks the controller to update its title. This
 * makes the menu and title match the newly shown view.
 */
package prirelor.gmmp.ui.controller;

/**
 * Run once the drawer has closed after a view was added: the new view's menu and title show.
 */
class FragmentSwitchRunnable implements Runnable
{
    private final DrawerUIController controller;

    FragmentSwitchRunnable(DrawerUIController controller)
    {
        this.controller = controller;
    }

    @Override
    public void run()
    {
        controller.activity.invalidateOptionsMenu();
        controller.updateTitle();
    }
}
