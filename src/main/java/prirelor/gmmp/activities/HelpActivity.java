/*
 * Shows a help screen. onCreate inflates the layout, binds the views with ButterKnife, sets the
 * toolbar and fills a text view from a raw resource. The okay button closes the screen, and the
 * more button opens a help page on the web in an external app. ButterKnife.reset in onDestroy
 * undoes the inject done in onCreate.
 */
package prirelor.gmmp.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.OnClick;

import prirelor.gmmp.R;
import prirelor.gmmp.util.FileTypeChecker;

public class HelpActivity extends BaseActivity
{
    /**
     * Up navigation only closes this screen: upIntent is ignored, super is not called and no
     * parent activity is started here.
     */
    @Override
    public boolean navigateUpTo(Intent upIntent)
    {
        finish();
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(2130903069);
        // Inject must follow setContentView so that the required buttons exist when the click
        // listeners are attached.
        ButterKnife.inject(this);

        setToolbarTitle(getString(2131230995));
        setToolbarIcon(null);

        TextView helpText = ButterKnife.findById(this, R.id.helpTextView);
        helpText.setText(FileTypeChecker.readRawResource(this, 2131165187));
    }

    @OnClick(R.id.helpOkayButton)
    protected void onClickOkay()
    {
        finish();
    }

    @OnClick(R.id.helpMoreButton)
    protected void onClickMore()
    {
        // The intent names no class, so the system picks whichever app handles viewing this web
        // URI.
        final Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("http://gonemadmusicplayer.blogspot.com/p/help.html"));
        startActivity(intent);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        ButterKnife.reset(this);
    }
}
