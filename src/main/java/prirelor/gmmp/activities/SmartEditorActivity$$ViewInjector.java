/*
 * Binds the six view fields of a SmartEditorActivity from a source view tree and clears them
 * again. inject finds each view by its resource id with findRequiredView, which requires the view
 * to exist, and castView converts it to the field's declared type. reset sets the same six fields
 * back to null, so the target drops its references to those views.
 */
package prirelor.gmmp.activities;

import android.view.View;

import butterknife.ButterKnife.Finder;
import butterknife.ButterKnife.Injector;

public class SmartEditorActivity$$ViewInjector<T extends SmartEditorActivity> implements Injector<T> {
  @Override public void inject(final Finder finder, final T target, Object source) {
    View view;
    // The quoted description goes with each lookup so that a failure can name the field it was
    // filling.
    view = finder.findRequiredView(source, 2131689607, "field 'm_MainLayout'");
    target.m_MainLayout = finder.castView(view, 2131689607, "field 'm_MainLayout'");
    view = finder.findRequiredView(source, 2131689614, "field 'm_MatchSpinner'");
    target.m_MatchSpinner = finder.castView(view, 2131689614, "field 'm_MatchSpinner'");
    view = finder.findRequiredView(source, 2131689610, "field 'm_OrderSpinner'");
    target.m_OrderSpinner = finder.castView(view, 2131689610, "field 'm_OrderSpinner'");
    view = finder.findRequiredView(source, 2131689611, "field 'm_AscDescSpinner'");
    target.m_AscDescSpinner = finder.castView(view, 2131689611, "field 'm_AscDescSpinner'");
    view = finder.findRequiredView(source, 2131689608, "field 'm_NameTextView'");
    target.m_NameTextView = finder.castView(view, 2131689608, "field 'm_NameTextView'");
    view = finder.findRequiredView(source, 2131689612, "field 'm_LimitEditText'");
    target.m_LimitEditText = finder.castView(view, 2131689612, "field 'm_LimitEditText'");
  }

  @Override public void reset(T target) {
    target.m_MainLayout = null;
    target.m_MatchSpinner = null;
    target.m_OrderSpinner = null;
    target.m_AscDescSpinner = null;
    target.m_NameTextView = null;
    target.m_LimitEditText = null;
  }
}
