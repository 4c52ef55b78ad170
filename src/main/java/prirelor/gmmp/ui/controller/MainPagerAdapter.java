/*
 * Maps pager positions to view ids through the array it is given, so one adapter serves any subset
 * or order of views. getItem and getPageTitle switch on the id, not the position. getPosition is
 * the reverse lookup, turning a drawer view id into a page. FragmentPagerAdapter calls getItem
 * only when it holds no fragment for a page, so each fragment here is created fresh.
 */
package prirelor.gmmp.ui.controller;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import prirelor.gmmp.R;
import prirelor.gmmp.fragments.BrowserFragment;
import prirelor.gmmp.fragments.EffectsFragment;
import prirelor.gmmp.fragments.GenresFragment;
import prirelor.gmmp.fragments.LibraryFragment;
import prirelor.gmmp.fragments.NowPlayingFragment;
import prirelor.gmmp.fragments.PlaylistsFragment;
import prirelor.gmmp.fragments.QueueFragment;
import prirelor.gmmp.fragments.SearchFragment;

/**
 * The pages of the "View Pager" layout, by the view ids the drawer uses: -1 now playing, 0 queue,
 * 1 library, 2 browser, 3 playlists, 4 genres, 5 search, 6 effects.
 */
class MainPagerAdapter extends FragmentPagerAdapter
{
    private final Context context;
    /**
     * Sets the page order: viewIds[i] is the view on page i. For example, {-1, 0, 1} puts now
     * playing first and the library third.
     */
    private final int[] viewIds;

    MainPagerAdapter(FragmentManager fm, Context context, int[] viewIds)
    {
        super(fm);
        this.context = context;
        this.viewIds = viewIds;
    }

    int getViewId(int position)
    {
        // Throws ArrayIndexOutOfBoundsException for a position outside 0 to getCount() - 1.
        return viewIds[position];
    }

    /** The page of a view, or -1 when this pager does not hold it. */
    int getPosition(int viewId)
    {
        // Linear scan that returns the first match. For example, ids {1, 3, 5} with viewId 3 give
        // 1, and viewId 4 gives -1.
        for (int i = 0; i < viewIds.length; i++) {
            if (viewIds[i] == viewId) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public int getCount()
    {
        return viewIds.length;
    }

    @Override
    public Fragment getItem(int position)
    {
        switch (viewIds[position]) {
            case -1:
                return new NowPlayingFragment();
            case 0:
                return new QueueFragment();
            case 1:
                return new LibraryFragment();
            case 2:
                return new BrowserFragment();
            case 3:
                return new PlaylistsFragment();
            case 4:
                return new GenresFragment();
            case 5:
                return new SearchFragment();
            // Id 6, and any id not listed above, gets the effects page.
            default:
                return new EffectsFragment();
        }
    }

    @Override
    public CharSequence getPageTitle(int position)
    {
        switch (viewIds[position]) {
            case -1:
                return context.getString(R.string.now_playing_title);
            case 0:
                return context.getString(R.string.drawer_queue);
            case 1:
                return context.getString(R.string.drawer_library);
            case 2:
                return context.getString(R.string.drawer_folders);
            case 3:
                return context.getString(R.string.drawer_playlists);
            case 4:
                return context.getString(R.string.drawer_genres);
            case 5:
                return context.getString(R.string.drawer_search);
            // Uses the same fallback as getItem, so a page and its title always agree.
            default:
                return context.getString(R.string.drawer_effects);
        }
    }
}
