/*
 * Opens the what's-new screen as the main activity starts it, after a theme reset. It checks the
 * HTML loaded into its web view, the action bar title, and what each of the two buttons does.
 */
package prirelor.gmmp.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import prirelor.gmmp.R;
import prirelor.gmmp.theme.ThemeManager;
import prirelor.gmmp.views.GMWebView;

@RunWith(RobolectricTestRunner.class)
public class WhatsNewActivityTest {

    private WhatsNewActivity activity;

    @Before
    public void setUp() {
        // Resets the shared theme state so that none carries over from an earlier test; after the
        // reset the dark colours checked below are expected.
        ThemeManager.getInstance().reset();
        // Started as MainActivity starts it
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WhatsNewActivity.class);
        activity = Robolectric.buildActivity(WhatsNewActivity.class, intent).setup().get();
    }

    @Test
    public void showsHtmlInThemeColoursThenOkCloses() {
        GMWebView webView = (GMWebView) activity.findViewById(R.id.webview_news);
        // The shadow records the data last passed to the web view's load call.
        String html = shadowOf(webView).getLastLoadData().data;
        // The dark template: background #202020, text #eeeeee
        assertTrue(html, html.contains("background-color:#202020; color:#eeeeee;"));
        assertTrue(html.contains("<li>"));
        assertEquals("What's new", activity.getSupportActionBar().getTitle().toString());

        click(R.id.okay_button);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void rateOpensTheStorePage() {
        // Marks the package as installed by the store app, after which the rate button opens a
        // market URI.
        activity.getPackageManager().setInstallerPackageName("prirelor.gmmp", "com.android.vending");

        click(R.id.rate_button);

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("market://details?id=prirelor.gmmp", started.getDataString());
    }

    /** The buttons' listeners take one click until the main looper runs again. */
    private void click(int id) {
        activity.findViewById(id).performClick();
        // Idling lets the click's queued work, such as the finish, run before the assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
