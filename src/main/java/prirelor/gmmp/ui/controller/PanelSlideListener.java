/*
 * Changes DrawerUIController's package fields directly as the sliding panel moves. The expanded
 * and collapsed callbacks must stay paired: one activates the now-playing fragment and disables
 * the drawer indicator, and the other reverses both.
 */
package prirelor.gmmp.ui.controller;

import android.view.View;

import com.sothree.slidinguppanel.SlidingUpPanelLayout;

/**
 * Follows the now-playing panel: while it is open the mini controller gives way to the panel, the
 * now-playing view becomes the current one (the view it covers is kept to return to) and the nav
 * icon shows the arrow; once closed the drawer's indicator comes back.
 */
class PanelSlideListener implements SlidingUpPanelLayout.PanelSlideListener
{
    private final DrawerUIController controller;

    PanelSlideListener(DrawerUIController controller)
    {
        this.controller = controller;
    }

    @Override
    public void onPanelSlide(View panel, float slideOffset)
    {
        controller.m_NowPlayingView.setVisibility(View.VISIBLE);
        // Fades the mini controller with the slide: offset 0.25 gives alpha 0.75, and a fully open
        // panel gives 0.
        controller.m_MiniControlView.setAlpha(1.0f - slideOffset);
    }

    @Override
    public void onPanelExpanded(View panel)
    {
        controller.m_MiniControlView.setVisibility(View.INVISIBLE);
        controller.m_NowPlayingView.setVisibility(View.VISIBLE);

        // Skipped when now playing is already current, so a repeated expand neither activates the
        // fragment twice nor closes the drawer again.
        if (controller.currentFragment != controller.nowPlayingFragment) {
            // Finds which drawer view, 0 to 6, is current by comparing tags, so the back arrow can
            // return to it. With no match, lastFragmentId keeps its old value.
            for (int i = 0; i <= 6; i++) {
                if (controller.currentFragment != null
                        && controller.fragmentTag(i).equals(controller.currentFragment.getTag())) {
                    controller.lastFragmentId = i;
                }
            }

            controller.currentFragmentId = -1;
            controller.currentFragment = controller.nowPlayingFragment;
            controller.nowPlayingFragment.onFragmentActivated();
            controller.drawerToggle.setDrawerIndicatorEnabled(false);
            controller.closeDrawerAndRefresh();
        }
    }

    @Override
    public void onPanelCollapsed(View panel)
    {
        // Restores the full opacity that onPanelSlide lowered before showing the mini controller
        // again.
        controller.m_MiniControlView.setAlpha(1.0f);
        controller.m_MiniControlView.setVisibility(View.VISIBLE);
        controller.m_NowPlayingView.setVisibility(View.INVISIBLE);

        controller.nowPlayingFragment.onFragmentDeactivated();
        controller.drawerToggle.setDrawerIndicatorEnabled(true);
    }

    @Override
    public void onPanelAnchored(View panel)
    {
    }

    @Override
    public void onPanelHidden(View panel)
    {
    }
}
