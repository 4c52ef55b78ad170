/*
 * Checks that the web view passes loaded data through unchanged, keeps zoom controls off, and
 * destroys itself once it is removed from its parent window.
 */
package prirelor.gmmp.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class GMWebViewTest {

    @Test
    public void loadsItsPageAndIsDestroyedWhenDetached() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        GMWebView webView = new GMWebView(activity, null);
        // Attached to a real activity window, so that removing it later detaches it.
        root.addView(webView);

        webView.loadData("<p>news</p>", "text/html; charset=UTF-8", null);
        ShadowWebView.LoadData loaded = shadowOf(webView).getLastLoadData();
        assertEquals("<p>news</p>", loaded.data);
        assertEquals("text/html; charset=UTF-8", loaded.mimeType);
        assertFalse(shadowOf(webView).wasDestroyCalled());

        root.removeView(webView);
        // Removing the view from its parent triggers destroy without an explicit call.
        assertTrue(shadowOf(webView).wasDestroyCalled());
        assertFalse(webView.getSettings().getBuiltInZoomControls());
    }
}
