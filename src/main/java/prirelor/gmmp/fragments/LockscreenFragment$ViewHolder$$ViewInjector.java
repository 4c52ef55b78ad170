/*
 * Binds and clears the three view fields of LockscreenFragment.ViewHolder: the unlock button and
 * the two background images. inject finds each required view by id in the given root through the
 * Finder, casts it, and names the field for error messages. reset nulls all three fields. The
 * Object overloads cast to the holder type and delegate, serving calls made through the Injector
 * interface.
 */
package prirelor.gmmp.fragments;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

// Referenced classes of package prirelor.gmmp.fragments:
//            LockscreenFragment

public class LockscreenFragment$ViewHolder$$ViewInjector
    implements butterknife.ButterKnife.Injector
{

    public LockscreenFragment$ViewHolder$$ViewInjector()
    {
    }

    public void inject(butterknife.ButterKnife.Finder finder, LockscreenFragment.ViewHolder viewholder, Object obj)
    {
        viewholder.unlockButton = (ImageButton)finder.castView((View)finder.findRequiredView(obj, 0x7f0f00fd, "field 'unlockButton'"), 0x7f0f00fd, "field 'unlockButton'");
        viewholder.background = (ImageView)finder.castView((View)finder.findRequiredView(obj, 0x7f0f00f5, "field 'background'"), 0x7f0f00f5, "field 'background'");
        viewholder.crossfadeBackground = (ImageView)finder.castView((View)finder.findRequiredView(obj, 0x7f0f00f6, "field 'crossfadeBackground'"), 0x7f0f00f6, "field 'crossfadeBackground'");
    }

    @Override
    public void inject(butterknife.ButterKnife.Finder finder, Object obj, Object obj1)
    {
        inject(finder, (LockscreenFragment.ViewHolder)obj, obj1);
    }

    /**
     * Reached from LockscreenFragment.onDestroyView through ButterKnife.reset on the holder.
     */
    public void reset(LockscreenFragment.ViewHolder viewholder)
    {
        viewholder.unlockButton = null;
        viewholder.background = null;
        viewholder.crossfadeBackground = null;
    }

    @Override
    public void reset(Object obj)
    {
        reset((LockscreenFragment.ViewHolder)obj);
    }
}
