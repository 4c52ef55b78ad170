/*
 * Wires HelpActivity's two buttons through ButterKnife. inject finds each required view in source
 * and gives it a click listener tied to the target. reset has nothing to clear because no fields
 * are injected.
 */
package prirelor.gmmp.activities;

import android.view.View;

import butterknife.ButterKnife;

public class HelpActivity$$ViewInjector
  implements ButterKnife.Injector<HelpActivity>
{
  public void inject(ButterKnife.Finder finder, HelpActivity target, Object source)
  {
    ((View)finder.findRequiredView(source, 2131689588, "method 'onClickOkay'")).setOnClickListener(new HelpOkayListener(this, target));
    ((View)finder.findRequiredView(source, 2131689587, "method 'onClickMore'")).setOnClickListener(new HelpMoreListener(this, target));
  }

  public void reset(HelpActivity target)
  {
  }
}
