/*
 * Connects a WhatsNewActivity's okay and rate buttons to its onClickOkay and onClickRate methods
 * through debouncing click listeners, which drop repeat clicks that arrive in quick succession.
 * reset has nothing to clear because no fields are bound.
 */
package prirelor.gmmp.activities;

import android.view.View;

import butterknife.ButterKnife.Finder;
import butterknife.ButterKnife.Injector;
import butterknife.internal.DebouncingOnClickListener;

public class WhatsNewActivity$$ViewInjector<T extends WhatsNewActivity> implements Injector<T> {
  @Override public void inject(final Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, 2131689647, "method 'onClickOkay'");
    // Both buttons must exist in the source, as findRequiredView demands.
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          android.view.View p0
        ) {
          target.onClickOkay();
        }
      });
    view = finder.findRequiredView(source, 2131689646, "method 'onClickRate'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          android.view.View p0
        ) {
          target.onClickRate();
        }
      });
  }

  @Override public void reset(T target) {
  }
}
