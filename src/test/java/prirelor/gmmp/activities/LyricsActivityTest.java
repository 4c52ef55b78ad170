/*
 * Tests the lyrics screen, which renders HTML into a WebView that is read back through
 * Robolectric's record of the last loadDataWithBaseURL call. One test opens the screen with lyrics
 * passed in the intent. The other opens it in now-playing mode and posts SongChangedEvents,
 * checking lyrics from a file's tag, the no-lyrics message, lyrics from an installed lyrics app,
 * and that a null song leaves the last lyrics shown.
 */
package prirelor.gmmp.activities;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import prirelor.gmmp.data.LibraryFiles;
import prirelor.gmmp.data.LyricsManagerTest;
import prirelor.gmmp.data.track.UriSong;
import prirelor.gmmp.events.SongChangedEvent;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class LyricsActivityTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private static ActivityController<LyricsActivity> open(Intent intent) {
        // setClass fills in the component, so callers build the intent with extras only.
        intent.setClass(RuntimeEnvironment.getApplication(), LyricsActivity.class);
        return Robolectric.buildActivity(LyricsActivity.class, intent).setup();
    }

    private static String shown(LyricsActivity activity) {
        // Only the most recent load is read, so an earlier page cannot satisfy an assertion.
        return shadowOf(activity.m_WebView).getLastLoadDataWithBaseURL().data;
    }

    /** Plays a song and waits for the lookup the activity does on the bus's worker thread. */
    private static String play(LyricsActivity activity, File file, String expected) throws Exception {
        SongChangedEvent.post(new UriSong(-1, Uri.parse(file.getAbsolutePath())));
        // Polls up to 100 times, 20 ms apart, running main-looper posts between tries. It returns
        // the last HTML even when the expected text never appears, so callers must still assert on
        // it.
        for (int i = 0; i < 100 && !shown(activity).contains(expected); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return shown(activity);
    }

    @Test
    public void showsGivenLyricsWithoutTheirTags() {
        LyricsActivity activity = open(new Intent().putExtra("lyrics", "[ar:Band]\r\nLine one\nLine two")
                .putExtra("artist", "Band").putExtra("trackname", "Song")).get();
        String html = shown(activity);
        // The [ar:...] tag line and its \r\n are dropped, the remaining newline becomes <br>, and
        // the track name is shown in bold.
        assertTrue(html, html.contains("<b>Song</b>") && html.contains(">Line one<br>Line two</font>"));
        assertTrue(!html.contains("[ar:"));
    }

    @Test
    public void followsThePlayingSong() throws Exception {
        ActivityController<LyricsActivity> controller = open(new Intent().putExtra("lyrics", "")
                .putExtra("nowplaying", true));
        LyricsActivity activity = controller.get();

        File tagged = LibraryFiles.wav(new File(temp.getRoot(), "a.wav"), 1, "ARTIST", "Band", "TITLE", "Tagged",
                "LYRICS", "From the tag");
        assertTrue(play(activity, tagged, "From the tag").contains("<b>Tagged</b>"));

        File bare = LibraryFiles.wav(new File(temp.getRoot(), "b.wav"), 1, "ARTIST", "Band", "TITLE", "Bare");
        assertTrue(play(activity, bare, "No lyrics found").contains("No lyrics found"));

        // Registers a lyrics app that answers for b.wav by Band with code 0 and the text "From the
        // app".
        LyricsManagerTest.installLyricsApp("b.wav", "Band", "{\"code\":0,\"lyrics\":\"From the app\"}");
        // Switching to the tagged song first makes the following post a different song from the
        // one shown, so the bare file is looked up again now that the app is installed.
        play(activity, tagged, "From the tag");
        assertTrue(play(activity, bare, "From the app").contains("From the app"));
        // Playback stops: no song, and the last lyrics stay.
        activity.onEventBackgroundThread(new SongChangedEvent(null));
        assertTrue(shown(activity).contains("From the app"));
        // The controller is taken through pause, stop and destroy so that the activity is torn
        // down at the end of the test.
        controller.pause().stop().destroy();
    }
}
