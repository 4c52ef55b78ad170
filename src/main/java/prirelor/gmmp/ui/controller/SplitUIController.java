/*
 * Reuses all of the tab controller's setup, but with its own layout and a page list without -1, so
 * the pager holds no now-playing page. Now playing sits in a fixed pane that the pager's page
 * changes never reach. After the base setup, that pane's fragment is therefore activated once by
 * hand.
 */
package prirelor.gmmp.ui.controller;

import android.os.Bundle;

import prirelor.gmmp.R;
import prirelor.gmmp.activities.MainActivity;
import prirelor.gmmp.fragments.NowPlayingFragment;

/**
 * Split mode of the "View Pager" layout (ui_tablet_split_mode): now playing stays in its own
 * pane beside the pager, which holds the other views.
 */
public class SplitUIController extends TabUIController
{
    /**
     * Views 0 to 6 only; with -1 absent, showView(-1) finds no page and leaves the pager where it
     * is.
     */
    private static final int[] VIEW_IDS = {0, 1, 2, 3, 4, 5, 6};

    @Override
    protected int getLayout()
    {
        return R.layout.activity_main_split;
    }

    @Override
    protected int[] getViewIds()
    {
        return VIEW_IDS;
    }

    @Override
    public void onCreate(MainActivity activity, Bundle savedInstanceState)
    {
        super.onCreate(activity, savedInstanceState);

        // Looked up only after super.onCreate has set the content view, since the pane exists only
        // from then on.
        NowPlayingFragment nowPlaying = (NowPlayingFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.split_now_playing);
        nowPlaying.onFragmentActivated();
    }
}
