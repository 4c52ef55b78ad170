/*
 * Binds EqualizerFragment's four view fields from a view tree and clears them again. inject looks
 * up each required view by its id through the given Finder, casts it to the field's type, and
 * passes the field name for use in error messages. reset nulls the same four fields. The Object
 * overloads serve calls made through the Injector interface: they cast to EqualizerFragment and
 * delegate.
 */
package prirelor.gmmp.fragments;

import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

// Referenced classes of package prirelor.gmmp.fragments:
//            EqualizerFragment

public class EqualizerFragment$$ViewInjector
    implements butterknife.ButterKnife.Injector
{

    public EqualizerFragment$$ViewInjector()
    {
    }

    public void inject(butterknife.ButterKnife.Finder finder, EqualizerFragment equalizerfragment, Object obj)
    {
        // obj is the root that the Finder searches. Each lookup is a required one, so the layout
        // must contain all four ids before inject can complete.
        equalizerfragment.m_BalanceLayout = (LinearLayout)finder.castView((View)finder.findRequiredView(obj, 0x7f0f00f0, "field 'm_BalanceLayout'"), 0x7f0f00f0, "field 'm_BalanceLayout'");
        equalizerfragment.m_VertLayout = (LinearLayout)finder.castView((View)finder.findRequiredView(obj, 0x7f0f00f2, "field 'm_VertLayout'"), 0x7f0f00f2, "field 'm_VertLayout'");
        equalizerfragment.m_PreampLayout = (LinearLayout)finder.castView((View)finder.findRequiredView(obj, 0x7f0f00f1, "field 'm_PreampLayout'"), 0x7f0f00f1, "field 'm_PreampLayout'");
        equalizerfragment.m_PresetEditText = (EditText)finder.castView((View)finder.findRequiredView(obj, 0x7f0f00ef, "field 'm_PresetEditText'"), 0x7f0f00ef, "field 'm_PresetEditText'");
    }

    @Override
    public void inject(butterknife.ButterKnife.Finder finder, Object obj, Object obj1)
    {
        inject(finder, (EqualizerFragment)obj, obj1);
    }

    /**
     * Mirrors inject field for field, so that no field keeps a view after the fragment's view is
     * torn down.
     */
    public void reset(EqualizerFragment equalizerfragment)
    {
        equalizerfragment.m_BalanceLayout = null;
        equalizerfragment.m_VertLayout = null;
        equalizerfragment.m_PreampLayout = null;
        equalizerfragment.m_PresetEditText = null;
    }

    @Override
    public void reset(Object obj)
    {
        reset((EqualizerFragment)obj);
    }
}
