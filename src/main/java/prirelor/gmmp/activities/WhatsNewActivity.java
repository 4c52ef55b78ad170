/*
 * Shows release notes from a raw HTML resource in a web view, coloured to match the current theme,
 * with buttons that close the screen or open the app's store page.
 */
package prirelor.gmmp.activities;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;

import butterknife.ButterKnife;
import butterknife.OnClick;

import prirelor.gmmp.R;
import prirelor.gmmp.theme.ThemeManager;
import prirelor.gmmp.util.DeviceInfo;
import prirelor.gmmp.util.FileTypeChecker;
import prirelor.gmmp.util.Logger;
import prirelor.gmmp.views.GMWebView;

public class WhatsNewActivity extends BaseActivity {

    @OnClick(R.id.okay_button)
    protected void onClickOkay() {
        finish();
    }

    /**
     * Picks the store page from DeviceInfo.getMarketType and falls back to a web store page for
     * any other market. If no app can handle the view intent, the error is only logged.
     */
    @OnClick(R.id.rate_button)
    protected void onClickRate() {
        try {
            Intent l_Intent = new Intent();
            l_Intent.setAction(Intent.ACTION_VIEW);

            int l_Type = DeviceInfo.getMarketType(this);
            if (l_Type == DeviceInfo.MARKET_PLAY) {
                l_Intent.setData(Uri.parse("market://details?id=prirelor.gmmp"));
            } else if (l_Type == DeviceInfo.MARKET_AMAZON) {
                l_Intent.setData(Uri.parse("http://www.amazon.com/gp/mas/dl/android?p=prirelor.gmmp"));
            } else {
                l_Intent.setData(Uri.parse("http://play.google.com/store/apps/details?id=prirelor.gmmp"));
            }

            startActivity(l_Intent);
        } catch (ActivityNotFoundException ex) {
            Logger.logException("WhatsNew", ex);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_whatsnew);

        ButterKnife.inject(this);

        // Resolves the theme's primary text color resource so the page text matches native text.
        TypedValue l_TypedValue = new TypedValue();
        Resources.Theme l_Theme = this.getTheme();
        l_Theme.resolveAttribute(android.R.attr.textColorPrimary, l_TypedValue, true);

        Resources l_Resources = this.getResources();
        int l_TextColor = l_Resources.getColor(l_TypedValue.resourceId);
        int l_BackgroundColor = ThemeManager.getInstance().getThemeColors().getBackgroundColor();
        // Alpha is masked off so each color fits a six-digit hex slot: 0xFF303030 becomes
        // 0x303030.
        l_BackgroundColor = l_BackgroundColor & 0x00FFFFFF;
        l_TextColor = l_TextColor & 0x00FFFFFF;

        String l_String = FileTypeChecker.readRawResource(this, R.raw.whatsnew);

        // The template must take the background color and then the text color as two integer
        // format arguments, in that order.
        l_String = String.format(l_String, l_BackgroundColor, l_TextColor);

        GMWebView l_WebView = ButterKnife.findById(this, R.id.webview_news);
        l_WebView.loadData(l_String, "text/html; charset=UTF-8", null);
        // Transparent so the activity background shows behind the page.
        l_WebView.setBackgroundColor(Color.TRANSPARENT);

        setToolbarTextAndAction(getString(R.string.title_whatsnew));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Releases the ButterKnife bindings once the activity is torn down.
        ButterKnife.reset(this);
    }
}
