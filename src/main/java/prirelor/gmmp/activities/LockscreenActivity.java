/*
 * Shows a player over the lock screen. onCreate sets window flags from preferences, installs a
 * LockscreenFragment, hides the toolbar, fixes the orientation and creates the service binder that
 * getServiceBinder returns as the PlaybackHost. The binder is bound in onStart and unbound in
 * onStop. Volume keys adjust the volume directly, and leaving the screen or pressing the trackball
 * closes it.
 */
package prirelor.gmmp.activities;

import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import prirelor.gmmp.R;
import prirelor.gmmp.core.MusicServiceBinder;
import prirelor.gmmp.core.PlayerControls;
import prirelor.gmmp.core.PlaybackHost;
import prirelor.gmmp.events.PlayStateEvent;
import prirelor.gmmp.fragments.LockscreenFragment;

public class LockscreenActivity extends BaseActivity implements PlaybackHost
{
    private MusicServiceBinder serviceBinder;

    @Override
    protected boolean showsToolbar()
    {
        return false;
    }

    @Override
    protected boolean showsNavigation()
    {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        SharedPreferences settings = PreferenceManager
                .getDefaultSharedPreferences(this);
        boolean fullscreen = settings.getBoolean(
                "gen_lockscreen_player_fullscreen", true);

        // Show-when-locked is always set; fullscreen defaults to on and keyguard dismissal
        // defaults to off.
        getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        if (fullscreen)
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);

        if (settings.getBoolean("gen_lockscreen_bypass_keyguard", false))
        {
            getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        }

        setContentView(2130903071);

        // Install the lockscreen fragment
        LockscreenFragment lockscreenFragment = new LockscreenFragment();
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.mainFragment, lockscreenFragment);
        // replace installs a fresh fragment each time onCreate runs, recreation included.
        transaction.commit();

        getToolbar().setVisibility(View.GONE);

        // Use the user orientation in place of the sensor orientation
        int lockOrientation = Integer.parseInt(
                settings.getString("ui_lock_orientation", "2"));
        // The stored value goes through Integer.parseInt, which throws on a value that is not a
        // number. Any value other than SCREEN_ORIENTATION_SENSOR is passed through unchanged.
        if(lockOrientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR)
            lockOrientation = ActivityInfo.SCREEN_ORIENTATION_USER;

        setRequestedOrientation(lockOrientation);

        // Built from the application context after super.onCreate and before onStart, where it is
        // first bound.
        serviceBinder = new MusicServiceBinder(getApplicationContext());
    }

    @Override
    public MusicServiceBinder getServiceBinder()
    {
        return serviceBinder;
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // A volume key is consumed only when the current play state is not 2, stepping the volume
        // by -1 or +1; in state 2 the key falls through to the default handling.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)
        {
            if (PlayStateEvent.getCurrentState() != 2)
            {
                PlayerControls.adjustVolume(this.getApplicationContext(), -1);
                return true;
            }
        }
        else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP)
        {
            if (PlayStateEvent.getCurrentState() != 2)
            {
                PlayerControls.adjustVolume(this.getApplicationContext(), 1);
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // No options menu
        return false;
    }

    /**
     * Any move away started by the user, such as pressing home, closes this screen instead of
     * leaving it in the background.
     */
    @Override
    protected void onUserLeaveHint()
    {
        finish();
    }

    /**
     * A trackball press closes the screen and is consumed; other trackball actions are not
     * handled.
     */
    public boolean onTrackballEvent(MotionEvent event)
    {
        if (event.getAction() == MotionEvent.ACTION_DOWN)
        {
            finish();
            return true;
        }

        return false;
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        serviceBinder.bind();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        serviceBinder.unbind();
    }
}
