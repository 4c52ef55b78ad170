/*
 * The fragment is created only the first time the activity is created. After recreation the
 * fragment manager brings it back, so it is not added twice.
 */
package prirelor.gmmp.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.MenuItem;

import prirelor.gmmp.R;

/**
 * Shows one settings screen on its own: the fragment of the package prirelor.gmmp.fragments named
 * by the "fragment_type" extra, given the intent's extras as its arguments. With "home_as_up" the
 * bar's home button closes it.
 */
public class FragmentHolderActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_holder);
        // The null check covers a layout that leaves the activity without an action bar; the extra
        // then has no effect.
        if (getSupportActionBar() != null && getIntent().getBooleanExtra("home_as_up", false)) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        if (savedInstanceState == null) {
            // The class name is the package plus the extra, so an extra "X" loads
            // prirelor.gmmp.fragments.X. A missing or unknown name makes instantiate throw.
            Fragment fragment = Fragment.instantiate(this, "prirelor.gmmp.fragments." + getIntent().getStringExtra("fragment_type"), getIntent().getExtras());
            getSupportFragmentManager().beginTransaction().add(R.id.holder_content, fragment).commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home finishes the activity instead of using BaseActivity's up navigation, which returns
        // the user to the screen that opened this one.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
