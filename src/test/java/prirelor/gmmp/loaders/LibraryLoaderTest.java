/*
 * Exercises the library loader and the music source over a library that the real file scanner
 * fills from tagged WAV files. `fillLibrary` is public so the screen tests can share this data
 * set. `load` runs the loader for one level and reads that level's name column, and `id` finds a
 * row id by name. `smart` evaluates smart-list rules and returns matching titles in order.
 */
package prirelor.gmmp.loaders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static prirelor.gmmp.data.LibraryFiles.wav;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.os.Environment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import prirelor.gmmp.data.DataManager;
import prirelor.gmmp.data.LibraryFiles;
import prirelor.gmmp.data.scanner.FileScanService;
import prirelor.gmmp.data.source.ContextMusicSource;
import prirelor.gmmp.data.source.MusicSource;
import prirelor.gmmp.data.smart.SmartList;
import prirelor.gmmp.data.smart.SmartRule;
import prirelor.gmmp.data.track.LibraryTrack;

@RunWith(RobolectricTestRunner.class)
public class LibraryLoaderTest {
    private Context context;
    private MusicSource source;

    /**
     * The library of the screens' tests, filled by the app's own scan: Rock (Band A: First; Band B:
     * Second), Jazz (Band C: Third), each track a tagged WAV file under Music.
     */
    public static void fillLibrary(Context context) throws Exception {
        // The library is written under the external storage Music folder, which is also the only
        // folder the scan is given.
        File music = new File(Environment.getExternalStorageDirectory(), "Music");
        String[][] tracks = {{"A one", "Band A", "First", "Rock", "1"}, {"A two", "Band A", "First", "Rock", "2"},
                {"B one", "Band B", "Second", "Rock", "1"}, {"C one", "Band C", "Third", "Jazz", "1"}};
        for (String[] t : tracks) {
            // Spaces in the title become underscores in the file name, so "A one" is stored as
            // A_one.wav.
            wav(new File(music, t[0].replace(' ', '_') + ".wav"), 1, "TITLE", t[0], "ARTIST", t[1], "ALBUM", t[2],
                    "GENRE", t[3], "TRACK", t[4]);
        }
        Intent scan = new Intent("prirelor.gmmp.filescanservice.scan").putExtra("folders", new String[]{music.getPath()});
        ServiceController<FileScanService> scanner = Robolectric.buildService(FileScanService.class, scan).create();
        scanner.startCommand(0, 1);
        // The scan runs on the service's own looper, read from a private field. Idling that looper
        // finishes the whole scan before this method returns.
        shadowOf((Looper) ReflectionHelpers.getField(scanner.get(), "mServiceLooper")).idle();
        // The source is set only after the scan, so it reads a fully written database.
        DataManager.getInstance().setMusicSource(new ContextMusicSource(context));
    }

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        fillLibrary(context);
        source = DataManager.getInstance().getMusicSource();
    }

    @After
    public void tearDown() {
        // Resets the library files written for this test, so each test scans its own set.
        LibraryFiles.reset();
    }

    /**
     * The level picks both the loader level and the column read back: 0 genre, 1 artist, 2 album,
     * 3 track_name. A value of -1 for genre, artist or album applies no filter. The cursor is
     * closed when reading ends.
     */
    private List<String> load(int level, long genre, long artist, long album) {
        LibraryLoadResult result = new LibraryLoader(context, new LibraryLoaderInfo(level, -1, genre, artist, album)).loadInBackground();
        String column = new String[]{"genre", "artist", "album", "track_name"}[level];
        List<String> names = new ArrayList<>();
        try (Cursor cursor = result.cursor) {
            while (cursor.moveToNext()) {
                names.add(cursor.getString(cursor.getColumnIndex(column)));
            }
        }
        return names;
    }

    /**
     * Scans the unfiltered cursor for that level and returns the `_id` of the first row whose name
     * matches. A name that is not found fails the test with that name.
     */
    private long id(int level, String name) {
        try (Cursor cursor = level == 0 ? source.getGenresCursor() : level == 1 ? source.getArtistsCursor(-1)
                : source.getAlbumsCursor(-1, -1)) {
            String column = new String[]{"genre", "artist", "album"}[level];
            while (cursor.moveToNext()) {
                if (name.equals(cursor.getString(cursor.getColumnIndex(column)))) {
                    return cursor.getLong(cursor.getColumnIndex("_id"));
                }
            }
        }
        throw new AssertionError(name);
    }

    @Test
    public void eachLevelIsNarrowedByTheChosenGenreArtistAndAlbum() {
        long rock = id(0, "Rock");
        long bandA = id(1, "Band A");
        assertEquals(Arrays.asList("Jazz", "Rock"), load(0, -1, -1, -1));
        // Rock narrows artists to the two bands with Rock tracks and drops Band C.
        assertEquals(Arrays.asList("Band A", "Band B"), load(1, rock, -1, -1));
        assertEquals(Arrays.asList("First", "Second"), load(2, rock, -1, -1));
        assertEquals(Arrays.asList("First"), load(2, rock, bandA, -1));
        assertEquals(Arrays.asList("A one", "A two", "B one"), load(3, rock, -1, -1));
        // The album filter works on its own: First holds just the two tracks by Band A.
        assertEquals(Arrays.asList("A one", "A two"), load(3, -1, -1, id(2, "First")));
        assertEquals(Arrays.asList("A one", "A two", "B one", "C one"), load(3, -1, -1, -1));
    }

    @Test
    public void sectionsMarkTheFirstRowOfEachLetter() {
        LibraryLoadResult result = new LibraryLoader(context, new LibraryLoaderInfo(3, -1, -1, -1, -1)).loadInBackground();
        result.cursor.close();
        // Sections map each first letter to the index of its first row in the track list. A starts
        // at 0, B at 2 after the two A tracks, and C at 3.
        assertEquals("{A=0, B=2, C=3}", result.sections.toString());
    }

    @Test
    public void tracksOfARowBecomeSongsWithTheirFiles() {
        ArrayList songs;
        try (Cursor albums = source.getAlbumsCursor(-1, -1)) {
            albums.moveToFirst();
            // The first album row is First, so its two tracks come back as songs whose text is the
            // file path.
            songs = source.getAlbumTracksForCursor(context, albums);
        }
        assertEquals(2, songs.size());
        assertTrue(songs.get(0).toString().endsWith("Music/A_one.wav"));
        assertEquals(2, source.getTracks(context, id(0, "Rock"), id(1, "Band A")).size());
        // An id with no track gives null rather than throwing.
        assertEquals(null, source.getSong(context, 999));
    }

    /**
     * The rules are copied into a fresh list. With `matchAll` false a track matching any one rule
     * is kept; with it true, every rule must match.
     */
    private List<String> smart(boolean matchAll, SmartRule... rules) {
        List<String> names = new ArrayList<>();
        for (Object song : source.getSmartListTracks(context, new SmartList("s", 2, true, 0, matchAll,
                new ArrayList<>(Arrays.asList(rules))))) {
            names.add(((LibraryTrack) song).getTitle());
        }
        return names;
    }

    @Test
    public void smartListRulesMatchTextNumbersAndDates() {
        // With any-rule matching, tracks matching either rule are combined into a single list in
        // library order.
        assertEquals(Arrays.asList("A two", "C one"), smart(false, new SmartRule(3, 5, "two", -1), new SmartRule(0, 2, "c", -1)));
        assertEquals(Arrays.asList("A two"), smart(true, new SmartRule(8, 2, "1", -1), new SmartRule(4, 0, "ROCK", -1)));
        assertEquals(4, smart(true, new SmartRule(10, 0, "1", 3)).size());
        assertEquals(0, smart(true, new SmartRule(10, 1, "1", 3)).size());
        // a number field holding no number matches nothing
        assertEquals(Arrays.asList("A two"), smart(false, new SmartRule(6, 0, "x", -1), new SmartRule(10, 0, "x", 3),
                new SmartRule(3, 0, "A two", -1)));
    }
}
