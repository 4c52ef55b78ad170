package prirelor.gmmp.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import de.greenrobot.event.EventBus;
import prirelor.gmmp.data.DataManager;
import prirelor.gmmp.data.DatabaseHelper;
import prirelor.gmmp.data.track.Song;
import prirelor.gmmp.data.track.UriSong;
import prirelor.gmmp.events.PlayStateEvent;
import prirelor.gmmp.util.Preferences;

/**
 * The playback service as the app starts, binds and commands it. MediaPlayer is Robolectric's
 * shadow: each file the service plays is registered with its length, as the host would.
 */
@RunWith(RobolectricTestRunner.class)
public class MusicServiceTest
{
    private Application app;
    private File music;
    private ServiceController<MusicService> controller;
    private MusicService service;
    private MusicServiceBinder binder;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        music = new File(app.getFilesDir(), "Music");
        music.mkdirs();
    }

    @After
    public void tearDown() {
        if (controller != null) {
            controller.destroy();
        }
        EventBus.getDefault().removeAllStickyEvents();
        DataManager.getInstance().setMusicSource(null);
        DatabaseHelper helper = ReflectionHelpers.getStaticField(DatabaseHelper.class, "instance");
        if (helper != null) {
            helper.close();
        }
        ReflectionHelpers.setStaticField(DatabaseHelper.class, "instance", null);
        ReflectionHelpers.setStaticField(DatabaseHelper.class, "references", 0);
        ReflectionHelpers.setStaticField(MusicServiceBinder.class, "clientCount", 0);
    }

    /** Creates the service and binds to it as the app's screens do. */
    private void start() {
        controller = Robolectric.buildService(MusicService.class).create();
        service = controller.get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, MusicService.class), service.onBind(new Intent()));
        binder = new MusicServiceBinder(app);
        binder.bind();
        drain();
    }

    /** A file the player can play, of the given length. */
    private File track(String path, int lengthMs) throws Exception {
        File file = new File(music, path);
        file.getParentFile().mkdirs();
        file.createNewFile();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getAbsolutePath()),
                new ShadowMediaPlayer.MediaInfo(lengthMs, 0));
        return file;
    }

    private static Song song(File file) {
        return new UriSong(-1L, Uri.parse(file.getAbsolutePath()));
    }

    /** Waits until the service's work queue and the main thread have nothing left to do. */
    private void drain() {
        for (int i = 0; i < 3; i++) {
            CountDownLatch latch = new CountDownLatch(1);
            service.postRunnable(latch::countDown);
            try {
                assertTrue(latch.await(5, TimeUnit.SECONDS));
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Lets the song playing run for ms. */
    private void play(long ms) {
        ShadowSystemClock.advanceBy(Duration.ofMillis(ms));
        drain();
    }

    private int state() {
        return PlayStateEvent.getCurrentState();
    }

    private String current() {
        return new File(service.getPlaylist().getCurrent().toString()).getName();
    }

    private boolean broadcast(String action) {
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                return true;
            }
        }
        return false;
    }

    private String notificationText(int id) {
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(2);
        View view = notification.bigContentView.apply(app, null);
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void playFolderPlaysItsFilesInOrderWithNotification() throws Exception {
        track("b.mp3", 60000);
        track("a.mp3", 60000);
        track("sub/c.mp3", 60000);
        start();

        assertSame(service, binder.getService());
        assertEquals(1, MusicServiceBinder.getClientCount());

        service.postPlayFolder(music);
        drain();

        assertEquals(3, service.getPlaylist().size());
        assertEquals("c.mp3", current());
        assertEquals("a.mp3", new File(service.getPlaylist().get(1).toString()).getName());
        assertEquals(2, state());
        assertTrue(broadcast("prirelor.gmmp.service.STARTED"));
        assertTrue(broadcast("prirelor.gmmp.action.TRACK_CHANGE"));
        assertTrue(broadcast("prirelor.gmmp.action.PLAY"));
        assertEquals("c.mp3", notificationText(2131689816));
    }

    @Test
    public void transportCommandsDriveThePlayer() throws Exception {
        File a = track("a.mp3", 60000);
        File b = track("b.mp3", 60000);
        start();
        service.postPlayFile(a);
        service.postEnqueueFile(b);
        drain();
        assertEquals(2, state());

        play(3000);
        service.togglePlayback();
        drain();
        assertEquals(1, state());
        assertEquals(3000, Preferences.getInt(app, "music_service_saved_position", 0));

        prirelor.gmmp.events.CommandEvent.post(3);
        drain();
        assertEquals(2, state());

        service.postSeekAction(20000);
        drain();
        prirelor.gmmp.events.CommandEvent.post(7);
        drain();
        assertEquals(15000, service.getCurrentPosition());

        prirelor.gmmp.events.CommandEvent.post(4);
        drain();
        assertEquals("b.mp3", current());
        assertEquals(60000, service.getDuration());

        service.postPreviousAction();
        drain();
        assertEquals("a.mp3", current());

        prirelor.gmmp.events.CommandEvent.post(0);
        drain();
        assertEquals(0, state());
        assertTrue(broadcast("prirelor.gmmp.action.STOP"));
    }

    @Test
    public void queueEditsKeepTheCurrentSong() throws Exception {
        ArrayList<Song> list = new ArrayList<>();
        for (String name : new String[]{"a.mp3", "b.mp3", "c.mp3"}) {
            list.add(song(track(name, 60000)));
        }
        File d = track("d.mp3", 60000);
        start();
        AudioFormats queue = service.getPlaylist();

        service.postPlayListAt(list, 1);
        service.postEnqueueFile(d);
        drain();
        assertEquals(4, queue.size());
        assertEquals("b.mp3", current());

        service.postMoveItems(new int[]{3, 0});
        drain();
        assertEquals("d.mp3", new File(queue.get(0).toString()).getName());
        assertEquals(2, queue.getCurrentIndex());
        assertEquals("b.mp3", current());

        service.postRemoveTrack(list.get(2));
        service.postRemoveAt(0);
        drain();
        assertEquals(2, queue.size());
        assertEquals("b.mp3", current());

        service.postRemoveAt(1);
        drain();
        assertEquals("a.mp3", current());
        assertEquals(2, state());

        service.postQueueFile(d);
        service.postSkipToIndex(1);
        drain();
        assertEquals("d.mp3", current());

        service.clearQueue();
        drain();
        assertEquals(0, queue.size());
        assertEquals(0, state());
    }

    @Test
    public void theQueueEndsAsItsSettingsSay() throws Exception {
        ArrayList<Song> list = new ArrayList<>();
        list.add(song(track("a.mp3", 10000)));
        list.add(song(track("b.mp3", 10000)));
        start();

        service.postPlayList(list);
        drain();
        play(10001);
        assertEquals("b.mp3", current());
        assertEquals(2, state());

        Preferences.putString(app, "gen_repeat_mode", "1");
        play(10001);
        assertEquals("a.mp3", current());
        assertEquals(2, state());

        Preferences.putString(app, "gen_repeat_mode", "0");
        Preferences.putBoolean(app, "playlist_remove_after_play", true);
        play(10001);
        assertEquals(1, service.getPlaylist().size());
        assertEquals("b.mp3", current());

        Preferences.putString(app, "playlist_oncompletion", "1");
        play(10001);
        assertEquals(0, state());
        assertTrue(broadcast("prirelor.gmmp.action.STOP"));
    }

    @Test
    public void queueShuffleVisitsEverySongOnce() throws Exception {
        ArrayList<Song> list = new ArrayList<>();
        for (int i = 0; i < 5; i++) {
            list.add(song(track(i + ".mp3", 60000)));
        }
        start();
        Preferences.putString(app, "gen_shuffle_mode", "1");
        service.postPlayList(list);
        drain();

        java.util.HashSet<String> seen = new java.util.HashSet<>();
        seen.add(current());
        for (int i = 0; i < 4; i++) {
            service.postNextAction();
            drain();
            seen.add(current());
        }
        assertEquals(5, seen.size());

        // Playing a single song cancels shuffle by default ("1,2" for play next)
        service.postEnqueueTrack(list.get(0), 0);
        drain();
        assertEquals("0", Preferences.getString(app, "gen_shuffle_mode", ""));
    }

    @Test
    public void sleepTimerPausesWhenItFires() throws Exception {
        File a = track("a.mp3", 3600000);
        start();
        service.postPlayFile(a);
        drain();

        service.startSleepTimerMinutes(30);
        assertTrue(service.isSleepTimerSet());
        android.app.AlarmManager alarms = (android.app.AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        assertEquals(30 * 60 * 1000, alarm.getTriggerAtMs() - System.currentTimeMillis(), 1000);

        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        drain();
        assertEquals(1, state());
        assertFalse(service.isSleepTimerSet());

        service.startSleepTimerMinutes(5);
        service.cancelSleepTimer();
        assertFalse(service.isSleepTimerSet());
        assertNull(shadowOf(alarms).getNextScheduledAlarm());
    }

    @Test
    public void serviceIntentsMoveItInAndOutOfTheForeground() throws Exception {
        File a = track("a.mp3", 60000);
        start();
        service.postPlayFile(a);
        drain();
        service.togglePlayback();
        drain();

        controller.withIntent(new Intent("prirelor.gmmp.service.BACKGROUND")).startCommand(0, 1);
        drain();
        assertTrue(shadowOf(service).isForegroundStopped());

        controller.withIntent(new Intent("prirelor.gmmp.service.FOREGROUND")).startCommand(0, 2);
        drain();
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        assertFalse(shadowOf(service).isForegroundStopped());

        // Paused with the idle timeout on: the shutdown alarm is set, and its intent stops the service
        Preferences.putBoolean(app, "gen_music_service_timeout", true);
        android.app.AlarmManager alarms = (android.app.AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        assertNotNull(shadowOf(alarms).getNextScheduledAlarm());
        controller.withIntent(new Intent("prirelor.gmmp.service.SHUTDOWN")).startCommand(0, 3);
        drain();
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void notificationButtonsAndHeadsetCommandThePlayer() throws Exception {
        File a = track("a.mp3", 60000);
        File b = track("b.mp3", 60000);
        start();
        service.postPlayFile(a);
        service.postEnqueueFile(b);
        drain();

        app.sendBroadcast(new Intent("prirelor.gmmp.command.NEXT").setPackage(app.getPackageName()));
        drain();
        assertEquals("b.mp3", current());

        app.sendBroadcast(new Intent("prirelor.gmmp.command.PLAYPAUSE").setPackage(app.getPackageName()));
        drain();
        assertEquals(1, state());

        app.sendBroadcast(new Intent("prirelor.gmmp.command.PLAYPAUSE").setPackage(app.getPackageName()));
        drain();
        assertEquals(2, state());

        app.sendBroadcast(new Intent(android.media.AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        drain();
        assertEquals(1, state());

        Preferences.putBoolean(app, "gen_headset_plug_pauseplay_resume3", true);
        service.postPlayAction();
        drain();
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        drain();
        assertEquals(1, state());
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        drain();
        assertEquals(2, state());
    }
}
