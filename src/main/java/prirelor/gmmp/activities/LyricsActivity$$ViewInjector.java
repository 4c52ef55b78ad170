/*
 * Binds LyricsActivity's web view through ButterKnife: inject finds the required view and casts it
 * into m_WebView, and reset sets m_WebView back to null.
 */
package prirelor.gmmp.activities;

import android.view.View;
import android.webkit.WebView;

import butterknife.ButterKnife;

public class LyricsActivity$$ViewInjector
  implements ButterKnife.Injector<LyricsActivity>
{
  public void inject(ButterKnife.Finder finder, LyricsActivity target, Object source)
  {
    target.m_WebView = ((WebView)finder.castView((View)finder.findRequiredView(source, 2131689597, "field 'm_WebView'"), 2131689597, "field 'm_WebView'"));
  }

  public void reset(LyricsActivity target)
  {
    target.m_WebView = null;
  }
}
