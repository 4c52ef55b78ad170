/*
 * Binds ImageSelectorActivity's views and listeners through ButterKnife. inject looks up each
 * required view in source, casts it to the field's declared type and stores it on the target. It
 * also attaches listeners that call back into the target: item selection for the spinner, page
 * change for the pager, and clicks for the clear and search buttons, which get no field. reset
 * nulls the six injected fields so that the activity drops its view references.
 */
package prirelor.gmmp.activities;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import butterknife.ButterKnife;

public class ImageSelectorActivity$$ViewInjector
  implements ButterKnife.Injector<ImageSelectorActivity>
{
  public void inject(ButterKnife.Finder finder, ImageSelectorActivity target, Object source)
  {
    // One lookup serves two purposes: castView stores the view as m_Spinner, and the same view is
    // then cast to AdapterView to receive the selection listener.
    View view = (View)finder.findRequiredView(source, 2131689589, "field 'm_Spinner' and method 'onImageSelected'");
    target.m_Spinner = ((Spinner)finder.castView(view, 2131689589, "field 'm_Spinner'"));
    ((AdapterView<?>)view).setOnItemSelectedListener(new SpinnerSelectListener(this, target));
    target.m_SearchLayout = ((LinearLayout)finder.castView((View)finder.findRequiredView(source, 2131689590, "field 'm_SearchLayout'"), 2131689590, "field 'm_SearchLayout'"));
    // view is reused for the pager, which needs both the field and the page-change listener.
    view = (View)finder.findRequiredView(source, 2131689594, "field 'm_ImageSelectorPager' and method 'onImageSelectorPageSelected'");
    target.m_ImageSelectorPager = ((ViewPager)finder.castView(view, 2131689594, "field 'm_ImageSelectorPager'"));
    ((ViewPager)view).setOnPageChangeListener(new PageChangeListener(this, target));
    target.m_SearchEditText = ((EditText)finder.castView((View)finder.findRequiredView(source, 2131689592, "field 'm_SearchEditText'"), 2131689592, "field 'm_SearchEditText'"));
    target.m_PoweredByText = ((TextView)finder.castView((View)finder.findRequiredView(source, 2131689595, "field 'm_PoweredByText'"), 2131689595, "field 'm_PoweredByText'"));
    target.m_Hyperlink = ((TextView)finder.castView((View)finder.findRequiredView(source, 2131689596, "field 'm_Hyperlink'"), 2131689596, "field 'm_Hyperlink'"));
    ((View)finder.findRequiredView(source, 2131689593, "method 'onClickClear'")).setOnClickListener(new ClearClickListener(this, target));
    ((View)finder.findRequiredView(source, 2131689591, "method 'onClickSearch'")).setOnClickListener(new SearchClickListener(this, target));
  }

  public void reset(ImageSelectorActivity target)
  {
    target.m_Spinner = null;
    target.m_SearchLayout = null;
    target.m_ImageSelectorPager = null;
    target.m_SearchEditText = null;
    target.m_PoweredByText = null;
    target.m_Hyperlink = null;
  }
}
