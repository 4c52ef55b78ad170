/*
 * Drives the now-playing page inside a small host activity that binds the real music service, the
 * way the main screen's panel holds it. Each test writes preferences first, then opens the host,
 * has the service play generated audio files or library tracks, and waits for the page to catch
 * up, because metadata, art and timers arrive asynchronously. Helpers read the metadata slots,
 * build and select from the page's options menu, answer its dialogs and send touches. A Listener
 * collects the bus events the page posts. Assertions check the page's views and also the service
 * state, preferences, library rows and started intents that its actions change.
 */
package prirelor.gmmp.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.PopupMenu;
import android.widget.RatingBar;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;

import de.greenrobot.event.EventBus;
import prirelor.gmmp.R;
import prirelor.gmmp.activities.BaseActivity;
import prirelor.gmmp.activities.ImageSelectorActivity;
import prirelor.gmmp.activities.LyricsActivity;
import prirelor.gmmp.activities.TagEditorActivity;
import prirelor.gmmp.core.MusicServiceBinder;
import prirelor.gmmp.core.PlaybackHost;
import prirelor.gmmp.core.PlayingServiceTestBase;
import prirelor.gmmp.data.DataManager;
import prirelor.gmmp.data.LibraryFiles;
import prirelor.gmmp.data.ingest.MediaLibraryIngest;
import prirelor.gmmp.data.track.Song;
import prirelor.gmmp.events.ArtRefreshEvent;
import prirelor.gmmp.events.JumpToPlayingEvent;
import prirelor.gmmp.events.NavigateEvent;
import prirelor.gmmp.events.NavigationRequestEvent;
import prirelor.gmmp.events.PlayStateEvent;
import prirelor.gmmp.events.PlaylistLoadEvent;
import prirelor.gmmp.events.WifiStateEvent;
import prirelor.gmmp.util.Preferences;
import prirelor.gmmp.views.RatingView;

/**
 * The now-playing page as the main screen's panel holds it: a host activity with the service
 * binder, the real service playing.
 */
@RunWith(RobolectricTestRunner.class)
public class NowPlayingFragmentTest extends PlayingServiceTestBase
{
    /** Holds the page and the service connection, as the main screen does. */
    public static class Host extends BaseActivity implements PlaybackHost
    {
        /**
         * Created in onCreate, bound from onStart and unbound in onStop, so the page sees a
         * connected service only while the activity is started; getServiceBinder hands this same
         * instance to the page.
         */
        MusicServiceBinder binder;
        /**
         * Built with the activity and kept in a field so tests can call its menu methods and
         * detach or reattach it directly.
         */
        NowPlayingFragment page = new NowPlayingFragment();

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The frame needs the mainFragment id because the transaction below places the page by
            // that id; without it the add would find no container.
            FrameLayout frame = new FrameLayout(this);
            frame.setId(R.id.mainFragment);
            setContentView(frame);
            binder = new MusicServiceBinder(getApplicationContext());
            // commitNow rather than commit makes the page's views exist as soon as onCreate
            // returns, so setup() leaves them ready to query.
            getSupportFragmentManager().beginTransaction().add(R.id.mainFragment, page).commitNow();
        }

        @Override
        public MusicServiceBinder getServiceBinder() {
            return binder;
        }

        @Override
        protected void onStart() {
            super.onStart();
            // Binding on start and unbinding on stop pairs each bind with exactly one unbind
            // across repeated start and stop cycles.
            binder.bind();
        }

        @Override
        protected void onStop() {
            super.onStop();
            binder.unbind();
        }
    }

    /**
     * Set by open(); every helper reaches the current activity through it, so open() must run
     * before any of them.
     */
    ActivityController<Host> host;

    Host open() {
        // setup() takes the activity through create, start and resume, so the service is also
        // bound by the time it returns.
        host = Robolectric.buildActivity(Host.class).setup();
        screen = host;
        // Lets the bind and the page's first refresh run before the test continues.
        idle();
        return host.get();
    }

    /**
     * Reads the text of the metadata row at index, counted from zero, while the preference keys
     * count slots from one: slot(0) shows what np_metadata_slot1_2 chose. Each row must hold a
     * metadataItemTextView or this throws.
     */
    String slot(int index) {
        LinearLayout root = (LinearLayout) host.get().findViewById(R.id.m_MetadataRoot);
        TextView text = (TextView) root.getChildAt(index).findViewById(R.id.metadataItemTextView);
        return text.getText().toString();
    }

    @Test
    public void showsThePlayingTrackInItsSlotsWithTheArtBesideIt() throws Exception {
        File a = wav("Album/a.wav", 2, "ARTIST", "Ann", "TITLE", "Song A", "ALBUM", "First", "TRACK", "3", "YEAR", "1999");
        png(new File(a.getParentFile(), "cover.jpg"));
        // Each slot preference holds a field code; the asserts below show what each code displays
        // for this file.
        Preferences.putString(app, "np_metadata_slot1_2", "0");
        Preferences.putString(app, "np_metadata_slot2_2", "1");
        Preferences.putString(app, "np_metadata_slot3_2", "2");
        Preferences.putString(app, "np_metadata_slot4_2", "23");
        // The custom format fills its placeholders from the tags: TRACK 3, TITLE Song A and YEAR
        // 1999 give 3. Song A (1999), which the fourth slot shows.
        Preferences.putString(app, "np_metadata_custom1", "%track%. %title% (%year%)");
        Preferences.putString(app, "np_metadata_slot5_2", "7");
        Preferences.putString(app, "np_metadata_slot6_2", "19");
        open();
        service.get().postPlayFile(a);
        idle();

        // Waits on the file-name slot and the custom slot together, because the slots fill
        // asynchronously; the plain asserts after it then read settled text.
        await(() -> slot(5).equals("a.wav") && slot(3).length() > 0);
        assertEquals("Ann", slot(0));
        assertEquals("Song A", slot(1));
        assertEquals("First", slot(2));
        assertEquals("3. Song A (1999)", slot(3));
        // The fifth slot shows position over queue length, and with one file queued that is 1 / 1.
        assertEquals("1 / 1", slot(4));
        ImageView art = (ImageView) host.get().findViewById(R.id.m_AlbumArt);
        // Art loads separately from the text, so it needs its own wait.
        await(() -> art.getDrawable() != null);
    }

    @Test
    public void followsSongChangesAndShowsTheDefaultCoverWithoutArt() throws Exception {
        File a = wav("A/a.wav", 2, "TITLE", "Song A");
        // Only folder A gets a picture, so song B has no art of its own.
        png(new File(a.getParentFile(), "folder.png"));
        File b = wav("B/b.wav", 2, "TITLE", "Song B");
        Preferences.putString(app, "np_metadata_slot1_2", "1");
        // With this on, a song without art shows a generated default cover instead of an empty
        // view.
        Preferences.putBoolean(app, "np_show_default_album_cover", true);
        open();
        ImageView art = (ImageView) host.get().findViewById(R.id.m_AlbumArt);
        service.get().postPlayFile(a);
        // Enqueued after a so that the next action below moves to b.
        service.get().postEnqueueFile(b);
        idle();
        await(() -> slot(0).equals("Song A") && art.getDrawable() != null);

        service.get().postNextAction();
        idle();
        await(() -> slot(0).equals("Song B"));
        // The default cover is one solid colour; the art found is the album's picture.
        await(() -> defaultCover(art));

        // Art chosen later for the album shows when the chooser says so.
        png(new File(b.getParentFile(), "cover.jpg"));
        // Tells the page that art at this path changed; the wait below passes only once the view
        // swaps the default cover for the new picture.
        ArtRefreshEvent.post(new File(b.getParentFile(), "cover.jpg").getAbsolutePath());
        await(() -> art.getDrawable() instanceof BitmapDrawable && !defaultCover(art));
    }

    /**
     * Tells the default cover from real art by the top-left pixel of the bitmap: the default is
     * one solid colour, so a single pixel is enough to recognise it. Any drawable that is not a
     * bitmap gives false.
     */
    private static boolean defaultCover(ImageView art) {
        return art.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) art.getDrawable()).getBitmap().getPixel(0, 0) == 0xFF5D4037;
    }

    @Test
    public void libraryTrackShowsWhatTheLibraryKnowsAndTakesANewRating() throws Exception {
        // The comment lives only in the file's tags, while the other slots come from the library
        // row added below, so both sources must be read.
        File b = wav("B/b.wav", 3, "COMMENT", "tagged note");
        MediaLibraryIngest ingest = new MediaLibraryIngest(app);
        long album = ingest.findOrInsertAlbum("Second", 2001, null, "Bob", "Various");
        ingest.addTrack("Song B", "Bob", "Various", album, "Jazz", 4, 1, 2001, 3000, b.getAbsolutePath(), 8);
        ingest.close();
        // One field code per slot; the loop writes them to keys slot1_2 through slot6_2.
        String[] slots = {"12", "3", "21", "22", "20", "10"};
        for (int i = 0; i < 6; i++) {
            Preferences.putString(app, "np_metadata_slot" + (i + 1) + "_2", slots[i]);
        }
        open();
        // Playing the library's Song rather than the bare file makes the page show library fields.
        Song song = DataManager.getInstance().getMusicSource().getAlbumTracks(app, album).get(0);
        service.get().postPlayTrack(song);
        idle();

        await(() -> slot(5).equals("4. Song B"));
        assertEquals("Various", slot(0));
        assertEquals("Jazz", slot(1));
        // Read back from the table rather than fixed, so the check holds whatever count the
        // library has reached.
        assertEquals(LibraryFiles.rows("SELECT playcount FROM tracks").get(0), slot(3));
        assertEquals("tagged note", slot(4));
        RatingView stars = (RatingView) host.get().findViewById(R.id.ratingView);
        // The stars fill in only after the song loads, so they need a wait.
        await(() -> stars.getRating() == 4f);

        // Clicking the stars opens a dialog with its own rating bar; setting that bar and pressing
        // OK writes the new rating.
        stars.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((RatingBar) dialog.findViewById(R.id.newRatingRatingBar)).setRating(2.5f);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // The library keeps twice the star count, so 2.5 stars are stored as 5.
        assertEquals("5", LibraryFiles.rows("SELECT song_rating FROM tracks").get(0));
        assertEquals(2.5f, stars.getRating(), 0f);
    }

    /** The menu the main screen builds from the page, as its drawer controller does. */
    Menu menu() {
        // The PopupMenu only supplies an empty Menu to fill; its anchor just has to be a view of
        // the host.
        Menu menu = new PopupMenu(host.get(), host.get().findViewById(R.id.m_MetadataRoot)).getMenu();
        // The page adds its items and sets their visibility here, so each call reflects the
        // preferences and state at that moment.
        host.get().page.onCreateOptionsMenu(menu, host.get().getMenuInflater());
        return menu;
    }

    void select(int id) {
        Menu menu = menu();
        // A fresh menu is built for each selection, and the page must report the item as handled.
        assertTrue(host.get().page.onOptionsItemSelected(menu.findItem(id)));
        // Runs the main looper so any dialog or toast the item shows exists before the test reads
        // it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    AlertDialog dialog() {
        // Returns only the most recently shown dialog, so call it right after the action that
        // opens one.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Presses OK on the number picker the item opened, at the value shown for value. */
    void pick(String value) {
        AlertDialog dialog = dialog();
        // The picker sits somewhere inside the dialog's view tree, so it is searched for by type.
        NumberPicker picker = (NumberPicker) find(dialog.getWindow().getDecorView(), NumberPicker.class);
        // Chooses by displayed label, not raw value: the label's index becomes the picker value,
        // and a label missing from the list gives -1.
        picker.setValue(java.util.Arrays.asList(picker.getDisplayedValues()).indexOf(value));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * Depth-first search in pre-order: the view itself, then each child subtree in turn. Returns
     * the first view of the given type, or null if there is none.
     */
    static View find(View view, Class<?> type) {
        if (type.isInstance(view)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void menuShowsTheChosenActionsAndEachDoesItsJob() throws Exception {
        // Sixty seconds long so that the later seek to 42 s lands inside the track.
        File a = wav("A/a.wav", 60);
        open();
        service.get().postPlayFile(a);
        idle();
        Menu menu = menu();
        // For a plain file these items stay hidden under default settings; the library test shows
        // the equalizer item appearing for a library track.
        assertTrue(menu.findItem(R.id.nowPlayingShuffle).isVisible());
        assertFalse(menu.findItem(R.id.nowPlayingEqualizer).isVisible());
        assertFalse(menu.findItem(R.id.nowPlayingRate).isVisible());
        assertFalse(menu.findItem(R.id.nowPlayingExit).isVisible());
        assertFalse(menu.findItem(R.id.nowPlayingCast).isVisible());

        select(R.id.nowPlayingShuffle);
        // The second choice in the shuffle list stores mode 1.
        shadowOf(dialog()).clickOnItem(1);
        assertEquals("1", Preferences.getString(app, "gen_shuffle_mode", "0"));

        select(R.id.nowPlayingRepeat);
        // The item with id nowPlayingRepeat toggles the favourite, as its toast and its changed
        // title show.
        assertEquals("Added to favourites", ShadowToast.getTextOfLatestToast());
        assertEquals("Remove from favourites", menu().findItem(R.id.nowPlayingRepeat).getTitle().toString());

        select(R.id.nowPlayingCrossfade);
        // The nowPlayingCrossfade item switches repeat on, as its toast shows.
        assertEquals("Repeat on", ShadowToast.getTextOfLatestToast());

        select(R.id.nowPlayingTimer);
        pick("45");
        assertTrue(service.get().isSleepTimerSet());
        // Choosing the timer again while one is running opens a dialog whose OK cancels it.
        select(R.id.nowPlayingTimer);
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(service.get().isSleepTimerSet());

        select(R.id.nowPlayingSeek);
        AlertDialog seek = dialog();
        ((SeekBar) find(seek.getWindow().getDecorView(), SeekBar.class)).setProgress(42);
        seek.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(42000, service.get().getCurrentPosition(), 500);

        select(R.id.nowPlayingVolume);
        pick("40");
        AudioManager am = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // Picking 40 sets the music stream to 40 percent of its maximum, rounded; for example, a
        // maximum of 15 would give 6.
        assertEquals(Math.round(0.4 * am.getStreamMaxVolume(AudioManager.STREAM_MUSIC)), am.getStreamVolume(AudioManager.STREAM_MUSIC));

        select(R.id.nowPlayingDisplayFullScreen);
        assertTrue(Preferences.getBoolean(app, "np_full_screen_enabled", false));

        select(R.id.nowPlayingAlbumArt);
        // For a file with no library album, the art item starts nothing.
        assertNull(shadowOf(host.get()).getNextStartedActivity());

        select(R.id.nowPlayingOptions);
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent edit = shadowOf(host.get()).getNextStartedActivity();
        assertEquals(TagEditorActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(3, edit.getIntExtra("editor_type", 0));
        // The editor is opened for the playing file, which has no library id, so item_id is -1.
        assertEquals(-1L, edit.getLongExtra("item_id", 0));

        // With Wi-Fi and a cast device set, the cast item opens the device chooser.
        Preferences.putString(app, "cast_device_address", "127.0.0.1:9");
        // Posted as sticky, so the page sees the Wi-Fi state the next time it builds the menu.
        EventBus.getDefault().postSticky(new WifiStateEvent(true));
        assertTrue(menu().findItem(R.id.nowPlayingCast).isVisible());
        select(R.id.nowPlayingCast);
        // The chooser is a fragment that the page adds under the CAST tag.
        assertNotNull(host.get().getSupportFragmentManager().findFragmentByTag("CAST"));
    }

    @Test
    public void lyricsItemShowsThePlayingSongsLyrics() throws Exception {
        File a = wav("A/a.wav", 60, "TITLE", "Song A", "LYRICS", "Sung words");
        open();
        service.get().postPlayFile(a);
        idle();
        select(R.id.nowPlayingLyrics);
        ActivityController<LyricsActivity> lyrics =
                Robolectric.buildActivity(LyricsActivity.class, shadowOf(host.get()).getNextStartedActivity()).setup();
        WebView text = (WebView) lyrics.get().findViewById(R.id.lyricsText);
        // The lyrics load asynchronously; the title arrives in bold, and the lyric text follows in
        // the same page.
        await(() -> shadowOf(text).getLastLoadDataWithBaseURL().data.contains("<b>Song A</b>"));
        assertTrue(shadowOf(text).getLastLoadDataWithBaseURL().data.contains("Sung words"));
        lyrics.pause().stop().destroy();
    }

    String current() {
        // The string form of the current playlist entry is treated as a path, so only the file
        // name is compared.
        return new File(service.get().getPlaylist().getCurrent().toString()).getName();
    }

    /**
     * Clicks or long-clicks a control, then idles so the service has acted before the test reads
     * its state.
     */
    void press(int id, boolean longPress) {
        View button = host.get().findViewById(id);
        if (longPress) {
            button.performLongClick();
        } else {
            button.performClick();
        }
        idle();
    }

    @Test
    public void controlBarButtonsAndLongPressesDriveThePlayer() throws Exception {
        // Three folders make the queue span several directories, so long presses can be told apart
        // from plain skips.
        wav("A/a1.wav", 10);
        wav("A/a2.wav", 10);
        File b = wav("B/b1.wav", 10);
        wav("C/c1.wav", 10);
        Preferences.putBoolean(app, "np_media_controls_seek_buttons", true);
        Preferences.putString(app, "np_long_press_shuffle", "0");
        open();
        service.get().postPlayFile(b);
        idle();
        assertEquals(2, PlayStateEvent.getCurrentState());

        // One press pauses and a second resumes, so the seeks below run while playing.
        press(R.id.mediaPlayPause, false);
        assertEquals(1, PlayStateEvent.getCurrentState());
        press(R.id.mediaPlayPause, false);
        press(R.id.mediaSeekForward, false);
        // A seek-forward press moves about five seconds on from near the start.
        assertEquals(5000, service.get().getCurrentPosition(), 500);
        press(R.id.mediaSeekBack, false);
        assertEquals(0, service.get().getCurrentPosition(), 500);

        // A long press jumps by folder: forward from b1 to c1, back to b1, then back again to a1,
        // the first file of folder A. Plain presses then move one track at a time, from a1 to a2
        // and back.
        press(R.id.mediaSkipForward, true);
        assertEquals("c1.wav", current());
        press(R.id.mediaSkipBack, true);
        assertEquals("b1.wav", current());
        press(R.id.mediaSkipBack, true);
        assertEquals("a1.wav", current());
        press(R.id.mediaSkipForward, false);
        assertEquals("a2.wav", current());
        press(R.id.mediaSkipBack, false);
        assertEquals("a1.wav", current());

        press(R.id.mediaRepeat, false);
        assertEquals("1", Preferences.getString(app, "gen_repeat_mode", "0"));
        press(R.id.mediaShuffle, false);
        assertEquals("1", Preferences.getString(app, "gen_shuffle_mode", "0"));
        // A long press on shuffle with np_long_press_shuffle at 0 stores mode 2, where a plain
        // press stored 1.
        press(R.id.mediaShuffle, true);
        assertEquals("2", Preferences.getString(app, "gen_shuffle_mode", "0"));

        // A long press on play/pause leaves the state at 0, unlike the plain presses above.
        press(R.id.mediaPlayPause, true);
        assertEquals(0, PlayStateEvent.getCurrentState());
    }

    @Test
    public void seekBarAndTimeLabelsFollowThePlayer() throws Exception {
        File a = wav("A/a.wav", 100);
        open();
        service.get().postPlayFile(a);
        // The seek is posted before idling, so the labels first settle at 30 s.
        service.get().postSeekAction(30000);
        idle();
        TextView time = (TextView) host.get().findViewById(R.id.mediaRemainingTime);
        TextView total = (TextView) host.get().findViewById(R.id.mediaTotalTime);
        SeekBar bar = (SeekBar) host.get().findViewById(R.id.mediaSeeker);
        // The 100 s file shows 1:40 as its total, and the main seek bar counts tenths of a second,
        // so 30 s is progress 300.
        await(() -> time.getText().toString().equals("0:30"));
        assertEquals("1:40", total.getText().toString());
        assertEquals(300, bar.getProgress());

        // Mode 1 turns the left label into time remaining, so 100 - 30 = 70 s shows as -1:10; mode
        // 2 moves the remaining time to the right label instead.
        Preferences.putString(app, "np_show_time_remaining2", "1");
        await(() -> time.getText().toString().equals("-1:10"));
        Preferences.putString(app, "np_show_time_remaining2", "2");
        await(() -> total.getText().toString().equals("-1:10"));

        // A rebuilt bar keeps its timer running.
        Preferences.putBoolean(app, "np_media_controls_seek_buttons", true);
        // Changing that preference rebuilds the control bar, so its views are looked up again.
        SeekBar rebuilt = (SeekBar) host.get().findViewById(R.id.mediaSeeker);
        TextView newTime = (TextView) host.get().findViewById(R.id.mediaRemainingTime);
        TextView newTotal = (TextView) host.get().findViewById(R.id.mediaTotalTime);
        service.get().postSeekAction(60000);
        idle();
        // After the seek to 60 s, 40 s remain, which the rebuilt right label shows as -0:40.
        await(() -> newTotal.getText().toString().equals("-0:40"));

        // Progress 750 in tenths of a second is 75 s; the listener's stopTrackingTouch is called
        // directly, as lifting a finger would.
        rebuilt.setProgress(750);
        shadowOf(rebuilt).getOnSeekBarChangeListener().onStopTrackingTouch(rebuilt);
        idle();
        assertEquals(75000, service.get().getCurrentPosition(), 500);
        await(() -> newTime.getText().toString().equals("1:15"));
    }

    /** What the page posts for other screens to act on. */
    public static class Listener
    {
        /**
         * Holds events in arrival order; EventBus calls these onEvent methods on the posting
         * thread.
         */
        java.util.List<Object> events = new java.util.ArrayList<>();

        public void onEvent(NavigationRequestEvent e) {
            events.add(e);
        }

        public void onEvent(JumpToPlayingEvent e) {
            events.add(e);
        }
    }

    @Test
    public void libraryMenuActionsReachTheLibraryAndOtherScreens() throws Exception {
        File b = wav("B/b.wav", 30);
        MediaLibraryIngest ingest = new MediaLibraryIngest(app);
        // A library album with a track whose file is b, so the page treats the playing song as a
        // library track.
        long album = ingest.findOrInsertAlbum("Second", 2001, null, "Bob", "Bob");
        ingest.addTrack("Song B", "Bob", "", album, "Jazz", 1, 1, 2001, 30000, b.getAbsolutePath(), 8);
        ingest.close();
        Preferences.putBoolean(app, "np_media_controls_hide_shuffle_repeat", true);
        open();
        Song song = DataManager.getInstance().getMusicSource().getAlbumTracks(app, album).get(0);
        service.get().postPlayTrack(song);
        idle();
        Listener listener = new Listener();
        EventBus.getDefault().register(listener);

        assertTrue(menu().findItem(R.id.nowPlayingEqualizer).isVisible());
        select(R.id.nowPlayingEqualizer);
        // The equalizer item posts a sticky NavigateEvent rather than opening a screen itself, and
        // its target must be 9.
        assertEquals(9, EventBus.getDefault().getStickyEvent(NavigateEvent.class).getTarget());

        select(R.id.nowPlayingNavigate);
        // The navigate dialog's second choice becomes a request that the listener catches,
        // carrying the choice index and the playing song.
        shadowOf(dialog()).clickOnItem(1);
        idle();
        NavigationRequestEvent request = (NavigationRequestEvent) listener.events.get(0);
        assertEquals(1, request.getChoice());
        assertEquals(song.getId(), request.getSong().getId());
        EventBus.getDefault().unregister(listener);

        select(R.id.nowPlayingAlbumArt);
        // With a library album, the art item opens the image chooser for that album, unlike the
        // plain-file case in the menu test.
        Intent pick = shadowOf(host.get()).getNextStartedActivity();
        assertEquals(ImageSelectorActivity.class.getName(), pick.getComponent().getClassName());
        assertEquals(album, pick.getLongExtra("album_id", 0));

        select(R.id.nowPlayingRepeat);
        assertTrue(service.get().isCurrentTrackFavorite());
        select(R.id.nowPlayingBookmark);
        // The OK in the bookmark item's dialog clears the favourite that was set just before.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(service.get().isCurrentTrackFavorite());

        // The file's tags hold no rating, so the library's 4 stars go.
        select(R.id.nowPlayingSetRating);
        assertEquals("0", LibraryFiles.rows("SELECT song_rating FROM tracks").get(0));
    }

    @Test
    public void playlistLoadShowsProgressAndErrorsTellTheUser() throws Exception {
        open();
        // The first load event opens a progress dialog and the second closes it; each post is
        // followed by idling so the page's handler has run.
        EventBus.getDefault().post(new PlaylistLoadEvent(0, false));
        shadowOf(Looper.getMainLooper()).idle();
        android.app.Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        EventBus.getDefault().post(new PlaylistLoadEvent(12, false));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(progress.isShowing());

        // A negative value with the error flag set shows the err_cannot_hide message as a toast.
        EventBus.getDefault().post(new PlaylistLoadEvent(-21, true));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.err_cannot_hide), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void unreadableFileLeavesTheSlotsBlankAndARebuiltViewStillRefreshes() throws Exception {
        File bad = LibraryFiles.text(new File(music, "bad.wav"), "not audio");
        // Otherwise the shadow player has no media info for this path; a length of 1000 with no
        // preparation delay lets it prepare, so the page reaches its metadata refresh.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(bad.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
        File a = wav("a.wav", 2, "TITLE", "Song A");
        Preferences.putString(app, "np_metadata_slot1_2", "1");
        open();
        service.get().postPlayFile(a);
        idle();
        await(() -> slot(0).equals("Song A"));

        NowPlayingFragment page = host.get().page;
        // Detaching and reattaching destroys and recreates the page's view, so the refreshes that
        // follow show the new view is wired up.
        host.get().getSupportFragmentManager().beginTransaction().detach(page).commitNow();
        host.get().getSupportFragmentManager().beginTransaction().attach(page).commitNow();
        service.get().postPlayFile(bad);
        idle();
        // A file with no readable tags blanks the slot instead of keeping the previous title.
        await(() -> slot(0).equals(""));
        service.get().postPlayFile(a);
        idle();
        await(() -> slot(0).equals("Song A"));
    }

    @Test
    public void swipesHideAndShowTheBarAndALongPressAsksToJumpToThePlaying() throws Exception {
        // With this on, holding the metadata area asks to jump to the playing item.
        Preferences.putBoolean(app, "np_long_press_jump_to_playing", true);
        open();
        View area = host.get().findViewById(R.id.gestureArea);
        View bar = host.get().findViewById(R.id.mediaPlayPause);
        // A swipe up from 400 to 100 leaves an already shown bar shown; a swipe down hides it and
        // saves the hidden state in a preference.
        swipe(area, 400, 100);
        assertTrue(bar.isShown());
        swipe(area, 100, 400);
        assertFalse(bar.isShown());
        assertFalse(Preferences.getBoolean(app, "np_media_controls_visible", true));
        swipe(area, 400, 100);
        assertTrue(bar.isShown());

        Listener listener = new Listener();
        EventBus.getDefault().register(listener);
        View metadata = host.get().findViewById(R.id.m_MetadataRoot);
        // Only a down event is sent, with no up, so idling for two seconds lets the long-press
        // timeout fire.
        metadata.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 10, 10, 0));
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        assertTrue(listener.events.get(0) instanceof JumpToPlayingEvent);
        EventBus.getDefault().unregister(listener);
    }

    /**
     * Sends a down, one move at the midpoint and an up, 10 ms apart at a fixed x of 50; a fromY
     * larger than toY makes an upward swipe.
     */
    static void swipe(View view, int fromY, int toY) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, fromY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 50, (fromY + toY) / 2, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 50, toY, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
