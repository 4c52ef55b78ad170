/*
 * Exercises the album-art chooser against a real one-track library written through the media
 * ingest, with the music service bound so that art changes can reach it. Each test first calls
 * album() to build the album and cover, opens the activity on that album id, and waits with
 * shown() for the background fetch to fill the pager. It then drives the save, open and delete
 * menu items and checks the albums table, the sticky ArtRefreshEvent and the activity result. The
 * spinner picks the candidate source: files beside the track, a gallery pick, a web search against
 * a local ArtSourceServer, or the stored art.
 */
package prirelor.gmmp.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static prirelor.gmmp.data.LibraryFiles.rows;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

import artsource.ArtSourceServer;
import de.greenrobot.event.EventBus;
import prirelor.gmmp.R;
import prirelor.gmmp.adapters.ImagePagerAdapter;
import prirelor.gmmp.core.MusicService;
import prirelor.gmmp.core.PlayingServiceTestBase;
import prirelor.gmmp.data.DataManager;
import prirelor.gmmp.data.LibraryFiles;
import prirelor.gmmp.data.ingest.MediaLibraryIngest;
import prirelor.gmmp.data.source.ContextMusicSource;
import prirelor.gmmp.events.ArtRefreshEvent;
import prirelor.gmmp.util.Preferences;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

/** The album-art chooser as the library and now-playing menus open it, on an album it makes. */
@RunWith(RobolectricTestRunner.class)
public class ImageSelectorActivityTest {
    /**
     * The TemporaryFolder rule gives each test a fresh root that JUnit deletes afterwards, so
     * covers, tracks and picked images never carry over between tests.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * These are set by album(). cover is the PNG in the album's folder, and album is the id the
     * ingest returned, which open() passes as the album_id extra.
     */
    private File cover;
    private long album;
    /**
     * The service is bound in album() and handed to PlayingServiceTestBase.release in tearDown.
     */
    private ServiceController<MusicService> service;

    private static File png(File file) throws Exception {
        // The parent folders are made first because callers pass nested paths such as
        // First/cover.png.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A 3 by 2 bitmap is enough to be a decodable PNG. The stored-art test later reads
            // these dimensions back as the dialog title "3 x 2".
            Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** An album of one track with a cover beside it; storedArt is its albums.album_art. */
    private void album(String storedArt) throws Exception {
        cover = png(new File(temp.getRoot(), "First/cover.png"));
        MediaLibraryIngest ingest = new MediaLibraryIngest(app);
        // storedArt becomes the album's art column. This lets the stored-art test start with art
        // already set, while the other tests pass null and start with none.
        album = ingest.findOrInsertAlbum("First", 2001, storedArt, "Band", "Band");
        ingest.addTrack("One", "Band", "Band", album, "Rock", 1, null, 2001, 1000,
                LibraryFiles.text(new File(temp.getRoot(), "First/one.mp3"), "").getPath(), 0);
        ingest.close();
        // The shared DataManager is pointed at the app's library, so the activity finds the album
        // that was just inserted.
        DataManager.getInstance().setMusicSource(new ContextMusicSource(app));
        service = PlayingServiceTestBase.bindable(app);
    }

    @After
    public void tearDown() {
        PlayingServiceTestBase.release(service);
    }

    private ImageSelectorActivity open() {
        return Robolectric.buildActivity(ImageSelectorActivity.class,
                new Intent(app, ImageSelectorActivity.class).putExtra("album_id", album)).setup().get();
    }

    /** The candidates once the fetch thread has shown them in place of those shown before. */
    private static ImagePagerAdapter shown(ImageSelectorActivity activity) throws Exception {
        return shown(activity, null);
    }

    private static ImagePagerAdapter shown(ImageSelectorActivity activity, Object before) throws Exception {
        // Polls up to 250 times, 20 ms apart (about 5 seconds). Each pass idles the main looper so
        // that posts from the fetch thread run.
        for (int i = 0; i < 250; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            ImagePagerAdapter adapter = (ImagePagerAdapter) activity.m_ImageSelectorPager.getAdapter();
            // A non-empty adapter counts only when it is a different object from before. After a
            // new search the test therefore waits for the replacement instead of accepting the old
            // results.
            if (adapter != null && adapter != before && adapter.getCount() > 0) return adapter;
            Thread.sleep(20);
        }
        throw new AssertionError("no candidates");
    }

    private static String menu(ImageSelectorActivity activity) {
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        String visible = "";
        // Builds the visible item names in a fixed order and joins them with spaces. For example,
        // the result is "save open" when only those two show and "delete" when only that one does.
        for (int id : new int[]{R.id.save, R.id.open, R.id.delete}) {
            visible += menu.findItem(id).isVisible() ? activity.getResources().getResourceEntryName(id) + " " : "";
        }
        return visible.trim();
    }

    /** Picking a candidate: confirmed, it becomes the album's art, views reload and the caller hears OK. */
    private static void use(ImageSelectorActivity activity, String path) {
        assertEquals("delete", menu(activity));
        // The menu item raises a confirmation dialog. Its positive button applies the choice, and
        // the looper idle lets the resulting posts run before the checks.
        shadowOf(activity).clickMenuItem(R.id.delete);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The refresh event is sticky, so the last posted path can be read after the fact.
        assertEquals(path, EventBus.getDefault().getStickyEvent(ArtRefreshEvent.class).getPath());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void localImageBesideTheAlbumIsUsed() throws Exception {
        album(null);
        ImageSelectorActivity activity = open();
        // With no stored art the activity opens on spinner position 1. The hyperlink shows the
        // folder the cover was found in.
        assertEquals(1, activity.m_Spinner.getSelectedItemPosition());
        assertEquals(cover.getPath(), shown(activity).getItem(0).path);
        assertEquals(cover.getParent(), activity.m_Hyperlink.getText().toString());

        use(activity, cover.getPath());
        // rows returns one entry per album row, and the single album now stores the cover's own
        // path.
        assertEquals(Arrays.asList(cover.getPath()), rows("SELECT album_art FROM albums"));
    }

    @Test
    public void galleryImageIsShownAndANonImageFallsBack() throws Exception {
        album(null);
        ImageSelectorActivity activity = open();
        // Selecting position 0 starts an ACTION_GET_CONTENT pick. receiveResult then delivers a
        // file URI as if the picker had returned it.
        activity.m_Spinner.setSelection(0);
        shadowOf(Looper.getMainLooper()).idle();
        Intent pick = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());

        File picked = png(new File(temp.getRoot(), "Pictures/pick.png"));
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        assertEquals(picked.getPath(), shown(activity).getItem(0).path);

        // The track file is not an image, so instead of showing it the activity moves the spinner
        // to position 3.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(temp.getRoot(), "First/one.mp3"))));
        assertEquals(3, activity.m_Spinner.getSelectedItemPosition());
    }

    @Test
    public void webSearchFindsTheAlbumsImage() throws Exception {
        album(null);
        File web = temp.newFolder("web");
        File found = png(new File(web, "band-first.png"));
        ArtSourceServer server = new ArtSourceServer(web);
        try {
            // The art-source preference points the web search at the local server, which serves
            // the web folder.
            Preferences.putString(app, "gen_albumart_source_url", server.getAddress());
            ImageSelectorActivity activity = open();
            activity.m_Spinner.setSelection(2);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(View.VISIBLE, activity.m_SearchLayout.getVisibility());
            // The search box is prefilled with the album's artist and then its title.
            assertEquals("Band First", activity.m_SearchEditText.getText().toString());

            // The local candidates shown first are kept, so the later shown() waits until the
            // search results replace them.
            Object local = shown(activity);
            activity.findViewById(R.id.searchButton).performClick();
            shown(activity, local);
            // The chosen web image ends up as albumart/<album id>.img in the app's files dir. The
            // matching lengths show that the served bytes were written there.
            File stored = new File(app.getFilesDir(), "albumart/" + album + ".img");
            use(activity, stored.getPath());
            assertEquals(found.length(), stored.length());
        } finally {
            // Closing the server in finally keeps it from outliving a failing test.
            server.close();
        }
    }

    /** Stored art: save re-stamps it so every view reloads it; open shows the file. */
    @Test
    public void storedArtIsRestampedAndOpened() throws Exception {
        album(png(new File(temp.getRoot(), "art/stored.png")).getPath());
        ImageSelectorActivity activity = open();
        // With art already stored the activity opens on position 3, and only save and open are
        // offered.
        assertEquals(3, activity.m_Spinner.getSelectedItemPosition());
        assertEquals("save open", menu(activity));

        shadowOf(activity).clickMenuItem(R.id.open);
        // The image dialog appears asynchronously, so the loop polls up to 100 times, 20 ms apart,
        // until a dialog exists.
        for (int i = 0; i < 100 && ShadowAlertDialog.getLatestAlertDialog() == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("3 x 2", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        shadowOf(activity).clickMenuItem(R.id.save);
        String stamped = rows("SELECT album_art FROM albums").get(0);
        // The new value starts with the stored file's path but no longer ends in .png. The path
        // has therefore been extended rather than replaced.
        assertTrue(stamped, stamped.startsWith(new File(temp.getRoot(), "art/stored.png").getPath()) && !stamped.endsWith(".png"));
        assertEquals(stamped, EventBus.getDefault().getStickyEvent(ArtRefreshEvent.class).getPath());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // Unlike confirming a candidate, save sets RESULT_OK but leaves the chooser open.
        assertFalse(activity.isFinishing());
    }
}
