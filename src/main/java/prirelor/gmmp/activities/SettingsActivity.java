/*
 * Shows the settings screens: GeneralPrefsFragment by default, or a PrefsFragment chosen by intent
 * extras or by a SettingsEvent. It listens on EventBus only between onStart and onStop, replacing
 * the content frame on SettingsEvent and finishing on ExitEvent.
 */
package prirelor.gmmp.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import de.greenrobot.event.EventBus;
import prirelor.gmmp.R;
import prirelor.gmmp.adapters.SettingsEvent;
import prirelor.gmmp.events.ExitEvent;
import prirelor.gmmp.fragments.GeneralPrefsFragment;
import prirelor.gmmp.fragments.PrefsFragment;

public class SettingsActivity extends BaseActivity {
  /**
   * Replaces the content frame with a PrefsFragment that holds args; a back-stack entry lets Back
   * return to the previous screen.
   */
  private void showPrefsFragment(Bundle args, boolean addToBackStack) {
    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
    Fragment fragment = new PrefsFragment();
    fragment.setArguments(args);

    transaction.replace(R.id.settings_content_frame, fragment);

    if (addToBackStack) {
      transaction.addToBackStack("prefs_fragment");
    }

    transaction.commit();
  }

  @Override
  protected boolean usesNavigationDrawer() {
    return false;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_settings);

    Intent intent = getIntent();

    if ((intent != null)
      && intent.hasExtra(":android:show_fragment")) {

      showPrefsFragment(intent.getBundleExtra(":android:show_fragment_args"), false);

    } else {

      // Only on a fresh start; after recreation the fragment manager restores the existing
      // fragment.
      if (savedInstanceState == null) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.settings_content_frame, new GeneralPrefsFragment());
        transaction.commit();
      }

    }
  }

  public void onEventMainThread(SettingsEvent e) {
    Bundle args = new Bundle();
    // The event's settingsScreen number goes under the "settings" key, and the screen is pushed
    // onto the back stack.
    args.putInt("settings", e.settingsScreen);

    showPrefsFragment(args, true);
  }

  public void onEventMainThread(ExitEvent e) {
    finish();
  }

  @Override
  public void onStart() {
    super.onStart();

    EventBus.getDefault().register(this);
  }

  @Override
  public void onStop() {
    super.onStop();

    EventBus.getDefault().unregister(this);
  }
}
