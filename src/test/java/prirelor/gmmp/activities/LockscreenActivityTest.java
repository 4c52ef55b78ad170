package prirelor.gmmp.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.CountDownLatch;

import de.greenrobot.event.EventBus;
import prirelor.gmmp.R;
import prirelor.gmmp.core.CoreManager;
import prirelor.gmmp.core.MusicService;
import prirelor.gmmp.core.MusicServiceBinder;
import prirelor.gmmp.data.LibraryFiles;
import prirelor.gmmp.events.PlayStateEvent;
import prirelor.gmmp.theme.ThemeManager;
import prirelor.gmmp.util.Preferences;

/**
 * The player over the lock screen, with the real service playing a file the host's MediaPlayer
 * knows.
 */
@RunWith(RobolectricTestRunner.class)
public class LockscreenActivityTest
{
    Application app;
    ServiceController<MusicService> service;
    ActivityController<LockscreenActivity> screen;

    @Before
    public void setUp() throws Exception {
        ThemeManager.getInstance().reset();
        app = RuntimeEnvironment.getApplication();
        service = Robolectric.buildService(MusicService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, MusicService.class), service.get().onBind(new Intent()));
    }

    @After
    public void tearDown() {
        screen.pause().stop().destroy();
        service.destroy();
        CoreManager.shutdown();
        EventBus.getDefault().removeAllStickyEvents();
        LibraryFiles.reset();
        ReflectionHelpers.setStaticField(MusicServiceBinder.class, "clientCount", 0);
    }

    void idle() {
        for (int i = 0; i < 3; i++) {
            CountDownLatch latch = new CountDownLatch(1);
            service.get().postRunnable(latch::countDown);
            long end = System.currentTimeMillis() + 5000;
            do {
                shadowOf(Looper.getMainLooper()).idle();
                assertTrue(System.currentTimeMillis() < end);
            } while (latch.getCount() > 0 || sleep());
        }
    }

    static boolean sleep() {
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        return false;
    }

    LockscreenActivity playAndOpen() throws Exception {
        File file = LibraryFiles.wav(new File(app.getFilesDir(), "Music/A/a.wav"), 5, "TITLE", "Song A");
        try (FileOutputStream out = new FileOutputStream(new File(file.getParentFile(), "cover.jpg"))) {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(5000, 0));
        Preferences.putString(app, "np_metadata_slot1_2", "1");
        Preferences.putBoolean(app, "gen_lockscreen_player", true);
        service.get().postPlayFile(file);
        idle();

        // The screen goes off while playing: the service's receiver opens the player.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(LockscreenActivity.class.getName(), started.getComponent().getClassName());
        screen = Robolectric.buildActivity(LockscreenActivity.class, started).setup();
        idle();
        return screen.get();
    }

    @Test
    public void showsThePlayingTrackOverTheLockScreenUntilUnlocked() throws Exception {
        LockscreenActivity activity = playAndOpen();
        int flags = activity.getWindow().getAttributes().flags;
        assertTrue((flags & WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED) != 0);
        assertTrue((flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertFalse((flags & WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD) != 0);
        assertEquals(View.GONE, activity.getToolbar().getVisibility());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_USER, activity.getRequestedOrientation());

        LinearLayout slots = (LinearLayout) activity.findViewById(R.id.m_MetadataRoot);
        TextView title = (TextView) slots.getChildAt(0).findViewById(R.id.metadataItemTextView);
        ImageView background = (ImageView) activity.findViewById(R.id.background);
        for (int i = 0; i < 200 && (!title.getText().toString().equals("Song A") || background.getDrawable() == null); i++) {
            idle();
        }
        assertEquals("Song A", title.getText().toString());
        assertNotNull(background.getDrawable());

        activity.findViewById(R.id.mediaPlayPause).performClick();
        idle();
        assertEquals(1, PlayStateEvent.getCurrentState());

        activity.findViewById(R.id.unlockButton).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void volumeKeysStepTheVolumeOnlyWhileNotPlaying() throws Exception {
        LockscreenActivity activity = playAndOpen();
        AudioManager am = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        am.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));

        service.get().togglePlayback();
        idle();
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        assertEquals(6, am.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));
        assertEquals(5, am.getStreamVolume(AudioManager.STREAM_MUSIC));

        assertFalse(activity.onTrackballEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 0, 0, 0)));
        assertTrue(activity.onTrackballEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0)));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void settingsChooseKeyguardAndOrientation() throws Exception {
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
