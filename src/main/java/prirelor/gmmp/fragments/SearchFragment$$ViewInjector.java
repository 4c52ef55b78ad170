/*
 * Binds SearchFragment's query field and wires its two optional buttons to onClickSearch and
 * onClickClear. The buttons are looked up but not stored, so reset has only the EditText to clear.
 */
package prirelor.gmmp.fragments;

import android.view.View;
import android.widget.EditText;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

public class SearchFragment$$ViewInjector implements ButterKnife.Injector<SearchFragment> {
  @Override public void inject(ButterKnife.Finder finder, final SearchFragment target, Object source) {
    View view;
    // The query field is required: inject fails if the root view lacks it.
    view = finder.findRequiredView(source, 2131689592, "field 'm_SearchEditText'");
    target.m_SearchEditText = (EditText) finder.castView(view, 2131689592, "field 'm_SearchEditText'");
    // Either button may be absent from the layout, and a missing one is simply not wired.
    // DebouncingOnClickListener ignores a click that follows another too closely, so a quick
    // double tap runs the handler once.
    view = finder.findOptionalView(source, 2131689591, null);
    if (view != null) {
      view.setOnClickListener(
        new DebouncingOnClickListener() {
          @Override public void doClick(
            View p0
          ) {
            target.onClickSearch();
          }
        });
    }
    view = finder.findOptionalView(source, 2131689593, null);
    if (view != null) {
      view.setOnClickListener(
        new DebouncingOnClickListener() {
          @Override public void doClick(
            View p0
          ) {
            target.onClickClear();
          }
        });
    }
  }

  /**
   * Only the EditText field needs clearing; the button listeners stay attached to their views.
   */
  @Override public void reset(SearchFragment target) {
    target.m_SearchEditText = null;
  }
}
