/*
 * Builds each library tab on demand from a map of tab position to title and fragment class.
 * FragmentPagerAdapter calls getItem only when no page with that tag exists yet, so an existing
 * page is reused rather than built again.
 */
package prirelor.gmmp.fragments;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.util.Pair;

import java.util.HashMap;

/**
 * The library tabs: position n shows a new instance of the class in tabMap[n], titled with its
 * string. FragmentPagerAdapter tags each page "android:switcher:<pager id>:<n>", which
 * LibraryFragment looks pages up by.
 */
public class LibraryPagerAdapter extends FragmentPagerAdapter {
    private final HashMap<Integer, Pair<String, Class<?>>> tabMap;

    /**
     * The raw HashMap is assigned unchecked. Its keys must be the Integer positions 0 to size-1,
     * or get returns null and getItem fails.
     */
    public LibraryPagerAdapter(FragmentManager fragmentManager, HashMap tabMap) {
        super(fragmentManager);
        this.tabMap = tabMap;
    }

    @Override
    public int getCount() {
        return this.tabMap.size();
    }

    @Override
    public Fragment getItem(int position) {
        try {
            // The class needs an accessible no-argument constructor. Any reflection or cast
            // failure is rethrown as an IllegalStateException.
            return (Fragment) this.tabMap.get(position).second.newInstance();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return this.tabMap.get(position).first;
    }
}
