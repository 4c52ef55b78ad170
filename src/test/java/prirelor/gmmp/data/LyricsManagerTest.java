/*
 * Checks that lyrics lookups go through the content provider of an installed lyrics app.
 * installLyricsApp marks the package installed, registers the provider and seeds one reply row.
 * lookUp runs the manager's search and then its fetch on a worker thread and returns what fetch
 * gave. The tests expect nothing before the app is installed and a case-insensitive match once it
 * is. They expect null for another title, for a null artist and for a reply whose code is not 0.
 */
package prirelor.gmmp.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.pm.PackageInfo;
import android.net.Uri;

import com.obrelor.fetch.LyricsHelper;
import com.obrelor.fetch.LyricsResult;
import com.obrelor.on.android.LyricsProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class LyricsManagerTest {

    /** Registers the lyrics app's provider stand-in and marks the app installed, as the device would. */
    public static void installLyricsApp(String title, String artist, String reply) {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo info = new PackageInfo();
        info.packageName = "com.obrelor.on.android";
        shadowOf(app.getPackageManager()).installPackage(info);
        // The provider has to be registered before the insert below, which goes to the same
        // authority through the resolver.
        Robolectric.setupContentProvider(LyricsProvider.class, "com.jrtstudio.lyrics");
        ContentValues values = new ContentValues();
        values.put("title", title);
        values.put("artist", artist);
        // The reply is stored as a JSON string. The tests give either code 0 with a lyrics field
        // or code 2 with an error message.
        values.put("_lyric", reply);
        app.getContentResolver().insert(Uri.parse("content://com.jrtstudio.lyrics/"), values);
    }

    private static LyricsResult lookUp(final String title, final String artist) throws InterruptedException {
        // The AtomicReference carries the result from the worker thread back to the caller, and
        // join() makes sure the set happens before the get.
        final AtomicReference<LyricsResult> found = new AtomicReference<>();
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                LyricsManager manager = LyricsManager.getInstance();
                Application app = RuntimeEnvironment.getApplication();
                // The search result is passed straight into fetchLyrics, and whatever fetch
                // returns, null included, is what the assertions see.
                found.set(manager.fetchLyrics(app, manager.searchLyrics(app, title, artist)));
            }
        });
        worker.start();
        worker.join();
        return found.get();
    }

    @Test
    public void lyricsComeFromTheInstalledApp() throws Exception {
        // No app is installed yet, so the lookup gives null.
        assertNull(lookUp("Song", "Band"));
        installLyricsApp("Song", "Band", "{\"code\":0,\"lyrics\":\"first line\"}");
        assertEquals(true, LyricsHelper.isLyricsAppInstalled(RuntimeEnvironment.getApplication()));
        // The lower-case title and artist still match the row inserted as "Song" and "Band".
        assertEquals("first line", lookUp("song", "band").getLyrics());
        assertNull(lookUp("Other", "Band"));
        // The title matches, but a null artist still gives no lyrics.
        assertNull(lookUp("Song", null));
    }

    @Test
    public void appErrorsGiveNoLyrics() throws Exception {
        installLyricsApp("Song", "Band", "{\"code\":2,\"emessage\":\"not found\"}");
        // A reply with code 2 gives null rather than the error message.
        assertNull(lookUp("Song", "Band"));
    }
}
