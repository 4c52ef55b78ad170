/*
 * Drives the real playback service under Robolectric the way the app does: start() creates it,
 * hands its binder to bindService and binds a MusicServiceBinder. Each test then posts commands,
 * sends broadcasts or advances the clock, and asserts on the queue, PlayStateEvent's state,
 * broadcasts, preferences and the notification. Every post to the service is asynchronous, so
 * drain() must follow before any assertion, and play() pairs a clock advance with a drain so the
 * shadow player can reach a track's end. Tracks are empty files whose length is registered with
 * ShadowMediaPlayer. tearDown() clears the statics that would otherwise leak into the next test:
 * sticky events, the database singleton and the binder's client count.
 */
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
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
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
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import de.greenrobot.event.EventBus;
import prirelor.gmmp.R;
import prirelor.gmmp.data.DataManager;
import prirelor.gmmp.data.DatabaseHelper;
import prirelor.gmmp.data.track.Song;
import prirelor.gmmp.data.track.UriSong;
import prirelor.gmmp.events.PlayStateEvent;
import prirelor.gmmp.licensing.LicenseServer;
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
    /**
     * Null when no service is running; tests that destroy the service themselves set it to null so
     * tearDown does not destroy it a second time.
     */
    private ServiceController<MusicService> controller;
    private MusicService service;
    private MusicServiceBinder binder;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Every track() file lives under this folder, so postPlayFolder(music) sees all of them,
        // including those in subfolders.
        music = new File(app.getFilesDir(), "Music");
        music.mkdirs();
    }

    @After
    public void tearDown() {
        if (controller != null) {
            // Destroyed first so the service is gone before the database and music-source statics
            // it uses are cleared below.
            controller.destroy();
        }
        EventBus.getDefault().removeAllStickyEvents();
        DataManager.getInstance().setMusicSource(null);
        // The database helper is a reference-counted static singleton; closing it and zeroing both
        // fields makes the next test open a fresh one instead of inheriting this test's connection
        // and count.
        DatabaseHelper helper = ReflectionHelpers.getStaticField(DatabaseHelper.class, "instance");
        if (helper != null) {
            helper.close();
        }
        ReflectionHelpers.setStaticField(DatabaseHelper.class, "instance", null);
        ReflectionHelpers.setStaticField(DatabaseHelper.class, "references", 0);
        // clientCount is static, so without this reset the next test's assertion of exactly one
        // client would count this test's binder too.
        ReflectionHelpers.setStaticField(MusicServiceBinder.class, "clientCount", 0);
    }

    /** Creates the service and binds to it as the app's screens do. */
    private void start() {
        controller = Robolectric.buildService(MusicService.class).create();
        service = controller.get();
        // Robolectric's bindService only connects to a component registered here, so the binder
        // returned by onBind is what MusicServiceBinder.bind() receives.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, MusicService.class), service.onBind(new Intent()));
        binder = new MusicServiceBinder(app);
        binder.bind();
        // The connection is delivered through the main looper, so the binder holds the service
        // only after this drain.
        drain();
    }

    /** A file the player can play, of the given length. */
    private File track(String path, int lengthMs) throws Exception {
        File file = new File(music, path);
        file.getParentFile().mkdirs();
        file.createNewFile();
        // Without this registration the shadow player cannot prepare the file, which
        // aFileThePlayerCannotOpenStopsPlayback relies on.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getAbsolutePath()),
                new ShadowMediaPlayer.MediaInfo(lengthMs, 0));
        return file;
    }

    /** The service started on a queue of 10-second songs, the first playing. */
    private ArrayList<Song> playing(String... names) throws Exception {
        ArrayList<Song> list = new ArrayList<>();
        for (String name : names) {
            // 10000 ms each, so play(10001) carries the current song just past its end and into
            // the service's completion handling.
            list.add(song(track(name, 10000)));
        }
        start();
        service.postPlayList(list);
        drain();
        return list;
    }

    private static Song song(File file) {
        // current() recovers the file name from the song's toString(), which the assertions expect
        // to end in this path.
        return new UriSong(-1L, Uri.parse(file.getAbsolutePath()));
    }

    /** Waits until the service's work queue and the main thread have nothing left to do. */
    private void drain() {
        // Three rounds because work on the service queue may post to the main thread and back
        // again; each round lets one more hand-off run. The latch runnable completes only once
        // everything posted before it on the queue has run.
        for (int i = 0; i < 3; i++) {
            CountDownLatch latch = new CountDownLatch(1);
            service.postRunnable(latch::countDown);
            try {
                // The five-second limit turns a stuck service queue into a test failure instead of
                // a hung run.
                assertTrue(latch.await(5, TimeUnit.SECONDS));
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            // Broadcast receivers, notification updates and other main-thread work run only when
            // the shadow looper is idled.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Lets the song playing run for ms. */
    private void play(long ms) {
        // Moves the clock the shadow MediaPlayer plays against; the drain then lets completion and
        // position updates run.
        ShadowSystemClock.advanceBy(Duration.ofMillis(ms));
        drain();
    }

    private int state() {
        return PlayStateEvent.getCurrentState();
    }

    private String current() {
        // Throws NullPointerException when the queue has no current song, so call it only while
        // one is set.
        return new File(service.getPlaylist().getCurrent().toString()).getName();
    }

    private boolean broadcast(String action) {
        // Searches every broadcast sent since the test began, so true means the action was sent at
        // some point, not that it was the last.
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
        // Inflates the expanded RemoteViews into real views so their texts can be read.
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
        // Exactly one client: the MusicServiceBinder bound in start().
        assertEquals(1, MusicServiceBinder.getClientCount());

        service.postPlayFolder(music);
        drain();

        assertEquals(3, service.getPlaylist().size());
        // b.mp3 was created before a.mp3 yet a.mp3 is expected second, so files are ordered by
        // name, with the subfolder's c.mp3 ahead of both.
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

        // Three seconds into a, pausing stores the position in preferences, hence 3000 ms.
        play(3000);
        service.togglePlayback();
        drain();
        assertEquals(1, state());
        assertEquals(3000, Preferences.getInt(app, "music_service_saved_position", 0));

        // After command 3 the state is back from 1 to 2.
        prirelor.gmmp.events.CommandEvent.post(3);
        drain();
        assertEquals(2, state());

        // Seeking to 20000 ms and then posting command 7 leaves the position at 15000 ms, 5000 ms
        // below the seek target.
        service.postSeekAction(20000);
        drain();
        prirelor.gmmp.events.CommandEvent.post(7);
        drain();
        assertEquals(15000, service.getCurrentPosition());

        // After command 4, b is current and its registered 60000 ms length becomes the duration.
        prirelor.gmmp.events.CommandEvent.post(4);
        drain();
        assertEquals("b.mp3", current());
        assertEquals(60000, service.getDuration());

        service.postPreviousAction();
        drain();
        assertEquals("a.mp3", current());

        // Command 0 leaves state 0 and sends the STOP broadcast.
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

        // Starts the three songs at index 1, so b plays; enqueuing d then gives a, b, c, d.
        service.postPlayListAt(list, 1);
        service.postEnqueueFile(d);
        drain();
        assertEquals(4, queue.size());
        assertEquals("b.mp3", current());

        // Moving index 3 to index 0 gives d, a, b, c: b's index shifts from 1 to 2 while it stays
        // current.
        service.postMoveItems(new int[]{3, 0});
        drain();
        assertEquals("d.mp3", new File(queue.get(0).toString()).getName());
        assertEquals(2, queue.getCurrentIndex());
        assertEquals("b.mp3", current());

        // Removing c by song and then index 0 (d) leaves a, b without touching the current song.
        service.postRemoveTrack(list.get(2));
        service.postRemoveAt(0);
        drain();
        assertEquals(2, queue.size());
        assertEquals("b.mp3", current());

        // Removing the current song at index 1 moves on to a, and playback continues.
        service.postRemoveAt(1);
        drain();
        assertEquals("a.mp3", current());
        assertEquals(2, state());

        // With only a left, d queued after it sits at index 1, where the skip finds it.
        service.postQueueFile(d);
        service.postSkipToIndex(1);
        drain();
        assertEquals("d.mp3", current());

        // Clearing the queue also ends playback, with state 0.
        service.clearQueue();
        drain();
        assertEquals(0, queue.size());
        assertEquals(0, state());
    }

    @Test
    public void theQueueEndsAsItsSettingsSay() throws Exception {
        playing("a.mp3", "b.mp3");

        // Each play(10001) runs just past a 10-second song, so every step below is one completion.
        play(10001);
        assertEquals("b.mp3", current());
        assertEquals(2, state());

        // With repeat mode "2", b stays current at index 1 after it ends.
        Preferences.putString(app, "gen_repeat_mode", "2");
        play(10001);
        assertEquals("b.mp3", current());
        assertEquals(1, service.getPlaylist().getCurrentIndex());

        // With repeat mode "1", the end of the last song wraps back to a and playback continues.
        Preferences.putString(app, "gen_repeat_mode", "1");
        play(10001);
        assertEquals("a.mp3", current());
        assertEquals(2, state());

        Preferences.putString(app, "gen_repeat_mode", "0");
        // With repeat off and remove-after-play on, a is dropped when it finishes, leaving only b.
        Preferences.putBoolean(app, "playlist_remove_after_play", true);
        play(10001);
        assertEquals(1, service.getPlaylist().size());
        assertEquals("b.mp3", current());

        // With completion setting "1", the end of the queue stops playback.
        Preferences.putString(app, "playlist_oncompletion", "1");
        play(10001);
        assertEquals(0, state());
        assertTrue(broadcast("prirelor.gmmp.action.STOP"));
    }

    @Test
    public void startAgainChosenInTheSettingsListWrapsTheQueue() throws Exception {
        // The value is found through its label in the parallel label and value arrays, so the test
        // follows the resources rather than a fixed string.
        String[] labels = app.getResources().getStringArray(R.array.prefs_completion);
        Preferences.putString(app, "playlist_oncompletion",
                app.getResources().getStringArray(R.array.prefs_completion_values)[Arrays.asList(labels).indexOf("Start again")]);
        playing("a.mp3", "b.mp3");
        // Two completions: a to b, then b wraps back to a.
        play(10001);
        play(10001);
        assertEquals("a.mp3", current());
        assertEquals(2, state());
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
        // Four skips from the first song must reach four different songs, so a set of five proves
        // no song repeated.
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
    public void libraryShufflePlaysRandomLibrarySongs() throws Exception {
        File a = track("a.mp3", 60000);
        library(track("b.mp3", 60000));
        start();
        // With shuffle mode "2", the next action replaces the queue with a library song instead of
        // moving through it: the queue keeps one entry, now b.
        Preferences.putString(app, "gen_shuffle_mode", "2");
        service.postPlayFile(a);
        drain();

        service.postNextAction();
        drain();
        assertEquals(1, service.getPlaylist().size());
        assertEquals("b.mp3", current());
        assertEquals(2, state());
    }

    @Test
    public void sleepTimerPausesWhenItFires() throws Exception {
        // One hour long, so the track cannot end before the 30-minute timer fires.
        File a = track("a.mp3", 3600000);
        start();
        service.postPlayFile(a);
        drain();

        service.startSleepTimerMinutes(30);
        assertTrue(service.isSleepTimerSet());
        android.app.AlarmManager alarms = (android.app.AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        // 30 minutes is 1800000 ms; the 1000 ms delta absorbs the time between scheduling and this
        // check.
        assertEquals(30 * 60 * 1000, alarm.getTriggerAtMs() - System.currentTimeMillis(), 1000);

        // Sending the alarm's PendingIntent runs what the alarm would; delivery happens on the
        // main looper, hence the idle before the drain.
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        drain();
        assertEquals(1, state());
        assertFalse(service.isSleepTimerSet());

        // Cancelling must remove the scheduled alarm as well as clear the service's flag.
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

        // Start ids 1, 2 and 3 rise as the system numbers successive start commands.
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

    /** Taps a button of the notification's expanded view. */
    private void click(int id) {
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(2);
        // Clicking a button of the inflated view fires its PendingIntent; the main looper delivers
        // it, and the drain lets the service act on it.
        notification.bigContentView.apply(app, null).findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        drain();
    }

    @Test
    public void notificationButtonsAndHeadsetCommandThePlayer() throws Exception {
        File a = track("a.mp3", 60000);
        File b = track("b.mp3", 60000);
        // Keeps the notification through the pause, which the second click on the same button
        // needs.
        Preferences.putBoolean(app, "gen_notification_show_when_paused", true);
        // With this on, the service holds a wake lock while playing; the assertions check that it
        // is held during playback and released on pause.
        Preferences.putBoolean(app, "gen_display_on_during_playback", true);
        start();
        service.postPlayFile(a);
        service.postEnqueueFile(b);
        drain();
        assertTrue(org.robolectric.shadows.ShadowPowerManager.getLatestWakeLock().isHeld());

        click(2131689827);
        assertEquals("b.mp3", current());

        click(2131689826);
        assertEquals(1, state());
        assertFalse(org.robolectric.shadows.ShadowPowerManager.getLatestWakeLock().isHeld());

        click(2131689826);
        assertEquals(2, state());

        // Audio becoming noisy pauses playback.
        app.sendBroadcast(new Intent(android.media.AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        drain();
        assertEquals(1, state());

        // With this preference, unplugging pauses and plugging back in resumes; playback is
        // restarted first so there is something to pause.
        Preferences.putBoolean(app, "gen_headset_plug_pauseplay_resume3", true);
        service.postPlayAction();
        drain();
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        drain();
        assertEquals(1, state());
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        drain();
        assertEquals(2, state());

        click(2131689821);
        assertEquals(0, state());
    }

    private void mediaKey(int keyCode) {
        // Sends only the key-down event, wrapped in a media button broadcast.
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT,
                new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, keyCode)));
        drain();
    }

    private void callState(String state) {
        app.sendBroadcast(new Intent(android.telephony.TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(android.telephony.TelephonyManager.EXTRA_STATE, state));
        drain();
    }

    @Test
    public void bluetoothControlsRestDuringACall() throws Exception {
        File a = track("a.mp3", 60000);
        start();
        service.postPlayFile(a);
        drain();

        mediaKey(android.view.KeyEvent.KEYCODE_MEDIA_PAUSE);
        assertEquals(1, state());

        // While the phone rings, a media play key is ignored and the state stays 1; once the call
        // state is idle, the same key resumes playback.
        callState(android.telephony.TelephonyManager.EXTRA_STATE_RINGING);
        mediaKey(android.view.KeyEvent.KEYCODE_MEDIA_PLAY);
        assertEquals(1, state());

        callState(android.telephony.TelephonyManager.EXTRA_STATE_IDLE);
        mediaKey(android.view.KeyEvent.KEYCODE_MEDIA_PLAY);
        assertEquals(2, state());
    }

    /** A library of one album with the given files, as the scanner writes it. */
    private void library(File... files) {
        prirelor.gmmp.data.ingest.MediaLibraryIngest ingest = new prirelor.gmmp.data.ingest.MediaLibraryIngest(app);
        // One album released in 2001; each file becomes a 60000 ms track by "Artist" in "Genre".
        long album = ingest.insertAlbum("Album", 2001, "");
        int number = 1;
        for (File file : files) {
            // number++ gives the first file track 1 and "Title 1", the second track 2 and "Title
            // 2", and so on.
            ingest.addTrack("Title " + number, "Artist", "", album, "Genre", number++, 1, 2001, 60000,
                    file.getAbsolutePath(), 0);
        }
        ingest.close();
    }

    @Test
    public void favouriteKeepsItsPositionAndTheQueueResumesAfterARestart() throws Exception {
        // Ten-minute songs, so none ends during the waits below.
        File a = track("a.mp3", 600000);
        File b = track("b.mp3", 600000);
        start();
        service.postPlayFile(a);
        service.postEnqueueFile(b);
        drain();
        // Five seconds into a, which is then marked favourite.
        play(5000);

        assertFalse(service.isCurrentTrackFavorite());
        assertTrue(service.toggleFavorite());
        assertTrue(service.isCurrentTrackFavorite());

        service.postNextAction();
        drain();
        // b plays for a second before the return to a, which resumes at a's 5000 ms rather than at
        // 0.
        play(1000);
        service.postPlayIndex(0);
        drain();
        assertEquals("a.mp3", current());
        assertEquals(5000, service.getCurrentPosition());

        // Two more seconds bring a to 7000 ms, which the pause saves.
        play(2000);
        service.togglePlayback();
        drain();
        controller.destroy();
        // Nulled so tearDown does not destroy the already destroyed service.
        controller = null;

        // A fresh service restores the saved queue, current song and position, but does not play:
        // the state is 0.
        start();
        assertEquals(2, service.getPlaylist().size());
        assertEquals("a.mp3", current());
        assertEquals(0, state());
        assertEquals(7000, service.getCurrentPosition());

        // a is still a favourite after the restart, so the toggle turns it off and returns false.
        assertFalse(service.toggleFavorite());
        assertFalse(service.isCurrentTrackFavorite());
    }

    /**
     * EventBus finds subscribers through public methods named onEvent, so the class and method are
     * public; the latch lets the test wait for the event, which may arrive after start() returns.
     */
    public static class IngestListener
    {
        final CountDownLatch finished = new CountDownLatch(1);

        public void onEvent(prirelor.gmmp.events.IngestFinishedEvent event) {
            finished.countDown();
        }
    }

    @Test
    public void firstStartIngestsAnExistingLibraryOnce() throws Exception {
        // The library is written before the service starts, so the first start finds songs to
        // ingest.
        library(track("a.mp3", 60000));
        IngestListener listener = new IngestListener();
        EventBus.getDefault().register(listener);
        try {
            start();
            assertTrue(listener.finished.await(5, TimeUnit.SECONDS));
        } finally {
            EventBus.getDefault().unregister(listener);
        }
        // isDone reads the ingest flag through the application context once the finished event has
        // arrived.
        assertTrue(new prirelor.gmmp.events.LibraryIngestEvent().isDone(app));
    }

    @Test
    public void externalFileIsRememberedAcrossRestarts() throws Exception {
        File a = track("a.mp3", 60000);
        start();
        // The external file must survive destroying and recreating the service.
        service.setExternalPlayedFile(a);
        controller.destroy();
        controller = null;

        start();
        assertEquals(a, service.getExternalPlayedFile());
    }

    @Test
    public void licenceCheckIsRefused() {
        start();
        // -1 marks an unset result, so a callback that never runs fails the first assertion.
        final int[] result = {-1, -1};
        service.checkLicense((allowed, status, reason) -> {
            result[0] = allowed ? 1 : 0;
            result[1] = reason;
        });
        // Idling the main looper lets a callback posted there run before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, result[0]);
        assertEquals(LicenseServer.NOT_LICENSED, result[1]);
    }

    @Test
    public void aFileThePlayerCannotOpenStopsPlayback() throws Exception {
        // Created but never registered with ShadowMediaPlayer, so the player cannot prepare it.
        File broken = new File(music, "broken.mp3");
        broken.createNewFile();
        start();
        service.postPlayFile(broken);
        drain();
        assertEquals(0, state());
        // The song that failed to open stays current in the queue even though playback stopped.
        assertFalse(service.getPlaylist().getCurrent() == null);
    }

    @Test
    public void currentTrackRepeatAndLibraryChangesKeepPlaying() throws Exception {
        ArrayList<Song> list = playing("a.mp3", "b.mp3");
        assertSame(list.get(0), service.getCurrentTrack());

        // toggleRepeat returns the new setting.
        assertTrue(service.toggleRepeat());
        assertTrue(service.isRepeatEnabled());
        drain();
        // With song repeat on, a starts again when it ends instead of moving on to b.
        play(10001);
        assertEquals("a.mp3", current());

        // A library change must not interrupt playback; it only records the modification flag.
        EventBus.getDefault().post(new prirelor.gmmp.events.LibraryModifiedEvent());
        drain();
        assertEquals(2, state());
        assertTrue(Preferences.getBoolean(app, "modification_detected", false));

        // A track change ends repeating the song
        service.postNextAction();
        drain();
        assertFalse(service.isRepeatEnabled());
        assertSame(list.get(1), service.getCurrentTrack());
    }

    @Test
    public void notificationShowsLibrarySongsAndTheQueuePosition() throws Exception {
        File a = track("a.mp3", 60000);
        File b = track("b.mp3", 60000);
        library(a, b);
        Preferences.putString(app, "gen_notification_style", "1");
        start();

        // The tracks of album 1, Title 1 and Title 2, are queued and advanced once, so the
        // notification describes the second.
        service.postPlayList(DataManager.getInstance().getMusicSource().getAlbumTracks(app, 1));
        service.postNextAction();
        drain();

        assertEquals("Title 2", notificationText(2131689816));
        assertEquals("Artist", notificationText(2131689817));
        // The queue position is shown counting from 1, so the second song reads "2", and its 60000
        // ms length reads "1:00".
        assertEquals("2", notificationText(2131689814));
        assertEquals("Album", notificationText(2131689819));
        assertEquals("2001", notificationText(2131689820));
        assertEquals("1:00", notificationText(2131689818));
    }

    @Test
    public void endOfQueueCanPlayARandomLibrarySongOrTheNextFolder() throws Exception {
        // a and b sit in different folders, and only b is in the library.
        File a = track("one/a.mp3", 10000);
        File b = track("two/b.mp3", 10000);
        library(b);
        start();

        // With completion setting "6", the end of a moves on to the next folder's file, two/b.mp3.
        Preferences.putString(app, "playlist_oncompletion", "6");
        service.postPlayFile(a);
        drain();
        play(10001);
        drain();
        assertEquals("b.mp3", current());
        assertEquals(2, state());

        // With completion setting "2", the end of the queue then picks a library song; b is the
        // only one, so its title is Title 1.
        Preferences.putString(app, "playlist_oncompletion", "2");
        play(10001);
        assertEquals("Title 1", ((prirelor.gmmp.data.track.LibraryTrack) service.getPlaylist().getCurrent()).getTitle());
        assertEquals(2, state());
    }

    @Test
    public void castingConnectsOnWifiAndHandsPlaybackBack() throws Exception {
        File a = track("a.mp3", 60000);
        start();
        service.postPlayFile(a);
        drain();

        // Without Wi-Fi the remote player is not activated.
        service.resumePlayerIfNeeded();
        assertFalse(service.isPlayerActive());
        assertFalse(service.isWifiPlaybackAllowed());

        // A cast device address is stored first; the connectivity broadcast then lets the service
        // see the Wi-Fi network.
        Preferences.putString(app, "cast_device_address", "127.0.0.1");
        // Wi-Fi connects: the system tells the app of the change.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        drain();
        assertTrue(service.isWifiPlaybackAllowed());
        service.resumePlayerIfNeeded();
        assertTrue(service.isPlayerActive());
        // The volume set on the player core must read back unchanged.
        service.getPlayerCore().setVolume(0.5f);
        assertEquals(0.5f, service.getPlayerCore().getVolume(), 0f);
        assertNotNull(service.getMediaRouteSelector());

        // After command 1000 with true, the remote player is inactive and the state is still 2.
        prirelor.gmmp.events.CommandEvent.post(1000, true);
        drain();
        assertFalse(service.isPlayerActive());
        assertEquals(2, state());
    }

    @Test
    public void aSingleFilePlaysOnIntoTheNextFileOfItsFolder() throws Exception {
        File a = track("a.mp3", 10000);
        track("b.mp3", 10000);
        start();
        // A single file is played on its own; when it ends, the next file of its folder, b.mp3,
        // follows.
        service.postPlayFile(a);
        drain();

        play(10001);
        drain();
        assertEquals("b.mp3", current());
        assertEquals(2, state());

        // Command 200 starts the tag editor on the current song's path, now b.mp3.
        prirelor.gmmp.events.CommandEvent.post(200);
        Intent editor = shadowOf(app).getNextStartedActivity();
        assertEquals("prirelor.gmmp.activities.TagEditorActivity", editor.getComponent().getClassName());
        assertEquals(new File(music, "b.mp3").getAbsolutePath(), editor.getStringExtra("filename"));
    }
}
