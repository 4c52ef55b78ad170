/*
 * Forwards ViewPager selections to the LibraryFragment, writing its lastSelectedTab field
 * directly. Scroll events are ignored.
 */
package prirelor.gmmp.fragments;

import android.support.v4.view.ViewPager;

/**
 * Colors the selected tab, remembers it, and rebuilds the menu for the new page.
 */
public class PageChangeListener implements ViewPager.OnPageChangeListener {
    private final LibraryFragment fragment;

    public PageChangeListener(LibraryFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onPageSelected(int position) {
        this.fragment.highlightTab(position);
        this.fragment.lastSelectedTab = position;
        // getActivity is null once the fragment is detached, so the menu refresh is skipped then.
        // The highlight and the remembered tab are still updated.
        if (this.fragment.getActivity() != null) {
            this.fragment.getActivity().invalidateOptionsMenu();
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
