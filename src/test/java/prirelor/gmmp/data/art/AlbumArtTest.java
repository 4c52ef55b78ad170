/*
 * Exercises album art found in two ways: an image lying in the track's folder, and art fetched
 * from a local ArtSourceServer by AlbumArtDownloadService and stored under the external files
 * folder. jpeg writes a small real JPEG, and album ingests one album holding one track at a given
 * path. The tests then check ArtLoader's keys and stamped paths, where a "|" suffix changes the
 * key but not the file path. They also check that having no source or no file gives null and
 * leaves an ImageView empty.
 */
package prirelor.gmmp.data.art;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import artsource.ArtSourceServer;
import prirelor.gmmp.data.LibraryFiles;
import prirelor.gmmp.data.art.loader.ArtLoader;
import prirelor.gmmp.data.art.path.AlbumArtPath;
import prirelor.gmmp.data.ingest.MediaLibraryIngest;
import prirelor.gmmp.util.Preferences;

/**
 * Native graphics mode makes Bitmap.compress write real JPEG bytes, so the loader has a decodable
 * file to key on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AlbumArtTest {

    /**
     * The application context, shared by every test and by the helpers.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        // Called after every test, so each test starts from the state that LibraryFiles.reset
        // leaves.
        LibraryFiles.reset();
    }

    private static File jpeg(File file) throws Exception {
        file.getParentFile().mkdirs();
        // The image is an 8 by 8 opaque red bitmap, written as JPEG at quality 90.
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xffff0000);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    private long album(String title, String track, String art) {
        MediaLibraryIngest ingest = new MediaLibraryIngest(context);
        // The art argument goes in as given. The tests pass null, so each album starts with no
        // art.
        long id = ingest.findOrInsertAlbum(title, 2001, art, "Band", "Band");
        // The track path is the only thing that ties the album to a folder on disk.
        ingest.addTrack("One", "Band", "Band", id, "Rock", 1, null, 2001, 1000, track, 0);
        ingest.close();
        return id;
    }

    @Test
    public void artBesideTheTrackIsFoundAndShown() throws Exception {
        File folder = new File(context.getCacheDir(), "music/First");
        // The name is mixed case with an upper-case extension, and getArtFile still returns this
        // file as the art.
        File cover = jpeg(new File(folder, "Cover.JPG"));
        long id = album("First", new File(folder, "01.mp3").getPath(), null);

        String art = ArtFileNamer.getArtFile(context, id, "Band", "First", false, false);
        assertEquals(cover.getAbsolutePath(), art);
        assertEquals(cover.getAbsolutePath(), new ArtLoader(art).getArtKey());
    }

    @Test
    public void downloadedArtIsStoredAndAStampMakesANewKey() throws Exception {
        File served = new File(context.getCacheDir(), "served");
        // Only "Band - Second.jpg" is served, so the album Second can get art and the album Third
        // cannot.
        jpeg(new File(served, "Band - Second.jpg"));
        ArtSourceServer server = new ArtSourceServer(served);
        try {
            // Points the art source setting at the local server, so the download service fetches
            // from it.
            Preferences.putString(context, ArtworkManager.SOURCE_SETTING, server.getAddress());
            long second = album("Second", "/m/2.mp3", null);
            long third = album("Third", "/m/3.mp3", null);
            // onHandleIntent is called directly with a null intent, so the whole download pass
            // runs before the next line.
            Robolectric.buildIntentService(AlbumArtDownloadService.class).create().get()
                    .onHandleIntent(null);

            String stored = LibraryFiles.rows("SELECT album_art FROM albums WHERE album_id=" + second).get(0);
            assertEquals(new File(context.getExternalFilesDir(null), "albumart/Band - Second.jpg").getPath(), stored);
            // No file is served for Third, so its album_art column reads as the string "null"
            // through rows.
            assertEquals("null", LibraryFiles.rows("SELECT album_art FROM albums WHERE album_id=" + third).get(0));

            ArtLoader loader = new ArtLoader(stored);
            String stamped = loader.stampedPath(42L);
            // stampedPath appends "|" and the stamp, so 42 gives the stored path followed by
            // "|42".
            assertEquals(stored + "|42", stamped);
            // Stamping an already stamped path with 43 still leaves getPath returning the bare
            // stored path.
            ArtLoader restamped = new ArtLoader(new ArtLoader(stamped).stampedPath(43L));
            assertEquals(stored, restamped.getPath());
            assertEquals(stored, new AlbumArtPath(stamped).getFilePath());
            // The file is the same, but the loader stamped 43 has a different key from the
            // unstamped one, so a cached image keyed by path is not reused.
            assertNotEquals(loader.getArtKey(), restamped.getArtKey());
        } finally {
            server.close();
        }
    }

    @Test
    public void noSourceOrNoFileGivesNoArt() {
        // No source setting has been stored in this test, so downloadArt returns null.
        assertNull(ArtworkManager.getInstance().downloadArt(context, "Band", "Second"));
        assertNull(new ArtLoader((String) null).getArtKey());
        assertNull(new ArtLoader("/no/such.jpg").getArtKey());
        ImageView view = new ImageView(context);
        // An empty path leaves the view with no drawable.
        new ArtLoader("").loadInto(view);
        assertNull(view.getDrawable());
    }
}
