/*
 * Hosts the player's main screen. It picks a drawer, tab or split UI controller from the theme and
 * preferences, and passes keys, menus and lifecycle calls to that controller. It binds to
 * MusicService in onStart and unbinds in onStop. On create it runs first-run defaults, license
 * checks and startup dialogs. A file from a VIEW intent is held in pendingFile until the service
 * binder calls openPendingFile. On destroy the play state decides whether the service stops or
 * keeps running in the background, and restartApp can schedule a relaunch.
 */
package prirelor.gmmp.activities;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.Toast;

import com.bumptech.glide.Glide;

import de.greenrobot.event.EventBus;

import prirelor.gmmp.R;
import prirelor.gmmp.core.CoreManager;
import prirelor.gmmp.core.MusicService;
import prirelor.gmmp.core.MusicServiceBinder;
import prirelor.gmmp.core.PlaybackHost;
import prirelor.gmmp.core.AudioFormats;
import prirelor.gmmp.core.PlayerControls;
import prirelor.gmmp.data.Analytics;
import prirelor.gmmp.data.DataManager;
import prirelor.gmmp.data.LyricsManager;
import prirelor.gmmp.data.source.ContextMusicSource;
import prirelor.gmmp.events.CommandEvent;
import prirelor.gmmp.events.EventPoster;
import prirelor.gmmp.events.ExitEvent;
import prirelor.gmmp.events.MessageEvent;
import prirelor.gmmp.events.PlayStateEvent;
import prirelor.gmmp.licensing.ConfigListener;
import prirelor.gmmp.licensing.LicenseChecker;
import prirelor.gmmp.theme.DialogBuilder;
import prirelor.gmmp.theme.ThemeManager;
import prirelor.gmmp.util.DeviceInfo;
import prirelor.gmmp.util.DialogManager;
import prirelor.gmmp.util.FileTypeChecker;
import prirelor.gmmp.util.FileUtils;
import prirelor.gmmp.util.Logger;
import prirelor.gmmp.util.Preferences;
import prirelor.gmmp.util.StorageAccess;
import prirelor.gmmp.loaders.LoaderManager;
import prirelor.gmmp.ui.controller.ControllerCallbacks;
import prirelor.gmmp.ui.controller.DrawerUIController;
import prirelor.gmmp.ui.controller.SplitUIController;
import prirelor.gmmp.ui.controller.TabUIController;

import java.io.File;
import java.util.Calendar;

public class MainActivity extends BaseActivity implements PlaybackHost {
  /**
   * Set to true in onCreate only when the license status is 1; otherwise it stays false.
   */
  boolean isFreeBuild = false;
  /**
   * Read from preferences in onCreate and checked in onKeyDown for the volume keys.
   */
  boolean volumeKeysOverride;
  boolean powerKeysOverride;
  private DialogManager dialogManager;
  /**
   * Time in milliseconds of the last back press that showed the exit toast; the next press must
   * come within 3000 ms of it to count as a double press.
   */
  private long lastBackPress = 0;
  /**
   * File from a VIEW intent that waits for the service; cleared after openPendingFile and in
   * onPause and onStop, so a stale file is not played later.
   */
  private File pendingFile;
  /**
   * True once the first launch intent has been consumed; after that, every consumption auto-plays.
   */
  private boolean launchIntentHandled = false;
  /**
   * Set by onNewIntent when a VIEW intent arrives before the service is bound; openPendingFile
   * then acts even if the intent is already marked as handled.
   */
  private boolean newIntentPending = false;
  private boolean splitMode;
  /**
   * Checked in onDestroy to schedule the relaunch alarm.
   */
  private boolean restartPending = false;
  /**
   * Set by exitApp so that onDestroy treats the play state as 0 and stops the service.
   */
  private boolean exiting = false;
  /**
   * Saved in onSaveInstanceState and read back in onCreate; once true, a recreated activity does
   * not reopen the VIEW intent's file.
   */
  boolean clearIntent;

  private SharedPreferences.OnSharedPreferenceChangeListener preferenceListener =
    new MainPreferenceListener(this);

  /**
   * Created in onCreate: an OpenFileServiceBinder when a file must be opened, else a
   * DefaultServiceBinder. It is released and set to null in onDestroy.
   */
  MusicServiceBinder serviceBinder;

  /**
   * Set to null in onDestroy, so calls that arrive after that would fail.
   */
  ControllerCallbacks uiController;

  ConfigListener configListener =
    new MainConfigListener(this);

  /**
   * Runs the preference upgrade from the stored older version; called from onCreate before any
   * dialog is shown.
   */
  private void showWhatsNew(int oldVer) {
    Preferences.upgrade(this, oldVer);
  }

  // Plays the file handed over by a VIEW intent once the service is available
  void openPendingFile(MusicService service) {
    boolean autoPlay = false;

    Intent intent = getIntent();

    // The intent extra marks the launch intent as consumed, so a recreation with the same intent
    // does not play the file again; a pending new intent overrides the mark.
    if (intent != null && (!intent.getBooleanExtra("launch_intent_handled", false) || newIntentPending)) {
      intent.putExtra("launch_intent_handled", true);

      // First consumption of the launch intent decides autoPlay from the history flag; new intents
      // that arrive later always force autoPlay to true.
      if (!launchIntentHandled && !newIntentPending) {

        // Do not auto-play when relaunched from the recent tasks list
        autoPlay = (intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == 0;

        launchIntentHandled = true;
      } else {
        autoPlay = true;
      }
    }

    // Plays only when the file differs from the one the service last played externally, or when
    // autoPlay forces the same file to play again.
    if ((pendingFile != null)
      && (!pendingFile.equals(service.getExternalPlayedFile()) || autoPlay)) {
      // A path with a supported audio extension goes to postPlayFolder; any other path goes to
      // postPlayFile.
      if (FileTypeChecker.hasExtension(pendingFile.getAbsolutePath(), AudioFormats.SUPPORTED_EXTENSIONS)) {
        service.postPlayFolder(pendingFile);
      } else {
        service.postPlayFile(pendingFile);
      }

      service.setExternalPlayedFile(pendingFile);
    }

    // Reset even when nothing was played, and clearIntent is set, so a recreated activity does not
    // read the VIEW intent again.
    pendingFile = null;

    clearIntent = true;
    newIntentPending = false;
  }

  /**
   * Shows a dialog that cannot be cancelled, through dialogManager, so onDestroy can dismiss it;
   * do not call it after onDestroy, because dialogManager is null by then.
   */
  final void showMessage(String title, String message) {
    DialogBuilder builder = new DialogBuilder(this);
    builder.setTitle(title);
    builder.setMessage(message);
    builder.setCancelable(false);
    builder.setPositiveButton(R.string.ok, new MessageDismissListener(this));
    dialogManager.show(builder.create());
  }

  /**
   * The "View Pager" layout style selects tabs, or split panes when splitMode is on; any other
   * style uses the drawer. splitMode must be read before this is called.
   */
  private ControllerCallbacks createUIController() {
    if (ThemeManager.getInstance().getTheme().getLayoutStyle().equals("View Pager")) {
      if (splitMode) {
        return new SplitUIController();
      } else {
        return new TabUIController();
      }
    } else {
      return new DrawerUIController();
    }
  }

  /**
   * Resets the theme and finishes the activity; onDestroy then sees restartPending and schedules
   * the relaunch.
   */
  final void restartApp() {
    restartPending = true;

    ThemeManager.getInstance().reset();

    finish();
  }

  /**
   * Asks only until the "scanner_initial_scan" preference is true; the yes and no listeners decide
   * what follows.
   */
  final void showInitialScanDialog() {
    if (!Preferences.getBoolean(this, "scanner_initial_scan", false)) {
      DialogBuilder builder = new DialogBuilder(this);
      builder.setCancelable(false);
      builder.setTitle(R.string.scan_files_dialog_title);
      builder.setMessage(getString(R.string.scan_files_dialog_message));
      builder.setPositiveButton(R.string.yes, new ScanConfirmListener(this));
      builder.setNegativeButton(R.string.no, new ScanDeclineListener(this));
      dialogManager.show(builder.create());
    }
  }

  /**
   * Chooses one startup dialog. A licensed user counts as having seen the trial welcome. An
   * unlicensed first run gets the trial welcome and is marked at version 149. Otherwise a stored
   * version below 149 opens WhatsNewActivity, except that a licensed fresh install (version 0)
   * gets the scan prompt; a stored version of 149 or above also gets the scan prompt.
   */
  private void showStartupDialogs() {
    boolean trialDialogShown = Preferences.getBoolean(this, "trial_welcome_shown", false);
    int oldVer = Preferences.getInt(this, "whats_new_version", 0);

    if (!trialDialogShown) {
      trialDialogShown = LicenseChecker.isLicensed(this);

      if (trialDialogShown) {
        Preferences.putBoolean(this, "trial_welcome_shown", true);
      }
    }

    if (!trialDialogShown) {
      // Storing version 149 here means the next launch skips the what's-new branch.
      SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(this).edit();
      e.putBoolean("trial_welcome_shown", true);
      e.putInt("whats_new_version", 149);
      e.apply();

      DialogBuilder builder = new DialogBuilder(this);
      builder.setMessage(getString(R.string.trial_welcome));
      builder.setPositiveButton(R.string.ok, new TrialWelcomeOkListener(this));
      builder.setNegativeButton(R.string.buy, new BuyClickListener(this));
      dialogManager.show(builder.create());
    } else {
      if (oldVer < 149) {
        Preferences.putInt(this, "whats_new_version", 149);

        if ((LicenseChecker.isLicensed(this) && (oldVer == 0))) {
          showInitialScanDialog();
        } else {
          startActivity(new Intent(getApplicationContext(), WhatsNewActivity.class));
        }

      } else {
        showInitialScanDialog();
      }
    }
  }

  /**
   * Reports that a native library failed to load; the OK button has no listener, so it only
   * dismisses the dialog.
   */
  final void showNoticeDialog() {
    DialogBuilder builder = new DialogBuilder(this);
    builder.setCancelable(false);
    builder.setTitle(getString(R.string.load_lib_failure));
    builder.setMessage(getString(R.string.dialog_failed_to_load_native_lib));
    builder.setPositiveButton(R.string.ok, null);
    this.dialogManager.show(builder.create());
  }

  /**
   * The constant string comparison never holds, so this returns true only when
   * DeviceInfo.getCpuType() is 2. Otherwise it shows a dialog that cannot be cancelled and returns
   * false, and onCreate then skips the startup dialogs.
   */
  private boolean checkDeviceSupport() {
    if ((!"x86".equals("x86")) || (DeviceInfo.getCpuType() == 2)) {
      return true;
    } else {
      DialogBuilder builder = new DialogBuilder(this);
      builder.setTitle(R.string.unsupported_platform);
      builder.setMessage(R.string.unsupported_platform_x86_arch);
      builder.setCancelable(false);
      builder.setPositiveButton(R.string.ok, new UnsupportedPlatformListener(this));
      dialogManager.show(builder.create());
      return false;
    }
  }

  @Override
  public boolean isHomeAsUpEnabled() {
    return false;
  }

  protected ControllerCallbacks getUIController() {
    return uiController;
  }

  /**
   * Adds or clears FLAG_FULLSCREEN based on "np_full_screen_enabled", then lets the theme style
   * the window, passing true when not in full screen.
   */
  protected void applyFullScreen() {
    WindowManager.LayoutParams attrs = getWindow().getAttributes();

    boolean fullScreen = Preferences.getBoolean(this, "np_full_screen_enabled", false);

    if (fullScreen) {
      attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
    } else {
      attrs.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    getWindow().setAttributes(attrs);

    ThemeManager.getInstance().applyWindowTheme(this, !fullScreen);
  }

  /**
   * An explicit exit: exiting makes onDestroy stop the service instead of sending it to the
   * background. The service is unbound and stopped before the activity finishes.
   */
  public void exitApp() {
    exiting = true;

    CommandEvent.post(1000, true);

    serviceBinder.unbind();

    stopService(new Intent(getApplicationContext(), MusicService.class));

    finish();
  }

  /** The drawer's last item (Exit). */
  public void onDrawerExtraItemClicked() {
    exitApp();
  }

  public boolean isSplitMode() {
    return splitMode;
  }

  @Override
  public MusicServiceBinder getServiceBinder() {
    return serviceBinder;
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Storage-access results are consumed by StorageAccess; all other results go to the base
    // class.
    if (StorageAccess.handleActivityResult(this, requestCode, resultCode, data)) {
      return;
    }

    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);

    uiController.onConfigurationChanged(newConfig);
  }

  @Override
  public void onContextMenuClosed(Menu menu) {
    uiController.onContextMenuClosed(menu);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);

    Analytics.get(getApplicationContext()).trackActivity(this);

    // Only until the trial welcome is recorded: default preference values are written.
    if (!Preferences.getBoolean(this, "trial_welcome_shown", false)) {
      Preferences.setDefaultValues(getApplicationContext(), false);
      Preferences.initializeDefaults(this);
    }

    // The default of 149 means a missing key never triggers the upgrade.
    int oldVer = Preferences.getInt(this, "whats_new_version", 149);

    if (oldVer < 149) {
      showWhatsNew(oldVer);
    }

    // dialogManager must exist before checkDeviceSupport, showMessage or the startup dialogs use
    // it.
    dialogManager = new DialogManager();
    EventBus.getDefault().register(this);
    LoaderManager.getInstance().initialize();

    applyFullScreen();

    boolean supportedOs = checkDeviceSupport();

    int licenseStatus = LicenseChecker.getLicenseStatus(getApplicationContext());

    // Status 0 fails validation and shows one of two messages. For status 1, both constant store
    // comparisons are false, so isFreeBuild becomes true.
    if (licenseStatus == 0) {
      try {
        String verName = getApplicationContext().getPackageManager().getPackageInfo(getApplicationContext().getPackageName(), 0).versionName;
      } catch (PackageManager.NameNotFoundException ex) {
        Logger.logException("MainActivity", ex);
      }

      if (LicenseChecker.isInvalidCopy(getApplicationContext())) {
        showMessage(getString(R.string.app_name), getString(R.string.invalid_copy_dialog));

        Analytics.get(getApplicationContext()).trackEvent("validation", "invalid");
      } else {
        showMessage(getString(R.string.not_valid), getString(R.string.sigcheck_failed));

        Analytics.get(getApplicationContext()).trackEvent("validation", "not_found");
      }
    } else if (licenseStatus == 1) {
      if (!"x86".equals("mobiroo") && !"x86".equals("amazon")) {
        isFreeBuild = true;
      }
    }

    // Installs a music source only when none is set, so a recreated activity keeps the existing
    // one.
    if (DataManager.getInstance().getMusicSource() == null) {
      DataManager.getInstance().setMusicSource(new ContextMusicSource(getApplicationContext()));
    }

    clearIntent = (savedInstanceState != null) && savedInstanceState.getBoolean("clear_intent", false);

    Intent startIntent = getIntent();

    String action = null;

    if (startIntent != null) {
      action = startIntent.getAction();
    }

    // A VIEW intent with data, not yet cleared, selects the binder that opens pendingFile once the
    // service connects.
    if (!clearIntent && (action != null)
      && action.equals(Intent.ACTION_VIEW) && (startIntent.getData() != null)) {
      pendingFile = FileUtils.fileFromPath(startIntent.getData().getPath());
      serviceBinder = new OpenFileServiceBinder(this, getApplicationContext());
    } else {
      serviceBinder = new DefaultServiceBinder(this, getApplicationContext());
    }

    volumeKeysOverride = preferences.getBoolean("gen_button_override_volume", false);
    powerKeysOverride = preferences.getBoolean("gen_button_override_power", false);

    preferences.registerOnSharedPreferenceChangeListener(preferenceListener);

    splitMode = preferences.getBoolean("ui_tablet_split_mode", false);

    uiController = createUIController();
    uiController.onCreate(this, savedInstanceState);

    // Parsed from a string preference whose default is "2"; a value that is not a number would
    // throw NumberFormatException here.
    int lockMode = Integer.parseInt(preferences.getString("ui_lock_orientation", "2"));

    // The sensor orientation falls back to the user's
    if (lockMode == ActivityInfo.SCREEN_ORIENTATION_SENSOR) {
      lockMode = ActivityInfo.SCREEN_ORIENTATION_USER;
    }

    setRequestedOrientation(lockMode);

    // On an unsupported CPU the startup dialogs are skipped, so only the platform dialog is shown.
    if (supportedOs) {
      showStartupDialogs();
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    return true;
  }

  @Override
  public void onDestroy() {
    // Exceptions from super are logged so that the cleanup below still runs.
    try {
      super.onDestroy();
    } catch (Exception ex) {
      Logger.logException("MainActivity", ex);
    }

    EventBus.getDefault().unregister(this);

    CoreManager.shutdown();

    dialogManager.dismissAll();
    dialogManager = null;

    LoaderManager.clear();

    // Exiting forces state 0. Otherwise the current play state decides: 0 stops the service, 1
    // starts it again with the background action, and any other state leaves it alone.
    int state = 0;

    if (!exiting) {
      state = PlayStateEvent.getCurrentState();
    }

    if (state == 0) {
      stopService(new Intent(getApplicationContext(), MusicService.class));
    } else if (state == 1) {
      startService(new Intent(getApplicationContext(), MusicService.class).setAction("prirelor.gmmp.service.BACKGROUND"));
    }

    Preferences.unregisterListener(this, preferenceListener);

    uiController.destroy();
    uiController = null;
    preferenceListener = null;

    serviceBinder.release();
    serviceBinder = null;
    configListener = null;

    LyricsManager.destroy();

    // Relaunch the activity shortly after it has gone away
    if (restartPending) {
      restartPending = false;

      // A copy of the current intent is wrapped; the alarm fires about 100 ms later, after this
      // instance is gone.
      PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, new Intent(getIntent()), PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
      AlarmManager manager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

      if (manager != null) {
        manager.set(AlarmManager.RTC, System.currentTimeMillis() + 100, pendingIntent);
      }
    }
  }

  /**
   * Runs through EventBus on the posting thread and restarts the activity by way of restartApp.
   */
  public void onEvent(ExitEvent e) {
    restartApp();
  }

  /**
   * Only code 11 is handled; it shows the invalid-copy message.
   */
  public void onEventMainThread(MessageEvent e) {
    if (e.getCode() == 11) {
      showMessage(getString(R.string.app_name), getString(R.string.invalid_copy_dialog));
    }
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // The controller sees every key first; play state 2 counts as playing.
    if (uiController.onKeyDown(keyCode, event)) {
      return true;
    }

    boolean playing = PlayStateEvent.getCurrentState() == 2;

    if (keyCode == KeyEvent.KEYCODE_BACK) {
      boolean shutdownOnBack = Preferences.getBoolean(this, "gen_shutdown_on_back", false);

      // With double-back exit on, a press more than 3000 ms after the last toast shows the toast
      // again and is consumed. Example: presses at 0 ms and 2000 ms, so the second press falls
      // through, exits if shutdown-on-back is on, and reaches super.
      if (Preferences.getBoolean(this, "gen_double_back_exit", false)) {
        long current = Calendar.getInstance().getTimeInMillis();

        if ((current - lastBackPress) > 3000) {
          Toast.makeText(this, getString(R.string.double_back_press_exit), Toast.LENGTH_LONG).show();

          lastBackPress = current;

          return true;
        } else {
          if (shutdownOnBack) {
            exitApp();
          }
        }
      } else {
        if (shutdownOnBack) {
          exitApp();
        }
      }
    } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
      // While playing with the override on, volume keys post player events instead. When not
      // playing, the app adjusts the volume itself. When playing without the override, the key
      // falls through to super.
      if (volumeKeysOverride && playing) {
        EventPoster.post(5);

        return true;
      } else if (!playing) {
        PlayerControls.adjustVolume(getApplicationContext(), -1);

        return true;
      }
    } else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
      if (volumeKeysOverride && playing) {
        EventPoster.post(4);

        return true;
      } else if (!playing) {
        PlayerControls.adjustVolume(getApplicationContext(), 1);

        return true;
      }
    } else if (powerKeysOverride) {
      // The power key is intercepted only when its override preference is on.
      if (keyCode == KeyEvent.KEYCODE_POWER) {
        EventPoster.post(3);

        return true;
      }
    }

    return super.onKeyDown(keyCode, event);
  }

  @Override
  public void onLowMemory() {
    super.onLowMemory();

    // Drops Glide's in-memory image cache.
    Glide.get(this).clearMemory();
  }

  @Override
  protected void onNewIntent(Intent newIntent) {
    super.onNewIntent(newIntent);

    // Non-VIEW intents are ignored. If the service is bound, the file plays at once; otherwise it
    // waits in pendingFile with newIntentPending set for openPendingFile.
    String action = newIntent.getAction();

    if ((action == null) || !action.equals(Intent.ACTION_VIEW)) {
      return;
    }

    if ((serviceBinder != null) && (serviceBinder.getService() != null)) {
      Uri data = newIntent.getData();

      if (data != null) {
        File newFile = FileUtils.fileFromPath(data.getPath());

        MusicService service = serviceBinder.getService();

        // A null file plays nothing, but clearIntent is still set.
        if (newFile != null) {
          if (FileTypeChecker.hasExtension(newFile.getAbsolutePath(), AudioFormats.SUPPORTED_EXTENSIONS)) {
            service.postPlayFolder(newFile);
          } else {
            service.postPlayFile(newFile);
          }
          service.setExternalPlayedFile(newFile);
        }

        clearIntent = true;
      }
    } else {
      Uri data = newIntent.getData();

      if (data != null) {
        pendingFile = FileUtils.fileFromPath(data.getPath());

        newIntentPending = true;
      }
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    Logger.debug("MainActivity", "onOptionsItemSelected()");

    switch (item.getItemId()) {
      case R.id.main_settings:

        startActivity(new Intent(getApplicationContext(), SettingsActivity.class));

        return true;
      case R.id.main_help:
        startActivity(new Intent(getApplicationContext(), HelpActivity.class));
        return true;
      case R.id.nowPlayingExit:
      case R.id.main_exit:
        exitApp();
        return true;
      case R.id.main_split_mode: {
        SharedPreferences sysPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Only the stored preference is flipped here; splitMode and the current controller are
        // left unchanged by this method.
        boolean newSplitMode = !sysPrefs.getBoolean("ui_tablet_split_mode", false);

        Preferences.putBoolean(this, "ui_tablet_split_mode", newSplitMode);
      }
      return true;
      default:
        return uiController.onOptionsItemSelected(item);
    }
  }

  @Override
  protected void onPause() {
    try {
      super.onPause();

      uiController.onPause();

      // Any file not yet opened is discarded.
      pendingFile = null;

      LyricsManager.pause();
    } catch (Exception ex) {
      Logger.logException("MainActivity", ex);
    }
  }

  @Override
  protected void onPostCreate(Bundle savedInstanceState) {
    super.onPostCreate(savedInstanceState);

    uiController.onPostCreate();
  }

  @SuppressLint("NewApi")
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // Controller items are added first, then R.menu.main; the split-mode action is shown "if room"
    // or never, depending on the preference.
    if (uiController != null) {
      uiController.onCreateOptionsMenu(getMenuInflater(), menu);
    }

    // The controller rebuilds the menu for the view shown; the app's own items follow.
    getMenuInflater().inflate(R.menu.main, menu);

    MenuItem item = menu.findItem(R.id.main_split_mode);

    if (item != null) {
      boolean showSplitMode = Preferences.getBoolean(this, "ui_tablet_split_mode_show_action", true);

      if (showSplitMode) {
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
      } else {
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

        return true;
      }
    }

    return true;
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);

    uiController.restoreInstanceState(savedInstanceState);
  }

  @Override
  protected void onResume() {
    try {
      super.onResume();

      uiController.onResume();
    } catch (Exception ex) {
      Logger.logException("MainActivity", ex);
    }
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    // Saved so that onCreate can skip reopening the VIEW file after recreation.
    outState.putBoolean("clear_intent", clearIntent);

    uiController.onSaveInstanceState(outState);
  }

  @Override
  protected void onStart() {
    Logger.debug("MainActivity", "onStart()");

    super.onStart();

    // The service is started, not only bound, so it keeps running after onStop unbinds it.
    startService(new Intent(getApplicationContext(), MusicService.class).setAction("prirelor.gmmp.service.BACKGROUND"));

    serviceBinder.bind();
  }

  @Override
  protected void onStop() {
    Logger.debug("MainActivity", "onStop()");

    try {
      super.onStop();
    } catch (Exception ex) {
      Logger.logException("MainActivity", ex);
    }

    // Matches the bind in onStart.
    serviceBinder.unbind();

    pendingFile = null;
  }

  @Override
  public void onTrimMemory(int level) {
    super.onTrimMemory(level);

    Glide.get(this).trimMemory(level);
  }
}
