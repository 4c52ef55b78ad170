/*
 * Drives MediaLibraryIngest directly against the library database and reads the results back
 * through LibraryFiles.rows. One test renames a misspelt artist and genre, cleans up orphans and
 * retitles a misspelt album. It expects the two albums to merge into the first, with one artist
 * left. The other test expects upgradeFileUris to canonicalise stored paths, count the rows it
 * changed and keep the "/CUE|" prefix.
 */
package prirelor.gmmp.data.ingest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static prirelor.gmmp.data.LibraryFiles.rows;
import static prirelor.gmmp.data.LibraryFiles.text;

import android.os.Environment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;

import prirelor.gmmp.data.LibraryFiles;

@RunWith(RobolectricTestRunner.class)
public class MediaLibraryIngestTest {
    private MediaLibraryIngest ingest;

    @Before
    public void setUp() {
        // Each test gets a new ingest. tearDown closes it before resetting the library files.
        ingest = new MediaLibraryIngest(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        ingest.close();
        LibraryFiles.reset();
    }

    @Test
    public void tagEditsThatMakeTwoAlbumsAlikeMergeThem() {
        long first = ingest.findOrInsertAlbum("First", 2001, null, "Band", "Band");
        long typo = ingest.findOrInsertAlbum("Frist", 2001, null, "Band", "Band");
        ingest.addTrack("One", "Band", "", first, "Rock", 1, null, 2001, 1000, "/m/a.mp3", 0);
        // The second track carries the misspelt artist "Bnad", the lower-case genre "rock" and the
        // album "Frist". Each one gets its own row.
        ingest.addTrack("Two", "Bnad", "", typo, "rock", 2, null, 2001, 1000, "/m/b.mp3", 0);

        // The misspelt artist's id is looked up by name and the artist is renamed to Band, which
        // is the name the first track already uses.
        ingest.updateArtist(Long.parseLong(rows("SELECT artist_id FROM artists WHERE artist='Bnad'").get(0)), "Band");
        ingest.updateGenre(Long.parseLong(rows("SELECT genre_id FROM genres WHERE genre='rock'").get(0)), "Rock");
        // Runs after the renames and before the album retitle. The final count of one artist row
        // shows that no second Band row is left.
        ingest.cleanupOrphans();
        ingest.updateAlbum(typo, null, null, "First", null);

        assertEquals(Arrays.asList("One|First|Band|Rock", "Two|First|Band|Rock"), rows("SELECT track_name, album, artist, genre"
                + " FROM tracks JOIN albums USING (album_id) JOIN artist_tracks USING (song_id) JOIN artists USING (artist_id)"
                + " JOIN genres USING (genre_id) ORDER BY track_name"));
        assertEquals(Arrays.asList(String.valueOf(first)), rows("SELECT album_id FROM albums"));
        assertEquals(Arrays.asList("1"), rows("SELECT count(*) FROM artists"));
    }

    @Test
    public void upgradeNormalizesPathsAndKeepsTheEmbeddedCueMark() throws Exception {
        File music = new File(Environment.getExternalStorageDirectory(), "Music");
        text(new File(music, "a.flac"), "");
        // The "sub/../" part makes this path differ from its canonical form. The folder is created
        // below so the path runs through a real directory.
        String roundabout = new File(music, "sub/../a.flac").getPath();
        new File(music, "sub").mkdirs();
        long album = ingest.findOrInsertAlbum("Album", 0, null, "Band", "Band");
        ingest.addTrack("Cue", "Band", "", album, "Rock", 1, null, 0, 1000, "/CUE|" + roundabout, 0);
        ingest.addTrack("Plain", "Band", "", album, "Rock", 1, null, 0, 1000, roundabout, 0);

        // Both tracks are stored under the roundabout path, so both are rewritten and the count is
        // 2.
        assertEquals(2, ingest.upgradeFileUris());

        String normal = new File(music, "a.flac").getCanonicalPath();
        assertEquals(Arrays.asList("/CUE|" + normal, normal), rows("SELECT track_uri FROM tracks ORDER BY track_name"));
        // trackExists finds the rewritten cue uri with its prefix still in place.
        assertTrue(ingest.trackExists("/CUE|" + normal));
    }
}
