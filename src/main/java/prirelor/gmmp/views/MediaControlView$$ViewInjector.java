/*
 * ButterKnife injector for MediaControlView. inject looks up each view in source by resource id,
 * assigns the typed fields and wires click and long-click listeners that forward to the target's
 * handler methods. reset clears those fields again. MediaControlView.refreshSettings runs it
 * through ButterKnife.inject after each inflation, and releaseViews runs reset.
 */
package prirelor.gmmp.views;

import android.view.View;

import butterknife.ButterKnife;

public class MediaControlView$$ViewInjector implements ButterKnife.Injector<prirelor.gmmp.views.MediaControlView> {
  @Override public void inject(ButterKnife.Finder finder, final prirelor.gmmp.views.MediaControlView target, Object source) {
    View view;
    // findRequiredView fails with an error naming the quoted field or methods when the id is
    // missing from the inflated layout; castView uses the same text if the cast fails.
    view = finder.findRequiredView(source, 2131689859, "field 'm_CurrentTime'");
    target.m_CurrentTime = finder.castView(view, 2131689859, "field 'm_CurrentTime'");
    view = finder.findRequiredView(source, 2131689861, "field 'm_TotalTime'");
    target.m_TotalTime = finder.castView(view, 2131689861, "field 'm_TotalTime'");
    view = finder.findRequiredView(source, 2131689854, "field 'm_PlayPauseButton', method 'onClickPlayPause', and method 'onLongClickPlayPause'");
    target.m_PlayPauseButton = finder.castView(view, 2131689854, "field 'm_PlayPauseButton'");
    // Each anonymous listener captures the final target and ignores the clicked view it receives.
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override public void onClick(
          View p0
        ) {
          target.onClickPlayPause();
        }
      });
    view.setOnLongClickListener(
      new View.OnLongClickListener() {
        @Override public boolean onLongClick(
          View p0
        ) {
          // The handler's return value decides whether the long press is consumed, which stops a
          // normal click from following it.
          return target.onLongClickPlayPause();
        }
      });
    // Repeat gets only a click handler; a long press on it is not bound here.
    view = finder.findRequiredView(source, 2131689852, "field 'm_RepeatButton' and method 'onClickRepeat'");
    target.m_RepeatButton = finder.castView(view, 2131689852, "field 'm_RepeatButton'");
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override public void onClick(
          View p0
        ) {
          target.onClickRepeat();
        }
      });
    view = finder.findRequiredView(source, 2131689856, "field 'm_ShuffleButton', method 'onClickShuffle', and method 'onLongClickShuffle'");
    target.m_ShuffleButton = finder.castView(view, 2131689856, "field 'm_ShuffleButton'");
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override public void onClick(
          View p0
        ) {
          target.onClickShuffle();
        }
      });
    view.setOnLongClickListener(
      new View.OnLongClickListener() {
        @Override public boolean onLongClick(
          View p0
        ) {
          return target.onLongClickShuffle();
        }
      });
    view = finder.findRequiredView(source, 2131689860, "field 'm_SeekBar'");
    target.m_SeekBar = finder.castView(view, 2131689860, "field 'm_SeekBar'");
    // Seek back and seek forward are optional, so a layout without them still injects; when a view
    // is absent, no listener is set for it.
    view = finder.findOptionalView(source, 2131689857, null);
    if (view != null) {
      view.setOnClickListener(
        new View.OnClickListener() {
          @Override public void onClick(
            View p0
          ) {
            target.onClickSeekBack();
          }
        });
    }
    view = finder.findOptionalView(source, 2131689858, null);
    if (view != null) {
      view.setOnClickListener(
        new View.OnClickListener() {
          @Override public void onClick(
            View p0
          ) {
            target.onClickSeekForward();
          }
        });
    }
    // The skip buttons are looked up only to attach listeners, so no field receives them.
    view = finder.findRequiredView(source, 2131689853, "method 'onClickSkipBack' and method 'onLongClickSkipBack'");
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override public void onClick(
          View p0
        ) {
          target.onClickSkipBack();
        }
      });
    view.setOnLongClickListener(
      new View.OnLongClickListener() {
        @Override public boolean onLongClick(
          View p0
        ) {
          return target.onLongClickSkipBack();
        }
      });
    view = finder.findRequiredView(source, 2131689855, "method 'onClickSkipForward' and method 'onLongClickSkipForward'");
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override public void onClick(
          View p0
        ) {
          target.onClickSkipForward();
        }
      });
    view.setOnLongClickListener(
      new View.OnLongClickListener() {
        @Override public boolean onLongClick(
          View p0
        ) {
          return target.onLongClickSkipForward();
        }
      });
  }

  /**
   * Clears only the field references; listeners already set on the views stay on them.
   */
  @Override public void reset(prirelor.gmmp.views.MediaControlView target) {
    target.m_CurrentTime = null;
    target.m_TotalTime = null;
    target.m_PlayPauseButton = null;
    target.m_RepeatButton = null;
    target.m_ShuffleButton = null;
    target.m_SeekBar = null;
  }
}
