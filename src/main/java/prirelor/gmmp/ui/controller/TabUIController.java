/*
 * Builds the main screen as a ViewPager of view ids under a tab strip and keeps exactly one page
 * marked active. Tab swipes, showView, onPostCreate, restore and refresh all end in onPageShown,
 * which deactivates the last page's fragment, activates the current one, and sets the title and
 * menu. The shownPosition field is what drops repeated calls. While resumed, bus events arrive
 * here and become showView calls. Menu items and keys go to the fragment of the current page.
 */
package prirelor.gmmp.ui.controller;

import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.astuetz.PagerSlidingTabStrip;

import de.greenrobot.event.EventBus;

import prirelor.gmmp.R;
import prirelor.gmmp.activities.MainActivity;
import prirelor.gmmp.events.JumpToPlayingEvent;
import prirelor.gmmp.events.NavigateEvent;
import prirelor.gmmp.events.NavigationRequestEvent;
import prirelor.gmmp.fragments.PagerFragment;
import prirelor.gmmp.fragments.base.KeyHandler;
import prirelor.gmmp.util.Preferences;

/**
 * The "View Pager" layout: the views side by side in a pager under a tab strip, now playing
 * first. Menus and keys go to the page shown; navigation events turn to their page.
 */
public class TabUIController implements ControllerCallbacks
{
    /**
     * Pager order is this list: -1 first, then 0 to 6. Subclasses change the pages by overriding
     * getViewIds.
     */
    private static final int[] VIEW_IDS = {-1, 0, 1, 2, 3, 4, 5, 6};

    MainActivity activity;
    ViewPager pager;
    PagerSlidingTabStrip tabs;
    MainPagerAdapter adapter;
    /**
     * Position whose fragment was last activated. With -1 nothing is recorded, so the next
     * onPageShown runs even for position 0, and its deactivation lookup finds no fragment.
     */
    private int shownPosition = -1;

    protected int getLayout()
    {
        return R.layout.activity_main_pager;
    }

    protected int[] getViewIds()
    {
        return VIEW_IDS;
    }

    @Override
    public void onCreate(MainActivity activity, Bundle savedInstanceState)
    {
        this.activity = activity;

        activity.setContentView(getLayout());
        activity.getSupportActionBar().setDisplayShowTitleEnabled(true);

        pager = (ViewPager) activity.findViewById(R.id.main_pager);
        tabs = (PagerSlidingTabStrip) activity.findViewById(R.id.main_tabs);

        adapter = new MainPagerAdapter(activity.getSupportFragmentManager(), activity, getViewIds());
        pager.setAdapter(adapter);
        // Keeps every page alive off screen, so each page fragment stays in the fragment manager
        // and the tag lookups below keep finding it.
        pager.setOffscreenPageLimit(adapter.getCount());
        tabs.setViewPager(pager);
        // The strip forwards the pager's page changes to this listener, so a swipe or a tab tap
        // lands in onPageShown.
        tabs.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener()
        {
            @Override
            public void onPageSelected(int position)
            {
                onPageShown(position);
            }
        });

        // The stored starting view counts as the drawer does: -1 now playing, 0 queue, 1 to 4 the
        // library, then the browser onwards.
        if (savedInstanceState == null) {
            // Runs only on a fresh start; after recreation the pager brings back its own page.
            int startingView = Preferences.getStringAsInt(activity, "ui_starting_view", "1");
            // Drawer values 1 to 4 all fold into the single library page 1, and later values drop
            // by three. For example, 3 gives 1 and 5 gives 2, the browser. Values below 2 pass
            // unchanged.
            if (startingView > 1) {
                startingView = startingView < 4 ? 1 : startingView - 3;
            }
            showView(startingView);
        }
    }

    /** Turns to the page of the view; a view this pager does not hold leaves the page shown. */
    void showView(int viewId)
    {
        // A negative position means this pager has no page for the id, as with -1 in the split
        // layout.
        int position = adapter.getPosition(viewId);
        if (position < 0) {
            return;
        }

        // The change is not animated. onPageShown is also called directly, because no page-change
        // callback comes when the position is already current; when one does come, the
        // shownPosition guard turns the second call into a no-op.
        pager.setCurrentItem(position, false);
        onPageShown(position);
    }

    Fragment getCurrentFragment()
    {
        // Finds the fragment by the tag "android:switcher:" plus pager id and position; the result
        // is null while no fragment carries that tag.
        return activity.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.main_pager + ":" + pager.getCurrentItem());
    }

    /** The page turned to becomes the active one: title, menu and the page's own activation. */
    private void onPageShown(int position)
    {
        // Drops repeats, so a page is not activated twice in a row; refresh and restore set
        // shownPosition to -1 to get past this check.
        if (position == shownPosition) {
            return;
        }

        // When shownPosition is -1 the tag ends in ":-1", which matches nothing, so no page is
        // deactivated.
        Fragment old = activity.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.main_pager + ":" + shownPosition);
        if (old instanceof PagerFragment) {
            ((PagerFragment) old).onFragmentDeactivated();
        }

        shownPosition = position;

        // The lookup uses the pager's current item rather than position; every caller passes the
        // current item, so the two agree.
        Fragment shown = getCurrentFragment();
        if (shown instanceof PagerFragment) {
            ((PagerFragment) shown).onFragmentActivated();
        }

        activity.getSupportActionBar().setTitle(adapter.getPageTitle(position));
        // Invalidating the menu makes onCreateOptionsMenu below rebuild it for the new page.
        activity.invalidateOptionsMenu();
    }

    public void onEventMainThread(NavigateEvent event)
    {
        // The same targets as the drawer's; the library's tabs (1 to 3) and the browser (4) leave
        // the event for the page that acts on it.
        switch (event.getTarget()) {
            // Now playing is consumed: the sticky copy is removed so a subscriber that registers
            // sticky later does not get it again.
            case 0:
                EventBus.getDefault().removeStickyEvent(event);
                showView(-1);
                break;
            case 1:
            case 2:
            case 3:
                showView(1);
                break;
            case 4:
                showView(2);
                break;
            // Targets 5 to 9 are consumed and mapped to views: 5 is the queue (view 0), and 6 to 9
            // become views 3 to 6, so 7 gives view 4. Targets outside 0 to 9 are ignored.
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
                EventBus.getDefault().removeStickyEvent(event);
                showView(event.getTarget() == 5 ? 0 : event.getTarget() - 3);
                break;
        }
    }

    public void onEventMainThread(NavigationRequestEvent event)
    {
        // Posted sticky, so it comes back to the handler above through the bus and also waits for
        // pages that register later.
        EventBus.getDefault().postSticky(event.toNavigateEvent());
    }

    /** The queue, which shows the playing row. */
    public void onEventMainThread(JumpToPlayingEvent event)
    {
        // Target 5 turns the pager to view 0, and the handler removes the sticky event.
        EventBus.getDefault().postSticky(new NavigateEvent(5));
    }

    @Override
    public void onPostCreate()
    {
        // After recreation no showView ran, so this activates the restored page; on a fresh start
        // the guard makes it a no-op.
        onPageShown(pager.getCurrentItem());
    }

    @Override
    public void onResume()
    {
        // Priority 10 puts these handlers ahead of lower-priority subscribers. A plain register,
        // not registerSticky, means sticky events posted while paused are not replayed here on
        // resume.
        EventBus.getDefault().register(this, 10);
    }

    @Override
    public void onPause()
    {
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
    }

    /** The pager puts its page back itself. */
    @Override
    public void restoreInstanceState(Bundle savedInstanceState)
    {
        // Reset so the call below runs even when the restored page equals the recorded one.
        shownPosition = -1;
        onPageShown(pager.getCurrentItem());
    }

    @Override
    public void destroy()
    {
        // After this only onCreate may be called, since every other method reads these fields.
        activity = null;
        pager = null;
        tabs = null;
        adapter = null;
    }

    @Override
    public void onConfigurationChanged(Configuration config)
    {
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key)
    {
    }

    @Override
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu)
    {
        // Cleared first so items do not pile up across rebuilds. The page adds its items, then the
        // shared main_split items are added.
        menu.clear();

        Fragment fragment = getCurrentFragment();
        if (fragment != null) {
            fragment.onCreateOptionsMenu(menu, inflater);
        }

        inflater.inflate(R.menu.main_split, menu);
        return true;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu)
    {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        Fragment fragment = getCurrentFragment();
        // False when no page fragment is found or the fragment does not take the item.
        return fragment != null && fragment.onOptionsItemSelected(item);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        Fragment fragment = getCurrentFragment();
        // Only pages that implement KeyHandler see keys; for all others the key is reported
        // unhandled.
        if (fragment instanceof KeyHandler) {
            return ((KeyHandler) fragment).onKeyDown(keyCode, event);
        }
        return false;
    }

    @Override
    public void showNextView()
    {
        // Wraps around: with 8 pages, from page 7 the call turns to (7 + 1) % 8 = 0. The move is
        // animated, and the page-change listener then activates the page.
        pager.setCurrentItem((pager.getCurrentItem() + 1) % adapter.getCount(), true);
    }

    /** The shown page is activated again, with its title and menu. */
    @Override
    public void refresh()
    {
        shownPosition = -1;
        onPageShown(pager.getCurrentItem());
    }
}
