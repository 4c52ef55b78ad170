/*
 * When the user taps the library tab that is already shown, scrolls that page's list back to its
 * first row.
 */
package prirelor.gmmp.fragments;

import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;

import com.astuetz.PagerSlidingTabStrip;

/**
 * Tapping the tab already shown scrolls its list back to the top.
 */
public class TabReselectListener implements PagerSlidingTabStrip.OnTabReselectedListener {
    private final LibraryFragment fragment;

    public TabReselectListener(LibraryFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onTabReselected(int position) {
        Fragment page = this.fragment.getCurrentFragment();
        // getListView needs the page's view, so pages that are not list pages, or whose view is
        // not yet created, are left alone.
        if (page instanceof ListFragment && page.getView() != null) {
            ((ListFragment) page).getListView().setSelection(0);
        }
    }
}
