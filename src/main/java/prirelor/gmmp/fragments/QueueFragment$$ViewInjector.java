/*
 * Binds QueueFragment's three stats-bar fields from a root view and clears them again.
 * QueueFragment reaches inject through ButterKnife.inject in onCreateView and reset through
 * ButterKnife.reset in onDestroyView.
 */
package prirelor.gmmp.fragments;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.ButterKnife;

public class QueueFragment$$ViewInjector implements ButterKnife.Injector<QueueFragment> {
  @Override public void inject(ButterKnife.Finder finder, final QueueFragment target, Object source) {
    View view;
    // findRequiredView fails when no view with this id exists, so each field is non-null once
    // inject returns; the string names the field in that failure message.
    view = finder.findRequiredView(source, 2131689733, "field 'm_QueueStatsView'");
    target.m_QueueStatsView = (ViewGroup) finder.castView(view, 2131689733, "field 'm_QueueStatsView'");
    view = finder.findRequiredView(source, 2131689735, "field 'm_QueueStatsTime'");
    target.m_QueueStatsTime = (TextView) finder.castView(view, 2131689735, "field 'm_QueueStatsTime'");
    view = finder.findRequiredView(source, 2131689734, "field 'm_QueueStatsPos'");
    target.m_QueueStatsPos = (TextView) finder.castView(view, 2131689734, "field 'm_QueueStatsPos'");
  }

  /**
   * Nulls exactly the fields that inject set, so the fragment holds no views after its view is
   * gone.
   */
  @Override public void reset(QueueFragment target) {
    target.m_QueueStatsView = null;
    target.m_QueueStatsTime = null;
    target.m_QueueStatsPos = null;
  }
}
