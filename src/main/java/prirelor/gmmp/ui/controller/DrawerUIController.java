/*
 * Runs the main screen's navigation: a side drawer whose rows switch between seven content
 * fragments, a sliding panel holding the Now Playing fragment, and a mini controller bar for the
 * playing track. onCreate sets the layout, binds views, builds the drawer and its toggle, and
 * picks the starting screen. showFragment then hides the current fragment and shows or adds the
 * chosen one, tracked by currentFragmentId, where -1 stands for the expanded Now Playing panel.
 * EventBus handlers, registered between onResume and onPause, receive song, art and play-state
 * events on background threads and navigation events on the main thread. View changes from
 * background threads are posted back to the UI thread.
 */
package prirelor.gmmp.ui.controller;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;
import butterknife.OnTouch;
import butterknife.Optional;

import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelState;

import de.greenrobot.event.EventBus;
import prirelor.gmmp.R;
import prirelor.gmmp.activities.MainActivity;
import prirelor.gmmp.activities.SettingsActivity;
import prirelor.gmmp.audioengine.Tag;
import prirelor.gmmp.drawables.NavIconDrawable;
import prirelor.gmmp.data.art.ArtFileNamer;
import prirelor.gmmp.data.art.loader.ArtLoader;
import prirelor.gmmp.data.track.Song;
import prirelor.gmmp.events.ArtRefreshEvent;
import prirelor.gmmp.events.ArtUpdateEvent;
import prirelor.gmmp.events.EventPoster;
import prirelor.gmmp.events.JumpToPlayingEvent;
import prirelor.gmmp.events.NavigateEvent;
import prirelor.gmmp.events.NavigationRequestEvent;
import prirelor.gmmp.events.PlayStateEvent;
import prirelor.gmmp.events.SongChangedEvent;
import prirelor.gmmp.fragments.BrowserFragment;
import prirelor.gmmp.fragments.EffectsFragment;
import prirelor.gmmp.fragments.GenresFragment;
import prirelor.gmmp.fragments.LibraryFragment;
import prirelor.gmmp.fragments.NowPlayingFragment;
import prirelor.gmmp.fragments.PlaylistsFragment;
import prirelor.gmmp.fragments.QueueFragment;
import prirelor.gmmp.fragments.SearchFragment;
import prirelor.gmmp.fragments.base.KeyHandler;
import prirelor.gmmp.theme.ThemeColors;
import prirelor.gmmp.theme.ThemeManager;
import prirelor.gmmp.theme.ViewInflater;
import prirelor.gmmp.util.ActivityUtils;
import prirelor.gmmp.util.AnimUtil;
import prirelor.gmmp.util.Logger;
import prirelor.gmmp.util.Preferences;
import prirelor.gmmp.loaders.LoaderManager;

import java.util.ArrayList;

public class DrawerUIController implements ControllerCallbacks
{

    /**
     * Drawer row titles, indexed by drawer id 0 to 8. Entries 0 to 6 are the same string ids that
     * updateTitle uses for those fragment ids.
     */
    private static final int[] titleResIds = {
            2131231555, 2131231041,
            2131230972, 2131231147,
            2131231636, 2131231604,
            2131230926, 2131231614,
            2131230961
    };
    /**
     * Drawer row icons, indexed like titleResIds. Both arrays need an entry for every non-negative
     * id passed to addDrawerItem.
     */
    private static final int[] iconResIds = {
            2130838046, 2130838033,
            2130838016, 2130838021,
            2130838032, 2130838053, 2130837995,
            2130838054, 2130837972
    };
    @InjectView(R.id.drawer_layout)
    DrawerLayout m_DrawerLayout;
    @InjectView(R.id.left_drawer)
    ScrollView m_DrawerList;
    @InjectView(R.id.drawer_list_container)
    LinearLayout m_DrawerListContainer;
    @InjectView(R.id.sliding_layout)
    SlidingUpPanelLayout m_SlidingUpLayout;
    @InjectView(R.id.tool_panel)
    FrameLayout m_NowPlayingView;
    @InjectView(R.id.mini_controller)
    RelativeLayout m_MiniControlView;
    @InjectView(R.id.mini_controller_play)
    ImageButton m_PlayPauseButton;
    @InjectView(R.id.action_bar)
    Toolbar m_Toolbar;
    @InjectView(R.id.albumArt_Art)
    ImageView m_MiniAlbumArtButton;
    @InjectView(R.id.albumArt_ArtCrossfade)
    ImageView m_MiniAlbumArtCrossfadeButton;
    @InjectView(R.id.mini_controller_track_info)
    TextView m_MiniTrackText;
    @InjectView(R.id.mini_controller_info)
    TextView m_MiniArtistAlbumText;
    /**
     * Rows for fragment ids 0 to 6, filled by addDrawerItem and recoloured by
     * updateDrawerItemColors.
     */
    private View[] drawerItemViews;
    SlidingUpPanelLayout.PanelSlideListener panelSlideListener;
    MainActivity activity;
    ActionBarDrawerToggle drawerToggle;
    Fragment currentFragment;
    /**
     * -1 means the expanded Now Playing panel and 0 to 6 a content fragment. It is saved and
     * restored under active_fragment_id.
     */
    int currentFragmentId;
    /**
     * The screen that Back shows when the Now Playing panel is expanded; it is saved and restored
     * alongside currentFragmentId.
     */
    int lastFragmentId;
    /**
     * Set whenever showFragment adds a fragment that the FragmentManager did not hold yet.
     */
    Runnable pendingTask;
    NowPlayingFragment nowPlayingFragment;
    OnClickListener itemClickListener;
    NavIconDrawable navIcon;
    boolean drawerEnabled = true;
    /**
     * Last state taken from a PlayStateEvent, so that a repeated state does not reload the button
     * image.
     */
    private int playState;
    private Song currentSong;
    /**
     * Key of the art currently shown. It starts as "init" in onCreate, so it is non-null before
     * the first refresh.
     */
    private String currentArtKey;
    private int defaultTextColor;
    private GestureDetector gestureDetector;
    private GestureDetector.SimpleOnGestureListener gestureListener;

    /**
     * Listeners are built once here and given the controller. The gesture detector waits for
     * onCreate because it needs the activity.
     */
    public DrawerUIController()
    {
        itemClickListener = new DrawerItemClickListener(this);
        gestureListener = new DrawerGestureListener(this);
        panelSlideListener = new PanelSlideListener(this);
    }

    /**
     * Called from EventBus background threads, so this method only compares art keys and leaves
     * view work to runnables posted to the UI thread. Without force, an update is posted only when
     * the key changes. For example, with currentArtKey "init" and a null key, the third test
     * holds: null is stored and the art is cleared. A later null key then matches neither test and
     * does nothing.
     */
    private void refreshArt(boolean force)
    {
        // With no song there is nothing to look up, and the shown art is left as it is.
        if( currentSong == null )
            return;

        String artFilename = ArtFileNamer.findArtPath(activity, currentSong);
        ArtLoader loader = new ArtLoader(artFilename);

        String artKey = loader.getArtKey();

        // Refresh when forced or when the art has changed.
        if( force
                || (artKey != null && !artKey.equals(currentArtKey))
                || (currentArtKey != null && artKey == null) )
        {
            currentArtKey = artKey;

            // update the art if it is not null.
            if( currentArtKey != null )
            {
                activity.runOnUiThread(new ArtUpdateRunnable(this, loader));
            } else
            {
                activity.runOnUiThread(new ClearArtRunnable(this));
            }
        }
    }

    /**
     * Must map ids to the same classes as fragmentTag, because showFragment adds the new instance
     * under that tag and later finds it by the tag. Ids other than 0 to 6 give null.
     */
    private Fragment createFragment(int fragmentId)
    {
        switch( fragmentId )
        {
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
            case 6:
                return new EffectsFragment();
        }

        return null;
    }

    /**
     * The fragment's class name serves as its FragmentManager tag. Ids outside 0 to 6, including
     * -1, 7 and 8, give null.
     */
    String fragmentTag(int fragmentId)
    {
        Class<?> fragmentClass = null;

        switch( fragmentId )
        {
            case 0:
                fragmentClass = QueueFragment.class;
                break;
            case 1:
                fragmentClass = LibraryFragment.class;
                break;
            case 2:
                fragmentClass = BrowserFragment.class;
                break;
            case 3:
                fragmentClass = PlaylistsFragment.class;
                break;
            case 4:
                fragmentClass = GenresFragment.class;
                break;
            case 5:
                fragmentClass = SearchFragment.class;
                break;
            case 6:
                fragmentClass = EffectsFragment.class;
                break;
        }

        return fragmentClass != null ? fragmentClass.getName() : null;
    }

    /**
     * Inflates one drawer row and appends it to the container, so calls must come in display
     * order. Negative ids get a different layout with no icon, text, tag or listener. Ids 0 to 6
     * are kept in drawerItemViews for recolouring. Ids 7 and 8 are not kept; instead they write
     * their text colour into defaultTextColor, which inactive rows use later.
     */
    private void addDrawerItem(int fragmentId)
    {
        Resources res = activity.getResources();

        View item;

        if( fragmentId < 0 )
        {
            item = ViewInflater.inflate(activity, 2130903130, m_DrawerListContainer, false);
        } else
        {
            item = ViewInflater.inflate(activity, 2130903129, m_DrawerListContainer, false);

            ImageView imageView = ButterKnife.findById(item, R.id.drawer_item_image_view);
            TextView textView = ButterKnife.findById(item, R.id.drawer_item_text_view);

            Drawable drawable = res.getDrawable(iconResIds[fragmentId]);

            ThemeManager thMan = ThemeManager.getInstance();
            ThemeColors thCol = thMan.getThemeColors();

            int mode = 1;

            imageView.setImageDrawable(thCol.tint(mode, drawable, true));
            textView.setText(titleResIds[fragmentId]);

            if( fragmentId <= 6 )
            {
                drawerItemViews[fragmentId] = item;
            } else
            {
                defaultTextColor = textView.getCurrentTextColor();
            }

            // Every row shares the one itemClickListener, and the tag carries the row's fragment
            // id on the view.
            item.setTag(fragmentId);
            item.setOnClickListener(itemClickListener);
            item.setClickable(true);
        }

        m_DrawerListContainer.addView(item);
    }

    /**
     * Used after an existing fragment is shown again; of the fragment types, only a SearchFragment
     * gets onShown.
     */
    final void refreshSearchFragment()
    {
        if( (currentFragment != null) && (currentFragment instanceof SearchFragment) )
        {
            final SearchFragment sf = (SearchFragment) currentFragment;

            sf.onShown();
        }
    }

    final FragmentManager getFragmentManager()
    {
        return activity.getSupportFragmentManager();
    }

    /**
     * invalidateOptionsMenu makes onCreateOptionsMenu run again for the new currentFragment. The
     * title and highlighted row follow currentFragmentId, so that id must be set before this call.
     */
    final void closeDrawerAndRefresh()
    {
        m_DrawerLayout.closeDrawer(m_DrawerList);

        activity.invalidateOptionsMenu();

        updateTitle();
        updateDrawerItemColors();
    }

    private void setupDrawerItems()
    {
        m_DrawerList.setBackgroundColor(ThemeManager.getInstance().getThemeColors().getBackgroundColor());

        // Seven slots, one per fragment id 0 to 6.
        drawerItemViews = new View[7];

        for( int i = 0; i <= 6; i++ )
        {
            addDrawerItem(i);
        }

        // These calls set the drawer's order: the seven fragments, a row of the negative-id
        // layout, and then ids 7 and 8. showFragment treats 7 and 8 as the settings screen and the
        // activity's extra item.
        addDrawerItem(-2);
        addDrawerItem(7);
        addDrawerItem(8);

        // defaultTextColor is only set once id 8 has been added, so colouring has to come last.
        updateDrawerItemColors();
    }

    /**
     * Update the theme colours.
     */
    private void updateDrawerItemColors()
    {
        ThemeColors themeColors = ThemeManager.getInstance().getThemeColors();

        int activeColor = themeColors.getAccentColor();
        int inactiveColor = themeColors.getIconColor();

        // Only rows 0 to 6 change. The row matching currentFragmentId gets the accent colour on
        // icon and text, and the others get the icon colour and defaultTextColor. With -1, no row
        // is highlighted.
        for( int i = 0; i <= 6; i++ )
        {
            View view = drawerItemViews[i];

            ImageView imageView = ButterKnife.findById(view, R.id.drawer_item_image_view);
            TextView textView = ButterKnife.findById(view, R.id.drawer_item_text_view);

            if( currentFragmentId == i )
            {
                Drawable drawable = imageView.getDrawable();
                drawable = ViewInflater.tint(drawable, activeColor);

                imageView.setImageDrawable(drawable);
                textView.setTextColor(activeColor);
            } else
            {
                Drawable drawable = imageView.getDrawable();
                drawable = ViewInflater.tint(drawable, inactiveColor);

                imageView.setImageDrawable(drawable);
                textView.setTextColor(defaultTextColor);
            }
        }
    }

    /**
     * Update the mini control bar.
     */
    private void updateMiniControl()
    {
        String track;
        String artist;

        if( currentSong != null )
        {
            // Untagged songs take title and artist from Tag, which parses the song's string form.
            // With no song, both texts are empty.
            if( currentSong.isTagged() )
            {
                track = currentSong.getTitle();
                artist = currentSong.getArtist();
            } else
            {
                Tag tag = new Tag(currentSong.toString());

                track = tag.getTrackName();
                artist = tag.getArtist();
            }
        } else
        {
            track = artist = "";
        }

        // Callers run on EventBus background threads, so the text is set through the UI thread.
        activity.runOnUiThread(new TrackInfoRunnable(this, track, artist));
    }

    /**
     * Update the title of the application.
     */
    final void updateTitle()
    {
        String title = "";

        // Ids without a case, such as 7 or 8, leave the title empty.
        switch( currentFragmentId )
        {
            case -1:
                title = activity.getString(2131231113);
                break;
            case 0:
                title = activity.getString(2131231555);
                break;
            case 1:
                title = activity.getString(2131231041);
                break;
            case 2:
                title = activity.getString(2131230972);
                break;
            case 3:
                title = activity.getString(2131231147);
                break;
            case 4:
                title = activity.getString(2131231636);
                break;
            case 5:
                title = activity.getString(2131231604);
                break;
            case 6:
                title = activity.getString(2131230926);
                break;
        }

        ActionBar ab = activity.getSupportActionBar();
        ab.setTitle(title);
    }

    /**
     * Open the Now Playing Screen.
     */
    final void openNowPlaying()
    {
        // Expands the panel without touching currentFragmentId. Turning off the drawer indicator
        // lets navIcon, set as the home-as-up indicator in onCreate, show while it animates over
        // 500.
        m_SlidingUpLayout.setPanelState(PanelState.EXPANDED);

        drawerToggle.setDrawerIndicatorEnabled(false);

        AnimUtil.animateNavIcon(navIcon, true, 500);
    }


    @Override
    public void destroy()
    {
        // ButterKnife.reset clears the bound view fields through the injector's reset before the
        // remaining references are dropped.
        ButterKnife.reset(this);

        activity = null;
        drawerToggle = null;
        currentFragment = null;
        pendingTask = null;
        drawerItemViews = null;

        panelSlideListener = null;
        itemClickListener = null;
        gestureListener = null;
        gestureDetector = null;
    }

    /**
     * Pseudo "Switch" for Fragments.
     */
    protected void showFragment(int fragmentId)
    {
        // Exceptions from any step are logged here rather than passed to the caller.
        try
        {
            // Ids 7 and 8 open other screens and return early, so currentFragmentId and the
            // visible fragment stay as they were.
            if( fragmentId == 7 )
            {
                m_DrawerLayout.closeDrawer(m_DrawerList);

                activity.startActivity(new Intent(activity.getApplicationContext(), SettingsActivity.class));
                return;
            } else if( fragmentId == 8 )
            {
                activity.onDrawerExtraItemClicked();
                return;
            }

            currentFragmentId = fragmentId;

            // -1 only expands the Now Playing panel; currentFragment keeps the fragment that lies
            // beneath it.
            if( fragmentId == -1 )
            {
                m_SlidingUpLayout.setPanelState(PanelState.EXPANDED);

                closeDrawerAndRefresh();
                return;
            }

            String fragmentTag = fragmentTag(fragmentId);
            if( fragmentTag == null )
                return;

            FragmentManager fm = getFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();

            // Leaving Now Playing collapses the panel instead of hiding a fragment. Any other
            // current fragment is hidden in the same transaction that shows the new one.
            if( currentFragment == nowPlayingFragment )
            {
                m_SlidingUpLayout.setPanelState(PanelState.COLLAPSED);
            } else if( currentFragment != null )
            {
                ft.hide(currentFragment);
            }

            boolean shouldRefresh;

            // A fragment found by its tag was added earlier and is only shown again, and a
            // SearchFragment is refreshed after the commit. Otherwise a new instance is added to
            // content_frame, LoaderManager is told, and pendingTask is set.
            currentFragment = fm.findFragmentByTag(fragmentTag);
            if( currentFragment == null )
            {
                shouldRefresh = false;

                currentFragment = createFragment(fragmentId);

                ft.add(R.id.content_frame, currentFragment, fragmentTag);

                LoaderManager.getInstance().onFragmentAdded();

                pendingTask = new FragmentSwitchRunnable(this);
            } else
            {
                shouldRefresh = true;

                ft.show(currentFragment);
            }

            ft.commit();

            if( shouldRefresh )
            {
                refreshSearchFragment();
            }

            closeDrawerAndRefresh();
        } catch( Exception ex )
        {
            Logger.logException("DrawerUIControl", ex);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key)
    {
        // Not used.
    }

    @Override
    public void onConfigurationChanged(Configuration config)
    {
        drawerToggle.onConfigurationChanged(config);
    }

    @Override
    public void restoreInstanceState(Bundle savedInstanceState)
    {
        // With no saved values, the library (1) becomes current and the queue (0) becomes the last
        // screen.
        currentFragmentId = savedInstanceState.getInt("active_fragment_id", 1);
        lastFragmentId = savedInstanceState.getInt("active_last_fragment_id", 0);

        String tag = fragmentTag(currentFragmentId);

        FragmentManager fragmentManager = getFragmentManager();
        if( currentFragmentId == -1 )
        {
            currentFragment = nowPlayingFragment;

            nowPlayingFragment.onFragmentActivated();
        } else
            currentFragment = fragmentManager.findFragmentByTag(tag);

        // Every other fragment the manager holds is hidden in one transaction, so that only the
        // active one is visible after recreation.
        ArrayList<Fragment> fragmentsToHide = new ArrayList<Fragment>();

        for( int i = 0; i <= 6; i++ )
        {
            String fragmentTag = fragmentTag(i);
            if( fragmentTag == null || fragmentTag.equals(tag) )
                continue;

            Fragment fragment = fragmentManager.findFragmentByTag(fragmentTag);
            if( fragment == null )
                continue;

            fragmentsToHide.add(fragment);
        }

        if( fragmentsToHide.size() > 0 )
        {
            FragmentTransaction ft = fragmentManager.beginTransaction();
            for( Fragment hideFragment : fragmentsToHide )
            {
                ft.hide(hideFragment);
            }

            ft.commit();
        }

        // For -1 the panel is set up at once, in its final state: nav icon at full progress, panel
        // expanded and mini bar hidden. This is unlike the animated openNowPlaying.
        if( currentFragmentId == -1 )
        {
            drawerToggle.setDrawerIndicatorEnabled(false);

            navIcon.setProgress(1.0f);

            m_SlidingUpLayout.setPanelState(PanelState.EXPANDED);

            m_MiniControlView.setVisibility(View.INVISIBLE);
            m_NowPlayingView.setVisibility(View.VISIBLE);
        } else
        {
            m_SlidingUpLayout.setPanelState(PanelState.COLLAPSED);
        }

        closeDrawerAndRefresh();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu)
    {
        // Not used.
    }

    @Override
    public void onCreate(MainActivity activity, Bundle savedInstanceState)
    {
        this.activity = activity;

        // A non-null marker, so that the first refreshArt finding no art still posts a clear.
        currentArtKey = "init";

        // The layout must be in place before inject, which looks up the views in it.
        this.activity.setContentView(2130903074);

        ButterKnife.inject(this, activity);

        // Now Playing is a fixed fragment found by id in the layout, not one of the tagged
        // fragments.
        nowPlayingFragment = (NowPlayingFragment) getFragmentManager().findFragmentById(2131689604);

        playState = 0;

        ActionBar ab = activity.getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setDisplayShowTitleEnabled(true);

        setupDrawerItems();

        drawerToggle = new DrawerToggle(this, activity, m_DrawerLayout, m_Toolbar, 2131231078, 2131231747);
        drawerToggle.setToolbarNavigationClickListener(new NavigationClickListener(this));

        navIcon = new NavIconDrawable(this.activity, m_Toolbar.getContext());

        drawerToggle.setHomeAsUpIndicator(navIcon);
        drawerToggle.setDrawerIndicatorEnabled(true);

        m_DrawerLayout.setDrawerListener(drawerToggle);

        // Dragging the panel by touch is off, so the panel state changes only through these calls.
        m_SlidingUpLayout.setTouchEnabled(false);
        m_SlidingUpLayout.setPanelSlideListener(panelSlideListener);
        m_SlidingUpLayout.setPanelState(PanelState.COLLAPSED);

        // Only a fresh start picks a screen here.
        if( savedInstanceState == null )
        {
            int startingView = Preferences.getStringAsInt(this.activity, "ui_starting_view", "1");

            // Translate the stored starting view to a drawer position.
            if( startingView > 1 )
            {
                if( startingView < 4 )
                    startingView = 1;
                else
                    startingView -= 3;
            }

            // Starting on Now Playing still adds a hidden library fragment, so that Back, with
            // lastFragmentId 1, finds a fragment to show. A built bundle then drives
            // restoreInstanceState as if the state had been saved.
            if( startingView == -1 )
            {
                FragmentManager fm = getFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();

                Fragment libraryFragment = createFragment(1);

                ft.add(R.id.content_frame, libraryFragment, fragmentTag(1));
                ft.hide(libraryFragment);

                ft.commit();

                Bundle bundle = new Bundle();
                bundle.putInt("active_fragment_id", -1);
                bundle.putInt("active_last_fragment_id", 1);

                restoreInstanceState(bundle);
            } else
            {
                showFragment(startingView);
            }
        }

        // Created last; until then onGestureAreaTouch returns false.
        gestureDetector = new GestureDetector(this.activity, gestureListener);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Back first closes an open drawer and then leaves an expanded Now Playing by showing
        // lastFragmentId. Only when neither applies is the key passed on.
        if( keyCode == KeyEvent.KEYCODE_BACK )
        {
            if( m_DrawerLayout.isDrawerOpen(m_DrawerList) )
            {
                m_DrawerLayout.closeDrawer(m_DrawerList);
                return true;
            } else if( m_SlidingUpLayout.getPanelState() == PanelState.EXPANDED )
            {
                AnimUtil.animateNavIcon(navIcon, false, 500);

                showFragment(lastFragmentId);

                return true;
            }
        }

        // currentFragment must implement KeyHandler for this cast. When there is no fragment, the
        // key is reported as not handled.
        if( currentFragment != null )
        {
            KeyHandler handler = (KeyHandler) currentFragment;
            return handler.onKeyDown(keyCode, event);
        } else
            return false;
    }

    @Override
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu)
    {
        // The menu is rebuilt on each call and stays empty while the drawer is open.
        menu.clear();

        boolean drawerOpen = m_DrawerLayout.isDrawerOpen(m_DrawerList);
        if( !drawerOpen && (currentFragment != null) )
        {
            currentFragment.onCreateOptionsMenu(menu, inflater);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The drawer toggle sees the item first, which covers the toolbar's home button.
        boolean handled = drawerToggle.onOptionsItemSelected(item);
        if( !handled )
        {
            handled = currentFragment.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    public void onPause()
    {
        // Unregistering here pairs with the registration in onResume, so handlers get events only
        // while the screen is resumed.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // Keys must match the ones read in restoreInstanceState.
        outState.putInt("active_fragment_id", currentFragmentId);
        outState.putInt("active_last_fragment_id", lastFragmentId);
    }

    @Override
    public void onResume()
    {
        // Registers with EventBus priority 10.
        EventBus.getDefault().register(this, 10);
    }

    @Override
    public void onPostCreate()
    {
        drawerToggle.syncState();
    }

    /**
     * Switches to the next view in the cycle.
     */
    @Override
    public void showNextView()
    {
        int newFragment;

        // Traced from the library, the cycle is 1, -1, 0, 2, 3, 4, 5, 6 and back to 1, so every
        // screen is visited once per lap.
        switch( currentFragmentId )
        {
            default:
                newFragment = currentFragmentId + 1;
                break;
            case 0:
                newFragment = 2;
                break;
            case 1:
                newFragment = -1;
                break;
            case 6:
                newFragment = 1;
                break;
        }

        LoaderManager.getInstance().beginSwitch();
        showFragment(newFragment);
        LoaderManager.getInstance().endSwitch();
    }

    /** The drawer takes the theme's colours again. */
    @Override
    public void refresh()
    {
        m_DrawerList.setBackgroundColor(ThemeManager.getInstance().getThemeColors().getBackgroundColor());
        updateDrawerItemColors();
    }

    /**
     * Optional: the layout may lack this button, and injection then skips the binding instead of
     * failing.
     */
    @OnClick(R.id.mini_controller_next)
    @Optional
    protected void onClickMiniNext()
    {
        EventPoster.post(4);
    }

    @OnClick(R.id.mini_controller_play)
    protected void onClickMiniPlayPause()
    {
        EventPoster.post(3);
    }

    /**
     * Optional for the same reason as the next button.
     */
    @OnClick(R.id.mini_controller_previous)
    @Optional
    protected void onClickMiniPrevious()
    {
        EventPoster.post(5);
    }

    public void onEventBackgroundThread(ArtRefreshEvent event)
    {
        // Forces an art update even when the key is unchanged.
        refreshArt(true);
    }

    public void onEventBackgroundThread(SongChangedEvent event)
    {
        // The song must be stored first, because refreshArt and updateMiniControl both read
        // currentSong.
        currentSong = event.getSong();

        refreshArt(false);
        updateMiniControl();
    }

    public void onEventBackgroundThread(ArtUpdateEvent event)
    {
        refreshArt(false);
    }

    public void onEventMainThread(NavigateEvent event)
    {
        // Targets 0 and 5 to 9 remove the sticky event once acted on, while 1 to 4 leave it
        // posted. Targets 1 to 3 all lead to the library.
        switch( event.getTarget() )
        {
            case 0:
                EventBus.getDefault().removeStickyEvent(event);

                openNowPlaying();
                break;
            case 1:
            case 2:
            case 3:
                showFragment(1);
                break;
            case 4:
                showFragment(2);
                break;
            case 5:
                EventBus.getDefault().removeStickyEvent(event);

                showFragment(0);
                break;
            case 6:
                EventBus.getDefault().removeStickyEvent(event);

                showFragment(3);
                break;
            case 7:
                EventBus.getDefault().removeStickyEvent(event);

                showFragment(4);
                break;
            case 8:
                EventBus.getDefault().removeStickyEvent(event);

                showFragment(5);
                break;
            case 9:
                EventBus.getDefault().removeStickyEvent(event);

                showFragment(6);
                break;
        }
    }

    public void onEventMainThread(NavigationRequestEvent event)
    {
        // Reposted as a sticky NavigateEvent, which the handler above turns into a screen change.
        EventBus.getDefault().postSticky(event.toNavigateEvent());
    }

    /** The queue, which shows the playing row. */
    public void onEventMainThread(JumpToPlayingEvent event)
    {
        // Target 5 leads to showFragment(0).
        EventBus.getDefault().postSticky(new NavigateEvent(5));
    }

    public void onEventMainThread(PlayStateEvent event)
    {
        // State 2 selects one attribute drawable and every other state the other one; a repeated
        // state changes nothing.
        int newState = event.getState();
        if( newState != playState )
        {
            playState = newState;

            if( newState != 2 )
            {
                ActivityUtils.setImageDrawable(m_PlayPauseButton, ViewInflater.resolveDrawable(activity, 2130772018));
            } else
            {
                ActivityUtils.setImageDrawable(m_PlayPauseButton, ViewInflater.resolveDrawable(activity, 2130772017));
            }
        }
    }

    @OnTouch(R.id.mini_controller)
    public boolean onGestureAreaTouch(View view, MotionEvent event)
    {
        // gestureDetector is null until the end of onCreate and again after destroy.
        if( gestureDetector != null )
        {
            return gestureDetector.onTouchEvent(event);
        } else return false;
    }
}
