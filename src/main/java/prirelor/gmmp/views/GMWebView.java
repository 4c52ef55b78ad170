/*
 * A WebView that destroys itself when it is detached from its window, and logs any exception from
 * detaching or destroying instead of passing it on.
 */
package prirelor.gmmp.views;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

import prirelor.gmmp.util.Logger;

public class GMWebView extends WebView {
    public GMWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDetachedFromWindow() {
        try {
            super.onDetachedFromWindow();
            destroy();
        } catch (Exception ex) {
            Logger.logException("GMWebView", ex);
        }
    }

    @Override
    public void destroy() {
        try {
            // Zoom controls are switched off before super.destroy; a failure in either step is
            // only logged.
            getSettings().setBuiltInZoomControls(false);
            super.destroy();
        } catch (Exception ex) {
            Logger.logException("GMWebView", ex);
        }
    }
}
