/*
 * Binds the header_lib layout in the source view to the presenter's m_HeaderView on inject,
 * failing when that required view is absent, and sets the field back to null on reset.
 */
package prirelor.gmmp.ui.presenter;

import android.view.View;
import android.widget.LinearLayout;

import butterknife.ButterKnife.Finder;
import butterknife.ButterKnife.Injector;

import prirelor.gmmp.R;

public class LibraryPresenter$$ViewInjector implements Injector<LibraryPresenter> {
    @Override
    public void inject(Finder finder, LibraryPresenter target, Object source) {
        target.m_HeaderView = (LinearLayout) finder.castView((View) finder.findRequiredView(source,
                R.id.header_lib, "field 'm_HeaderView'"), R.id.header_lib, "field 'm_HeaderView'");
    }

    @Override
    public void reset(LibraryPresenter target) {
        target.m_HeaderView = null;
    }
}
