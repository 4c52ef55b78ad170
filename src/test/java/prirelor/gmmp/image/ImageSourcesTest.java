/*
 * Tests two image sources. A web search runs against a local art server serving a temporary
 * folder, and its matches come back as local files with the fetched bytes. A local source lists
 * the image files in the folder of an album's tracks.
 */
package prirelor.gmmp.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentValues;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import artsource.ArtSourceServer;
import prirelor.gmmp.data.DatabaseHelper;
import prirelor.gmmp.util.Preferences;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class ImageSourcesTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Writes the text as UTF-8 and returns the same file, so a call can be nested where a path is
     * needed.
     */
    private static File write(File file, String text) throws Exception {
        Files.write(file.toPath(), text.getBytes("UTF-8"));
        return file;
    }

    @Test
    public void webSearchFetchesTheMatchingImages() throws Exception {
        File web = temp.newFolder("web");
        write(new File(web, "band-album.jpg"), "picture");
        write(new File(web, "Other Second.jpg"), "other");
        ArtSourceServer server = new ArtSourceServer(web);
        try {
            SearchImageSource source = new SearchImageSource();
            // The server's address has not been stored in preferences yet, so the search returns
            // nothing.
            assertEquals(0, source.getImages(app, "band").size());

            Preferences.putString(app, "gen_albumart_source_url", server.getAddress());
            source.setImageSize("1");
            // "Band Album" finds band-album.jpg, so the match ignores case and treats a space and
            // a hyphen alike. The other file does not match.
            ArrayList<ImageItem> items = source.getImages(app, "Band Album");
            assertEquals(1, items.size());
            assertEquals("picture", new String(Files.readAllBytes(new File(items.get(0).path).toPath()), "UTF-8"));
            assertEquals("Local image search", source.getPoweredBy());
            items = source.getImages(app, "Second");
            assertEquals("other", new String(Files.readAllBytes(new File(items.get(0).path).toPath()), "UTF-8"));
        } finally {
            // Closed in finally so a failed assertion does not leave the server running.
            server.close();
        }
    }

    @Test
    public void localImagesAreThoseBesideTheAlbumsTracks() throws Exception {
        File folder = temp.newFolder("album");
        // Only cover.JPG should count: the upper-case extension is accepted, while the text file
        // and the track file itself are left out.
        write(new File(folder, "cover.JPG"), "x");
        write(new File(folder, "notes.txt"), "x");
        ContentValues track = new ContentValues();
        track.put("album_id", 7);
        track.put("track_uri", write(new File(folder, "01.mp3"), "x").getAbsolutePath());
        DatabaseHelper.getInstance(app).getWritableDatabase().insert("tracks", null, track);
        // The shared helper is released after the direct insert, so the source under test opens
        // the database afresh.
        DatabaseHelper.releaseInstance();

        LocalImageSource source = new LocalImageSource(app, 7);
        ArrayList<ImageItem> items = source.getImages(app, null);
        assertEquals(1, items.size());
        assertTrue(items.get(0).path.endsWith("cover.JPG"));
        assertEquals(folder.getAbsolutePath(), source.getLink());
        // No track row has album id 8, so there is no folder to look in and the result is empty.
        assertEquals(0, new LocalImageSource(app, 8).getImages(app, null).size());
    }
}
