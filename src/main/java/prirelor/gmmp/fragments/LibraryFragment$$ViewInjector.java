/*
 * Binds LibraryFragment's tab strip and view pager fields from a view tree and clears them again.
 * inject finds each required view by id through the Finder, casts it to the field's type, and
 * names the field for error messages. reset nulls both fields. The Object overloads cast to
 * LibraryFragment and delegate, serving calls made through the Injector interface.
 */
package prirelor.gmmp.fragments;

import android.support.v4.view.ViewPager;
import android.view.View;

import com.astuetz.PagerSlidingTabStrip;

// Referenced classes of package prirelor.gmmp.fragments:
//            LibraryFragment

public class LibraryFragment$$ViewInjector
    implements butterknife.ButterKnife.Injector
{

    public LibraryFragment$$ViewInjector()
    {
    }

    public void inject(butterknife.ButterKnife.Finder finder, LibraryFragment libraryfragment, Object obj)
    {
        libraryfragment.m_TabStrip = (PagerSlidingTabStrip)finder.castView((View)finder.findRequiredView(obj, 0x7f0f0103, "field 'm_TabStrip'"), 0x7f0f0103, "field 'm_TabStrip'");
        libraryfragment.m_ViewPager = (ViewPager)finder.castView((View)finder.findRequiredView(obj, 0x7f0f0104, "field 'm_ViewPager'"), 0x7f0f0104, "field 'm_ViewPager'");
    }

    @Override
    public void inject(butterknife.ButterKnife.Finder finder, Object obj, Object obj1)
    {
        inject(finder, (LibraryFragment)obj, obj1);
    }

    public void reset(LibraryFragment libraryfragment)
    {
        libraryfragment.m_TabStrip = null;
        libraryfragment.m_ViewPager = null;
    }

    @Override
    public void reset(Object obj)
    {
        reset((LibraryFragment)obj);
    }
}
