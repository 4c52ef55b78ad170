/*
 * Hosts the library's pages in a ViewPager under a sliding tab strip, in the order and with the
 * starting tab set in preferences. buildTabMap turns the order preference (default "0,1,2,3") into
 * a map from tab position to a title and a page fragment class. The pager adapter and the
 * navigation lookup both share this map. onActivityCreated styles the strip, attaches the pager
 * and selects the starting tab; after that, menu and key handling pass to whichever page is
 * current. While resumed, the fragment receives sticky NavigateEvent posts, which switch the pager
 * to the matching tab.
 */
package prirelor.gmmp.fragments;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.astuetz.PagerSlidingTabStrip;

import de.greenrobot.event.EventBus;

import prirelor.gmmp.R;
import prirelor.gmmp.events.NavigateEvent;
import prirelor.gmmp.fragments.base.FragmentEventListener;
import prirelor.gmmp.fragments.base.KeyHandler;
import prirelor.gmmp.loaders.LoaderResult;
import prirelor.gmmp.theme.ThemeManager;
import prirelor.gmmp.theme.ViewInflater;
import prirelor.gmmp.util.Preferences;

import java.util.HashMap;
import java.util.Iterator;

public class LibraryFragment
        extends Fragment
        implements KeyHandler, FragmentEventListener {
    @InjectView(R.id.slidingTabs)
    PagerSlidingTabStrip m_TabStrip;
    @InjectView(R.id.viewPager)
    ViewPager m_ViewPager;
    /**
     * Reset to -1 each time onActivityCreated runs.
     */
    int lastSelectedTab;
    LibraryPagerAdapter pagerAdapter;
    /**
     * The strip's first child, holding one view per tab. highlightTab casts each child to
     * TextView.
     */
    LinearLayout tabContainer;
    int selectedTabColor;
    /**
     * Maps each position to a pair of (title, page class). Set to null in onDestroy.
     */
    HashMap tabMap;
    private View rootView;

    /**
     * Matches a tab by title, so a target resolves to the right position whatever order the user
     * chose. For example, with order "3,0,1,2" the tabs are Albums, Tracks, Artists, Playlists, so
     * target 1 (tracks) returns position 1.
     */
    private int getTabIndexForEvent(final NavigateEvent navigateEvent) {
        String s = null;
        switch (navigateEvent.getTarget()) {
            case 1:
                s = this.getString(R.string.tracks);
                break;
            case 2:
                s = this.getString(R.string.artists);
                break;
            case 3:
                s = this.getString(R.string.albums);
                break;
        }
        if (s != null) {
            final Iterator<Integer> iterator = tabMap.keySet().iterator();
            while (iterator.hasNext()) {
                final int intValue = iterator.next();
                if (((String) ((Pair) tabMap.get(intValue)).first).equals(s)) {
                    return intValue;
                }
            }
        }
        // An unknown target, or a title that is not in the map, falls back to position 0.
        return 0;
    }

    /**
     * Relies on pages having been added under the tag "android:switcher:" plus the pager id plus
     * ":" plus the position. Returns null for a page that has not been created yet.
     */
    private Fragment getFragmentAt(final int n) {
        return this.getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewPager + ":" + n);
    }

    final void highlightTab(final int n) {
        final int tabPaddingLeftRight = m_TabStrip.getTabPaddingLeftRight();
        for (int i = 0; i < tabContainer.getChildCount(); ++i) {
            final TextView textView = (TextView) tabContainer.getChildAt(i);
            if (i == n) {
                textView.setTextColor(selectedTabColor);
            } else {
                // Unselected tabs are white at alpha 153 of 255, about 60% opacity.
                textView.setTextColor(Color.argb(153, 255, 255, 255));
            }
            // Padding is applied only to tabs whose left padding is still 0.
            if (textView.getPaddingLeft() == 0) {
                textView.setPadding(tabPaddingLeftRight, 0, tabPaddingLeftRight, 0);
            }
        }
    }

    public Fragment getCurrentFragment() {
        // Null before onCreateView has injected the pager and after onDestroyView has reset it.
        if (m_ViewPager == null) {
            return null;
        }
        return this.getFragmentAt(m_ViewPager.getCurrentItem());
    }

    @Override
    public void onLoaderResult(final LoaderResult loaderResult) {
    }

    @Override
    public boolean onKeyDown(final int n, final KeyEvent keyEvent) {
        // The cast requires every page fragment to implement KeyHandler. With no current page, the
        // key is not handled.
        final KeyHandler currentFragment = (KeyHandler) this.getCurrentFragment();
        return currentFragment != null && currentFragment.onKeyDown(n, keyEvent);
    }

    /**
     * Keys run from 0 upward in preference order. Digits 0 to 3 select Tracks, Artists, Playlists
     * and Albums; any other number stores a null pair, and Integer.valueOf throws on an entry that
     * is not a number.
     */
    public HashMap buildTabMap() {
        final String[] split = StringUtil.split(Preferences.getString(this.getActivity(), "ui_material_library_view_order", "0,1,2,3"));
        final HashMap<Integer, Pair<String, Class<?>>> hashMap = new HashMap<Integer, Pair<String, Class<?>>>();
        int length = 0;
        for (final String s : split) {
            Pair<String, Class<?>> value = null;
            switch (Integer.valueOf(s)) {
                case 0:
                    value = new Pair<String, Class<?>>(this.getString(R.string.tracks), TracksTabFragment.class);
                    break;
                case 1:
                    value = new Pair<String, Class<?>>(this.getString(R.string.artists), ArtistsTabFragment.class);
                    break;
                case 2:
                    value = new Pair<String, Class<?>>(this.getString(R.string.playlists), PlaylistsTabFragment.class);
                    break;
                case 3:
                    value = new Pair<String, Class<?>>(this.getString(R.string.albums), AlbumsTabFragment.class);
                    break;
            }
            hashMap.put(length, value);
            ++length;
        }
        return hashMap;
    }

    @Override
    public void onActivityCreated(final Bundle bundle) {
        super.onActivityCreated(bundle);
        this.selectedTabColor = ThemeManager.getInstance().getTheme().getPrimaryColor();
        this.lastSelectedTab = -1;
        this.tabMap = this.buildTabMap();
        this.pagerAdapter = new LibraryPagerAdapter(this.getChildFragmentManager(), this.tabMap);
        m_TabStrip.setAllCaps(true);
        m_TabStrip.setIndicatorColor(this.selectedTabColor);
        m_TabStrip.setUnderlineHeight(0);
        m_TabStrip.setDividerColorResource(android.R.color.transparent);
        m_TabStrip.setIndicatorHeight(this.getResources().getDimensionPixelSize(R.dimen.tab_indicator_height));
        m_TabStrip.setTextSize(this.getResources().getDimensionPixelSize(R.dimen.tab_text_size));
        m_TabStrip.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
        m_ViewPager.setAdapter(this.pagerAdapter);
        // Keeps 14 pages alive on each side, well above the count in the default order, so
        // switching tabs does not destroy page fragments.
        m_ViewPager.setOffscreenPageLimit(14);
        // Keeps the pager id equal to R.id.viewPager, which getFragmentAt builds into its tag
        // lookup.
        m_ViewPager.setId(R.id.viewPager);
        this.tabContainer = (LinearLayout) m_TabStrip.getChildAt(0);
        m_TabStrip.setOnPageChangeListener(new PageChangeListener(this));
        m_TabStrip.setViewPager(m_ViewPager);
        m_TabStrip.setTabReselectedListener(new TabReselectListener(this));
        // First maps the starting-view preference to a tab kind: 2 gives artists, 3 albums, 4
        // playlists, and anything else tracks.
        int n = 0;
        switch (Preferences.getStringAsInt(this.getActivity(), "ui_starting_view", "0")) {
            case 2:
                n = 1;
                break;
            case 3:
                n = 3;
                break;
            case 4:
                n = 2;
                break;
        }
        int n2 = 0;
        final String[] split = StringUtil.split(Preferences.getString(this.getActivity(), "ui_material_library_view_order", "0,1,2,3"));
        // Then replaces the kind with its position in the order. For example, starting view 3 and
        // order "3,0,1,2" give kind 3, found at position 0.
        for (int length = split.length, i = 0; i < length; ++i, ++n2) {
            if (Integer.parseInt(split[i]) == n) {
                n = n2;
                break;
            }
        }
        m_ViewPager.setCurrentItem(n, true);
        this.highlightTab(n);
        // Rebuilds the menu so that the selected page's items replace the previous ones.
        this.getActivity().invalidateOptionsMenu();
    }

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater menuInflater) {
        // Menu items come only from the current page, so they change with the tab.
        final Fragment currentFragment = this.getCurrentFragment();
        if (currentFragment != null) {
            currentFragment.onCreateOptionsMenu(menu, menuInflater);
        }
    }

    @Override
    public View onCreateView(final LayoutInflater layoutInflater, final ViewGroup viewGroup, final Bundle bundle) {
        this.rootView = ViewInflater.inflate(this.getActivity(), R.layout.fragment_library_container, null, false);
        ButterKnife.inject(this, this.rootView);
        return this.rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        this.tabMap = null;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        ButterKnife.reset(this);
    }

    /**
     * Delivered between onResume and onPause, and on registering, as the event is sticky: a target
     * posted before the page was created still picks its tab. The library's targets (1 to 3) are
     * removed once acted on; others are left for their page. The pager moves only if the target
     * differs from the current tab.
     */
    public void onEventMainThread(final NavigateEvent navigateEvent) {
        if (navigateEvent.getTarget() >= 1 && navigateEvent.getTarget() <= 3) {
            // Removing the sticky event stops it from re-selecting the tab on the next register.
            EventBus.getDefault().removeStickyEvent(navigateEvent);
        }
        final int currentItem = m_ViewPager.getCurrentItem();
        final int tabIndexForEvent = this.getTabIndexForEvent(navigateEvent);
        if (currentItem != tabIndexForEvent) {
            m_ViewPager.setCurrentItem(tabIndexForEvent, true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        final Fragment currentFragment = this.getCurrentFragment();
        return currentFragment != null && currentFragment.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onPause() {
        super.onPause();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Sticky registration delivers the last NavigateEvent immediately. 9 is the subscriber
        // priority. unregister in onPause ends delivery.
        EventBus.getDefault().registerSticky(this, 9);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
