/*
 * Runs FileScanService over a Music folder in external storage. setUp fills it with tagged and
 * untagged WAV files, an image named Folder.JPG and a folder marked with .nomedia. handle builds
 * an intent whose action is the service prefix plus a short verb, starts the service and idles the
 * service's looper, so the work is done before any assertion. The tests cover full scans, cue
 * sheets and playlist files, quick scans of one folder, removal of deleted files, the automatic
 * scan started by MusicService, and delete_all posting a command on the EventBus. Results are read
 * through rows and through the notification with id 1.
 */
package prirelor.gmmp.data.scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static prirelor.gmmp.data.LibraryFiles.rows;
import static prirelor.gmmp.data.LibraryFiles.text;
import static prirelor.gmmp.data.LibraryFiles.wav;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;

import de.greenrobot.event.EventBus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import prirelor.gmmp.core.MusicService;
import prirelor.gmmp.core.PlayingServiceTestBase;
import prirelor.gmmp.data.LibraryFiles;
import prirelor.gmmp.events.CommandEvent;

@RunWith(RobolectricTestRunner.class)
public class FileScanServiceTest {
    /**
     * Joins each track to its album, genre and artist, so one row reads
     * name|artist|album|year|genre|track number|duration.
     */
    private static final String TRACKS = "SELECT track_name, artist, album, album_year, genre, track_no, track_duration"
            + " FROM tracks JOIN albums USING (album_id) JOIN genres USING (genre_id)"
            + " JOIN artist_tracks USING (song_id) JOIN artists USING (artist_id) ORDER BY track_name";

    private Context context;
    private File music;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        music = new File(Environment.getExternalStorageDirectory(), "Music");
        // Each file here is made with 1 as the second argument, and every such track reads a
        // duration of 1000 in TRACKS.
        wav(new File(music, "rock/a.wav"), 1, "TITLE", "One", "ARTIST", "Band", "ALBUM", "First", "GENRE", "Rock", "YEAR", "2001", "TRACK", "1");
        wav(new File(music, "rock/b.wav"), 1, "TITLE", "Two", "ARTIST", "Band", "ALBUM", "First", "GENRE", "Rock", "YEAR", "2001", "TRACK", "2");
        text(new File(music, "rock/Folder.JPG"), "");
        // c.wav has no tags. The full scan stores it as "c.wav|Unknown
        // Artist|Unknown|0|Unknown|0|1000": its file name becomes the title and every other field
        // takes a default.
        wav(new File(music, "misc/c.wav"), 1);
        wav(new File(music, "hidden/e.wav"), 1, "TITLE", "Hidden");
        // The .nomedia file makes the scanner leave out this whole folder, so "Hidden" never
        // appears in the results.
        text(new File(music, "hidden/.nomedia"), "");
    }

    @After
    public void tearDown() {
        LibraryFiles.reset();
    }

    private FileScanService handle(String action, Object... extras) {
        Intent intent = new Intent("prirelor.gmmp.filescanservice." + action);
        // Extras come as name and value pairs, so the loop steps by two. An odd count throws at
        // extras[i + 1], and a value that is neither a String[] nor a Boolean must be a String or
        // the cast fails.
        for (int i = 0; i < extras.length; i += 2) {
            if (extras[i + 1] instanceof String[]) {
                intent.putExtra((String) extras[i], (String[]) extras[i + 1]);
            } else if (extras[i + 1] instanceof Boolean) {
                intent.putExtra((String) extras[i], (Boolean) extras[i + 1]);
            } else {
                intent.putExtra((String) extras[i], (String) extras[i + 1]);
            }
        }
        return handle(intent);
    }

    private FileScanService handle(Intent intent) {
        ServiceController<FileScanService> controller = Robolectric.buildService(FileScanService.class, intent).create();
        // Delivers the intent with start id 1. On its own this only queues the work.
        controller.startCommand(0, 1);
        // Reads the service's private mServiceLooper field by reflection and idles that looper, so
        // the queued intent runs now. The name has to match the field, or this fails.
        Looper worker = ReflectionHelpers.getField(controller.get(), "mServiceLooper");
        shadowOf(worker).idle();
        return controller.get();
    }

    private void fullScan() {
        // The folder is named in the wrong case, as a user may type it; the scanner finds it.
        handle("scan", "folders", new String[]{new File(music.getParentFile(), "music").getPath()});
    }

    private String notificationText() {
        Notification n = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
        return n == null ? null : n.extras.getString(Notification.EXTRA_TEXT);
    }

    @Test
    public void fullScanAddsTaggedTracksWithAlbumsArtistsGenresAndArt() throws Exception {
        // d.wav lies in the folder listed in file_ignore_folders, so the "Ignored" track must not
        // be added.
        wav(new File(music, "skip/d.wav"), 1, "TITLE", "Ignored");
        // A cue sheet beside .nomedia is left out with the rest of its folder.
        text(new File(music, "hidden/e.cue"), "FILE \"e.wav\" WAVE\n  TRACK 01 AUDIO\n    TITLE \"Cued\"\n    INDEX 01 00:00:00\n");
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("file_ignore_folders", new File(music, "skip").getPath()).commit();
        fullScan();

        assertEquals(Arrays.asList("One|Band|First|2001|Rock|1|1000", "Two|Band|First|2001|Rock|2|1000",
                "c.wav|Unknown Artist|Unknown|0|Unknown|0|1000"), rows(TRACKS));
        assertEquals(Arrays.asList("Band|First", "Unknown Artist|Unknown"), rows("SELECT artist, album FROM albumartist_albums"
                + " JOIN artists USING (artist_id) JOIN albums USING (album_id) ORDER BY album"));
        // The Folder.JPG lying beside tracks a and b becomes the album art path of First.
        assertEquals(Arrays.asList(new File(music, "rock/Folder.JPG").getPath()), rows("SELECT album_art FROM albums WHERE album='First'"));
        // The count of 3 is a, b and c. d.wav is ignored and e.wav is hidden.
        assertEquals("Scan finished: 3 tracks added", notificationText());
    }

    @Test
    public void cueSheetsBecomeTracksAndPlaylistFilesPlaylistsOnce() throws Exception {
        // The WAV supplies the artist and the genre Jazz. The cue sheet supplies the year 1999
        // from REM DATE, the album title Live, the track titles, and Guest as the performer of
        // track 2 in place of Live Band.
        wav(new File(music, "live/live.wav"), 2, "ARTIST", "Live Band", "GENRE", "Jazz");
        File cue = text(new File(music, "live/live.cue"), "REM DATE 1999\nPERFORMER \"Live Band\"\nTITLE \"Live\"\n"
                + "FILE \"live.wav\" WAVE\n  TRACK 01 AUDIO\n    TITLE \"Intro\"\n    INDEX 01 00:00:00\n"
                + "  TRACK 02 AUDIO\n    TITLE \"Song\"\n    PERFORMER \"Guest\"\n    INDEX 01 00:01:00\n");
        File playlist = text(new File(music, "lists/mix.m3u"), "../rock/a.wav\n");
        fullScan();
        // A second full scan must not duplicate anything: there are still two cue tracks and one
        // playlist row.
        fullScan();

        assertEquals(Arrays.asList("Intro|Live Band|Live|1999|Jazz|1|1000", "Song|Guest|Live|1999|Jazz|2|1000"),
                rows(TRACKS.replace("ORDER", "WHERE track_uri LIKE '%live%' ORDER")));
        // Both cue tracks store the path of the cue sheet itself as their uri.
        assertEquals(Arrays.asList(cue.getPath(), cue.getPath()), rows("SELECT track_uri FROM tracks WHERE track_uri LIKE '%live%'"));
        // The playlist row stores the file's path and its name as the display name.
        assertEquals(Arrays.asList(playlist.getPath() + "|mix.m3u"), rows("SELECT playlist_file_uri, playlist_file_display_name FROM playlist_file_table"));
    }

    @Test
    public void quickScanAddsTheNewFilesOfOneFolderOnly() throws Exception {
        fullScan();
        wav(new File(music, "rock/f.wav"), 1, "TITLE", "Three", "ARTIST", "Band", "ALBUM", "First", "YEAR", "2001");
        wav(new File(music, "rock/live/g.wav"), 1, "TITLE", "Nested");
        handle("quick_scan", "quick_scan_folder", new File(music, "rock").getPath());

        assertEquals(Arrays.asList("One|First", "Three|First", "Two|First", "c.wav|Unknown"),
                rows("SELECT track_name, album FROM tracks JOIN albums USING (album_id) ORDER BY track_name"));
    }

    @Test
    public void deleteDeadDropsMissingFilesAndTheirAlbums() {
        fullScan();
        new File(music, "misc/c.wav").delete();
        handle("delete_dead");

        assertEquals(Arrays.asList("One", "Two"), rows("SELECT track_name FROM tracks ORDER BY track_name"));
        assertEquals(Arrays.asList("First"), rows("SELECT album FROM albums"));
        assertEquals(Arrays.asList("Band"), rows("SELECT artist FROM artists"));
        assertEquals("Clean-up finished: 1 tracks removed", notificationText());
    }

    @Test
    public void playerServiceStartRunsTheQuietAutoScanOfTheFolderSettingOnceTheFirstScanWasSet() {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("file_scan_folders_string", new File(music, "rock").getPath() + "|").commit();
        // scanner_initial_scan is not set yet, so starting and releasing MusicService starts no
        // other service.
        PlayingServiceTestBase.release(Robolectric.buildService(MusicService.class).create());
        assertNull(shadowOf((Application) context).getNextStartedService());
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("scanner_initial_scan", true).commit();
        PlayingServiceTestBase.release(Robolectric.buildService(MusicService.class).create());
        // The intent MusicService started once scanner_initial_scan was true is run through
        // handle, and it scans rock only.
        handle(shadowOf((Application) context).getNextStartedService());

        assertEquals(Arrays.asList("One", "Two"), rows("SELECT track_name FROM tracks ORDER BY track_name"));
        assertNull(notificationText());
    }

    @Test
    public void deleteAllClearsTheLibraryAndTellsTheApp() {
        fullScan();
        Commands commands = new Commands();
        // Commands is registered before delete_all and unregistered in finally, so it does not
        // stay on the default bus for later tests.
        EventBus.getDefault().register(commands);
        try {
            handle("delete_all");
        } finally {
            EventBus.getDefault().unregister(commands);
        }

        assertTrue(rows("SELECT song_id FROM tracks UNION ALL SELECT album_id FROM albums UNION ALL SELECT artist_id FROM artists").isEmpty());
        // Exactly one command was posted, and its value is 101.
        assertEquals(Arrays.asList(101), commands.received);
    }

    public static class Commands {
        final List<Integer> received = new ArrayList<>();

        /**
         * EventBus finds this handler by its onEvent name and the CommandEvent parameter type.
         */
        public void onEvent(CommandEvent event) {
            received.add(event.getCommand());
        }
    }
}
