/*
 * Checks the lock-screen player as the running music service opens it when the screen turns off
 * during playback. playAndOpen() plays a tagged WAV with a cover beside it and enables the
 * lock-screen player. It then sends ACTION_SCREEN_OFF and builds the activity from the intent the
 * service started. The app, service, wav, png, idle and await helpers and the screen field are
 * inherited from PlayingServiceTestBase. The tests cover the window flags and orientation chosen
 * by preferences, the title and art shown, the play/pause and unlock buttons, and how volume keys
 * and the trackball behave.
 */
package prirelor.gmmp.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

import prirelor.gmmp.R;
import prirelor.gmmp.core.PlayingServiceTestBase;
import prirelor.gmmp.events.PlayStateEvent;
import prirelor.gmmp.util.Preferences;

/**
 * The player over the lock screen, with the real service playing.
 */
@RunWith(RobolectricTestRunner.class)
public class LockscreenActivityTest extends PlayingServiceTestBase
{
    LockscreenActivity playAndOpen() throws Exception {
        // The WAV is tagged with the title Song A. Its folder also gets cover.jpg, so the player
        // has art to load into its background.
        File file = wav("A/a.wav", 5, "TITLE", "Song A");
        png(new File(file.getParentFile(), "cover.jpg"));
        Preferences.putString(app, "np_metadata_slot1_2", "1");
        Preferences.putBoolean(app, "gen_lockscreen_player", true);
        // The play is posted to the service. idle() lets it run, so the service is playing by the
        // time the screen turns off.
        service.get().postPlayFile(file);
        idle();

        // The screen goes off while playing: the service's receiver opens the player.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        // Robolectric records the start instead of launching it, so the test builds the activity
        // itself from the recorded intent, keeping its extras.
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(LockscreenActivity.class.getName(), started.getComponent().getClassName());
        ActivityController<LockscreenActivity> lockscreen = Robolectric.buildActivity(LockscreenActivity.class, started).setup();
        screen = lockscreen;
        idle();
        return lockscreen.get();
    }

    @Test
    public void showsThePlayingTrackOverTheLockScreenUntilUnlocked() throws Exception {
        LockscreenActivity activity = playAndOpen();
        int flags = activity.getWindow().getAttributes().flags;
        // By default the window shows over the lock screen and is fullscreen, but the keyguard is
        // not dismissed.
        assertTrue((flags & WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED) != 0);
        assertTrue((flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertFalse((flags & WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD) != 0);
        assertEquals(View.GONE, activity.getToolbar().getVisibility());
        // USER is the requested orientation here. The settings test shows that a SENSOR preference
        // still yields USER.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_USER, activity.getRequestedOrientation());

        LinearLayout slots = (LinearLayout) activity.findViewById(R.id.m_MetadataRoot);
        TextView title = (TextView) slots.getChildAt(0).findViewById(R.id.metadataItemTextView);
        ImageView background = (ImageView) activity.findViewById(R.id.background);
        // The title slot and the cover load asynchronously, so await polls until both are in
        // place.
        await(() -> title.getText().toString().equals("Song A") && background.getDrawable() != null);

        activity.findViewById(R.id.mediaPlayPause).performClick();
        idle();
        // The play/pause button toggles the playing track, and the state read back afterwards is
        // 1.
        assertEquals(1, PlayStateEvent.getCurrentState());

        activity.findViewById(R.id.unlockButton).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void volumeKeysStepTheVolumeOnlyWhileNotPlaying() throws Exception {
        LockscreenActivity activity = playAndOpen();
        AudioManager am = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        am.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        // This runs during playback, and onKeyDown reports the volume key as unhandled.
        assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));

        // Toggling pauses playback. Afterwards the same keys are consumed and step the music
        // stream by one, from 5 to 6 and back to 5.
        service.get().togglePlayback();
        idle();
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        assertEquals(6, am.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));
        assertEquals(5, am.getStreamVolume(AudioManager.STREAM_MUSIC));

        // A trackball move is not consumed, but a trackball press is consumed and finishes the
        // activity.
        assertFalse(activity.onTrackballEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 0, 0, 0)));
        assertTrue(activity.onTrackballEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0)));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void settingsChooseKeyguardAndOrientation() throws Exception {
        // All three preferences are set before playback. Fullscreen off and keyguard bypass on
        // flip those two flags, while the SENSOR orientation preference still leaves the requested
        // orientation at USER.
        Preferences.putBoolean(app, "gen_lockscreen_player_fullscreen", false);
        Preferences.putBoolean(app, "gen_lockscreen_bypass_keyguard", true);
        Preferences.putString(app, "ui_lock_orientation", String.valueOf(ActivityInfo.SCREEN_ORIENTATION_SENSOR));
        LockscreenActivity activity = playAndOpen();
        int flags = activity.getWindow().getAttributes().flags;
        assertFalse((flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertTrue((flags & WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD) != 0);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_USER, activity.getRequestedOrientation());
    }
}
