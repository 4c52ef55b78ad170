/*
 * Checks that StatsBackup saves the rating, play count and last-played time of tracks to an XML
 * file under external storage, and puts them back. setUp ingests two tracks and gives stats only
 * to a.mp3. STATS reads every track's uri and stats in uri order, so a whole table can be compared
 * as one list.
 */
package prirelor.gmmp.data.backup;

import static org.junit.Assert.assertEquals;
import static prirelor.gmmp.data.LibraryFiles.rows;
import static prirelor.gmmp.data.LibraryFiles.text;

import android.content.Context;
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
import prirelor.gmmp.data.ingest.MediaLibraryIngest;

@RunWith(RobolectricTestRunner.class)
public class StatsBackupTest {
    /**
     * rows joins each row's columns with "|", which gives values such as "/music/a.mp3|7|4|1234".
     */
    private static final String STATS = "SELECT track_uri, song_rating, playcount, track_last_played FROM tracks ORDER BY track_uri";

    private Context context;
    private File statsFile;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        statsFile = new File(Environment.getExternalStorageDirectory(), "gmmp/stats.xml");
        MediaLibraryIngest ingest = new MediaLibraryIngest(context);
        long album = ingest.findOrInsertAlbum("Album", 2001, null, "Band", "Band");
        ingest.addTrack("One", "Band", "", album, "Rock", 1, null, 2001, 1000, "/music/a.mp3", 0);
        ingest.addTrack("Two", "Band", "", album, "Rock", 2, null, 2001, 1000, "/music/b.mp3", 0);
        // This passes rating 3.5, play count 4 and last played 1234. The assertions read the
        // rating column as 7 for this 3.5.
        ingest.updatePlaybackStats("/music/a.mp3", 3.5f, 4, 1234L);
        ingest.close();
    }

    @After
    public void tearDown() {
        LibraryFiles.reset();
    }

    @Test
    public void backupThenRestoreBringsRatingsPlayCountsAndLastPlayedBack() {
        StatsBackup.backupStats(context);
        MediaLibraryIngest ingest = new MediaLibraryIngest(context);
        // a.mp3's stats are zeroed, so only the restore can bring back 7, 4 and 1234.
        ingest.updatePlaybackStats("/music/a.mp3", 0, 0, 0);
        ingest.close();

        StatsBackup.restoreStats(context);

        assertEquals(Arrays.asList("/music/a.mp3|7|4|1234", "/music/b.mp3|0|0|0"), rows(STATS));
    }

    @Test
    public void aBrokenOrMissingBackupChangesNothing() throws Exception {
        // The first restore runs with no stats file. The second reads XML cut off before its
        // closing tags. Neither may change a row, and b.mp3 stays at 0 despite the Rating 5 in the
        // broken file.
        StatsBackup.restoreStats(context);
        text(statsFile, "<Files><File><Uri>/music/b.mp3</Uri><Rating>5</Rating>");
        StatsBackup.restoreStats(context);

        assertEquals(Arrays.asList("/music/a.mp3|7|4|1234", "/music/b.mp3|0|0|0"), rows(STATS));
    }
}
