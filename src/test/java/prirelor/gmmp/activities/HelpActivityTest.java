/*
 * Drives the help screen through Robolectric. The screen opens with the bundled text under a
 * "Help" title, and its OK button and the Up item finish it. Its More button starts a view intent
 * for the online help page. setUp builds a fresh activity for each test after the theme manager is
 * reset, so earlier tests leave it no theme state.
 */
package prirelor.gmmp.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import prirelor.gmmp.R;
import prirelor.gmmp.theme.ThemeManager;

@RunWith(RobolectricTestRunner.class)
public class HelpActivityTest {

    private HelpActivity activity;

    @Before
    public void setUp() {
        ThemeManager.getInstance().reset();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HelpActivity.class);
        activity = Robolectric.buildActivity(HelpActivity.class, intent).setup().get();
    }

    @Test
    public void showsBundledTextThenOkCloses() {
        // The title is read from the support action bar, so the test depends on the activity
        // setting up its own toolbar during setup().
        assertEquals("Help", activity.getSupportActionBar().getTitle().toString());
        String text = ((TextView) activity.findViewById(R.id.helpTextView)).getText().toString();
        assertTrue(text.startsWith("Games graphics and media plays the music"));

        click(R.id.helpOkayButton);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void moreOpensOnlineHelp() {
        click(R.id.helpMoreButton);

        // Robolectric records started intents instead of launching them, so the test reads the
        // intent back and checks only its scheme and path, not its host.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("http", started.getData().getScheme());
        assertEquals("/p/help.html", started.getData().getPath());
    }

    @Test
    public void upClosesTheScreen() {
        // The handler is called directly with a fake item carrying android.R.id.home, which is the
        // id the toolbar's Up arrow delivers.
        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(activity.isFinishing());
    }

    /** The buttons' listeners take one click until the main looper runs again. */
    private void click(int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
