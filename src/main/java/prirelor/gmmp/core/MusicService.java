/*
 * Runs the background music player. It owns the AudioPlayer, the play queue (AudioFormats),
 * bookmarks, wake locks, audio focus, the broadcast receivers and the ongoing notification, and
 * keeps them in step. The public post* methods wrap each request in a task and hand it to the
 * ArtLoader work queue, so changes to the queue and the player run there in posting order;
 * EventBus events and service intents feed into the same path. Play state is a sticky
 * PlayStateEvent holding 0, 1 or 2, which the service rebroadcasts as STOP, PAUSE and PLAY.
 * setPlayState changes it and then refreshes the notification, audio focus, saved position and
 * idle shutdown. onCreate must run before any other call because it builds every collaborator, and
 * onDestroy tears them down in a fixed order.
 */
package prirelor.gmmp.core;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v7.media.MediaRouteSelector;
import android.view.View;
import android.widget.RemoteViews;

import com.bumptech.glide.request.FutureTarget;

import de.greenrobot.event.EventBus;

import prirelor.gmmp.R;
import prirelor.gmmp.activities.MainActivity;
import prirelor.gmmp.audio.EqualizerSettings;
import prirelor.gmmp.audioengine.Tag;
import prirelor.gmmp.cast.CastManager;
import prirelor.gmmp.data.DataManager;
import prirelor.gmmp.data.cue.CueSheet;
import prirelor.gmmp.data.cue.FileCueSheet;
import prirelor.gmmp.data.ingest.MediaLibraryIngest;
import prirelor.gmmp.data.playlist.PlaylistParser;
import prirelor.gmmp.data.playlist.PlaylistParserFactory;
import prirelor.gmmp.data.scanner.FileScanService;
import prirelor.gmmp.data.scanner.LibraryScanner;
import prirelor.gmmp.data.source.ContextMusicSource;
import prirelor.gmmp.data.source.MusicSource;
import prirelor.gmmp.data.store.DataStore;
import prirelor.gmmp.data.track.LibraryTrack;
import prirelor.gmmp.data.track.Song;
import prirelor.gmmp.data.track.UriSong;
import prirelor.gmmp.events.CallStateEvent;
import prirelor.gmmp.events.CommandEvent;
import prirelor.gmmp.events.IngestFinishedEvent;
import prirelor.gmmp.events.LibraryIngestEvent;
import prirelor.gmmp.events.LibraryModifiedEvent;
import prirelor.gmmp.events.MetadataChangedEvent;
import prirelor.gmmp.events.PlayStateEvent;
import prirelor.gmmp.events.QueueChangedEvent;
import prirelor.gmmp.events.QueuePositionEvent;
import prirelor.gmmp.events.SongChangedEvent;
import prirelor.gmmp.events.TrackUpdateEvent;
import prirelor.gmmp.events.WifiStateEvent;
import prirelor.gmmp.license.LicenseCheckListener;
import prirelor.gmmp.license.LicenseChecker;
import prirelor.gmmp.receivers.BluetoothBroadcastReceiver;
import prirelor.gmmp.receivers.HeadsetReceiver;
import prirelor.gmmp.receivers.LockscreenReceiver;
import prirelor.gmmp.receivers.NoisyAudioReceiver;
import prirelor.gmmp.receivers.PhoneStateReceiver;
import prirelor.gmmp.receivers.WifiStateReceiver;
import prirelor.gmmp.util.AlarmCompat;
import prirelor.gmmp.util.AudioFileFilter;
import prirelor.gmmp.util.FileSorter;
import prirelor.gmmp.util.FileUtils;
import prirelor.gmmp.util.LocalBinder;
import prirelor.gmmp.util.Logger;
import prirelor.gmmp.util.Preferences;
import prirelor.gmmp.util.TimeFormatter;
import prirelor.gmmp.views.MultiSelectListPreference;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Random;
import java.util.Stack;
import java.util.concurrent.ExecutionException;

public class MusicService extends Service {
    public static final String[] SUPPORTED_EXTENSIONS = {"mp3", "ogg", "wav",
            "m4a", "flac", "tta", "ape", "wv", "wma", "mpc", "m4b", "opus", "aac",
            "3gp", "mp4"};

    /**
     * Starts as SUPPORTED_EXTENSIONS and is overwritten in onCreate with the list the AudioPlayer
     * reports. Because it is static, the last created service's list remains after that service is
     * destroyed.
     */
    public static String[] supportedExtensions = MusicService.SUPPORTED_EXTENSIONS;

    LibraryScanner scanner;
    AudioFocusHelper audioFocusHandler;
    BookmarkManager bookmarks;
    /**
     * Read and written under this object's lock. When true, or when no client is bound, a service
     * that is not in state 2 may count down to shutdown.
     */
    Boolean idleTimeoutAllowed;
    /**
     * Pending shutdown alarm, or null when none is armed. startShutdownCountdown arms a new one
     * only while this is null.
     */
    PendingIntent shutdownIntent = null;
    /**
     * Pending sleep-timer alarm, or null. isSleepTimerSet reports whether it is non-null, and a
     * finished timer (command 300) clears it.
     */
    PendingIntent sleepTimerIntent;
    /**
     * True when the gen_notification_style preference is "0". It picks the layouts in
     * buildNotification and decides which text fields updateNotificationInfo fills.
     */
    boolean compactNotification;
    ContentObserver observer;
    ArtLoader workQueue;
    Handler handler;
    private IBinder binder;
    private LicenseChecker licenseChecker;
    CastManager castManager;
    private DataStore dataStore;
    private boolean running = false;
    private PlayStateListener playStateListener;
    private TrackChangeListener trackChangeListener;
    private ProgressListener progressListener;
    private ErrorListener errorListener;
    private SharedPreferences.OnSharedPreferenceChangeListener preferenceListener;
    AudioPlayer mediaPlayer;
    AudioFormats playlist;
    PlaybackController playbackController;
    EqualizerSettings effects;
    /**
     * Shared sticky event holding 0, 1 or 2. Most branches in this class test it, and setPlayState
     * republishes it after every change.
     */
    PlayStateEvent playState;
    boolean foreground;
    /**
     * Holds 0, 1 or 2, which setShuffleMode logs as off, playlist and collection. Mode 2 keeps the
     * queue at a single song.
     */
    int shuffleMode;
    /**
     * Player position captured on pause and persisted under music_service_saved_position.
     * internalPlay resumes from it only when starting from state 0.
     */
    int savedPosition;
    /**
     * IDs of songs that collection shuffle has moved past, newest on top. playNext caps it at 100
     * entries.
     */
    Stack<Long> shuffleHistory;
    boolean repeatEnabled;
    Random random;
    /**
     * Persisted as external_played_path by onDestroy and read back in onCreate.
     */
    File externalPlayedFile;
    /**
     * PowerManager lock level read from gen_display_wake_mode. acquireWakeLock builds the partial
     * lock from it.
     */
    int wakeLockFlags;
    boolean keepScreenOn;
    PowerManager.WakeLock partialWakeLock;
    PowerManager.WakeLock screenWakeLock;
    HeadsetReceiver headsetReceiver;
    BluetoothBroadcastReceiver bluetoothReceiver;
    NoisyAudioReceiver noisyReceiver;
    PhoneStateReceiver phoneStateReceiver;
    WifiStateReceiver wifiStateReceiver;
    LockscreenReceiver lockscreenReceiver;
    MediaSessionHelper mediaSessionHelper;
    Notification notification;
    WidgetUpdater widgetUpdater;

    /**
     * The listener objects are made once here and handed to the player in onCreate; onDestroy
     * drops them.
     */
    public MusicService() {
        this.handler = new ServiceHandler(this);
        this.playStateListener = new PlayStateCallback(this);
        this.trackChangeListener = new TrackChangeCallback(this);
        this.progressListener = new ProgressCallback(this);
        this.errorListener = new ErrorCallback(this);
        this.preferenceListener = new PreferenceChangeCallback(this);
    }

    /**
     * foreground is set before updateNotificationInfo runs because that method writes nothing
     * unless foreground is true. Notification id 2 is the same id sendNotification reuses, so
     * later updates replace this notification.
     */
    final void startForegroundPlayback() {
        if (!foreground) {
            buildNotification();
            startForeground(2, notification);
            foreground = true;
            updateNotificationInfo(false);
        }
    }

    /**
     * Passing true also removes the notification. startForegroundPlayback builds a fresh one the
     * next time it runs.
     */
    final void stopForegroundPlayback() {
        stopForeground(true);
        foreground = false;
    }

    /**
     * Builds a new Notification on each call. The collapsed and expanded layouts are each picked
     * from four resources by compactNotification and the invert-colors preference. Three buttons
     * send PLAYPAUSE, NEXT and PREV broadcasts, and the expanded view also sends EXIT. Every
     * PendingIntent uses request code 0, but their different actions keep them distinct, and
     * FLAG_UPDATE_CURRENT reuses an existing one. The expanded view is attached only when
     * gen_expanded_notifications is on. The art view is hidden in both views when album art is
     * turned off.
     */
    @SuppressLint("NewApi")
    final void buildNotification() {
        boolean invertColors = Preferences.getBoolean(this, "gen_notifications_invert_colors", false);
        RemoteViews views;

        if (compactNotification) {
            views = new RemoteViews(getPackageName(), invertColors ? 2130903176 : 2130903175);
        } else {
            views = new RemoteViews(getPackageName(), invertColors ? 2130903172 : 2130903171);
        }

        views.setOnClickPendingIntent(2131689826,
                PendingIntent.getBroadcast(this, 0, new Intent("prirelor.gmmp.command.PLAYPAUSE"), PendingIntent.FLAG_UPDATE_CURRENT));
        views.setOnClickPendingIntent(2131689827,
                PendingIntent.getBroadcast(this, 0, new Intent("prirelor.gmmp.command.NEXT"), PendingIntent.FLAG_UPDATE_CURRENT));
        views.setOnClickPendingIntent(2131689825,
                PendingIntent.getBroadcast(this, 0, new Intent("prirelor.gmmp.command.PREV"), PendingIntent.FLAG_UPDATE_CURRENT));

        Notification.Builder builder = new Notification.Builder(this);

        // Lock-screen visibility is set only on Lollipop and later, where the API exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setVisibility(Notification.VISIBILITY_PUBLIC);
        }

        builder.setSmallIcon(2130838067);
        builder.setContent(views);
        builder.setContentIntent(PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), 0));

        notification = builder.build();

        boolean showAlbumArt = Preferences.getBoolean(this, "gen_notification_show_album_art", true);

        if (Preferences.getBoolean(this, "gen_expanded_notifications", true)) {
            RemoteViews expandedViews;

            if (compactNotification) {
                expandedViews = new RemoteViews(getPackageName(), invertColors ? 2130903174 : 2130903173);
            } else {
                expandedViews = new RemoteViews(getPackageName(), invertColors ? 2130903170 : 2130903169);
            }

            expandedViews.setOnClickPendingIntent(2131689826,
                    PendingIntent.getBroadcast(this, 0, new Intent("prirelor.gmmp.command.PLAYPAUSE"), PendingIntent.FLAG_UPDATE_CURRENT));
            expandedViews.setOnClickPendingIntent(2131689827,
                    PendingIntent.getBroadcast(this, 0, new Intent("prirelor.gmmp.command.NEXT"), PendingIntent.FLAG_UPDATE_CURRENT));
            expandedViews.setOnClickPendingIntent(2131689825,
                    PendingIntent.getBroadcast(this, 0, new Intent("prirelor.gmmp.command.PREV"), PendingIntent.FLAG_UPDATE_CURRENT));
            expandedViews.setOnClickPendingIntent(2131689821,
                    PendingIntent.getBroadcast(this, 0, new Intent("prirelor.gmmp.command.EXIT"), PendingIntent.FLAG_UPDATE_CURRENT));

            if (!showAlbumArt) {
                expandedViews.setViewVisibility(2131689813, View.GONE);
            } else {
                expandedViews.setViewVisibility(2131689813, View.VISIBLE);
            }

            notification.bigContentView = expandedViews;
        }

        if (!showAlbumArt) {
            views.setViewVisibility(2131689813, View.GONE);
        } else {
            views.setViewVisibility(2131689813, View.VISIBLE);
        }

        // Ongoing and not clearable
        notification.flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
    }

    /**
     * Sets the image on the play/pause view to match whether the state is 2. The collapsed view
     * uses one icon pair on Lollipop without inverted colors and the other pair in every other
     * case. On Lollipop the expanded view always uses the second pair; before Lollipop it gets the
     * same icon as the collapsed view. Example: Lollipop, not inverted, state 2 gives the
     * collapsed view 2130838035 and the expanded view 2130838038. This only edits the RemoteViews,
     * so sendNotification must follow for the change to show.
     */
    private void updateNotificationPlayState() {
        if (notification != null) {
            boolean invertColors = Preferences.getBoolean(this, "gen_notifications_invert_colors", false);
            RemoteViews contentView = notification.contentView;

            if (contentView != null) {
                int icon;

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && !invertColors) {
                    icon = (playState.getState() == 2) ? 2130838035 : 2130838040;
                } else {
                    icon = (playState.getState() == 2) ? 2130838038 : 2130838041;
                }

                contentView.setImageViewResource(2131689826, icon);

                RemoteViews bigContentView = notification.bigContentView;

                if (bigContentView != null) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        icon = (playState.getState() == 2) ? 2130838038 : 2130838041;
                    }

                    bigContentView.setImageViewResource(2131689826, icon);
                }
            }

            return;
        }

        Logger.warn("MusicService", "Notification is null, playstate update failed");
    }

    /**
     * Reposts under id 2, the foreground id, so it replaces the notification on screen. It does
     * nothing while the service is not in the foreground, so a stopped service never brings the
     * notification back. Any Throwable from the notification manager is logged instead of being
     * thrown into the caller's work.
     */
    final void sendNotification() {
        try {
            if (!this.foreground) {
                return;
            }
            Notification notification = this.notification;
            if (notification == null || notification.contentView == null) {
                Logger.warn("MusicService",
                        "Notification is null, cannot send notification");
                return;
            }
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE))
                    .notify(2, notification);
        } catch (Throwable e) {
            Logger.logException("MusicService", e);
        }
    }

    /**
     * Each cancel hook reads a comma-separated set of shuffle modes from its own preference and
     * turns shuffle off if the current mode is in that set. Playing defaults to an empty set, so
     * it never cancels unless the user configures it. Play-next and enqueue default to "1,2",
     * which cancels both shuffle modes.
     */
    final void cancelShuffleOnPlay() {
        cancelShuffleOnPreference("gen_shuffle_cancel_play", "");
    }

    final void cancelShuffleOnPlayNext() {
        cancelShuffleOnPreference("gen_shuffle_cancel_playnext", "1,2");
    }

    final void cancelShuffleOnEnqueue() {
        cancelShuffleOnPreference("gen_shuffle_cancel_enqueue", "1,2");
    }

    /**
     * Bookmarks the current track on shutdown when not stopped and bookmarks accept the song.
     */
    private void bookmarkCurrentTrack() {
        if (playState.getState() != 0 && bookmarks != null && mediaPlayer != null) {
            Song song = mediaPlayer.getCurrentTrack();
            if (song != null && bookmarks.shouldSaveBookmark(this, song)) {
                bookmarks.setBookmark(song, getCurrentPosition());
            }
        }
    }

    /**
     * Loads the position persisted by saveSavedPosition, so the first track started from stopped
     * can resume there.
     */
    private void restoreSavedPosition() {
        this.savedPosition = Preferences.getInt(this, "music_service_saved_position",
                0);
    }

    /**
     * With nothing loaded, this starts the next track as an automatic advance. Otherwise playNext
     * runs with transitioned true, which moves the queue index and the notification to the
     * player's current song without reloading it. The following track is then queued, and the
     * state becomes 2.
     */
    final void resumePlayback() {
        if (mediaPlayer.getCurrentTrack() == null) {
            playNextTrack(false);
            return;
        }

        playNext(false, true);
        resetQueuedTrack();

        playbackController.onStarted();

        setPlayState(2);
    }

    /**
     * Only starts playback: if the player is already playing, nothing happens. A loaded track
     * resumes in place, calling onResumed when the state is 1 and onStarted otherwise. With
     * nothing loaded but a non-empty queue, the entry at the current index is loaded and played.
     * The foreground notification and wake locks are taken before audio starts.
     */
    final void togglePlayPause() {
        if (mediaPlayer != null) {
            if (mediaPlayer.getCurrentTrack() != null) {
                if (!mediaPlayer.isPlaying()) {
                    startForegroundPlayback();
                    acquireWakeLocks();

                    mediaPlayer.start();

                    if (this.playState.getState() == 1) {
                        this.playbackController.onResumed();
                    } else {
                        this.playbackController.onStarted();
                    }

                    setPlayState(2);
                }
            } else {
                if (playlist.size() > 0) {
                    playCurrentIndex();
                    onTrackChanged();
                }
            }
        }
    }

    /**
     * setPlayState(0) sets savedPosition to 0, and the unforced save it triggers skips zero. The
     * forced save at the end is therefore what writes 0 to preferences. The notification stays
     * when gen_notification_show_when_paused is on.
     */
    final void stopMediaPlayer() {
        if (mediaPlayer != null) {
            Logger.info("MusicService", "Stopping media player");

            mediaPlayer.stop();

            playbackController.onStopped();

            setPlayState(0);

            releaseWakeLocks();

            if (!Preferences.getBoolean(this,
                    "gen_notification_show_when_paused", false)
                    ) {
                stopForegroundPlayback();
            }

            repeatEnabled = false;

            saveSavedPosition(true);
        }
    }

    /**
     * Loads and starts the entry at the queue's current index through internalPlay, which chooses
     * the start position.
     */
    final void playCurrentIndex() {
        int index = this.playlist.getCurrentIndex();
        playTrackInternal(this.playlist.get(index));
    }

    /**
     * Moves on from the current track as a user skip, after saving the current position as its
     * bookmark. In repeat mode 2, the queued track is rebuilt with skipRepeatOne set, so
     * prepareNextTrack picks the following entry instead of the current one again. Nothing happens
     * when bookmarks is null.
     */
    final void replayTrack() {
        if (this.bookmarks != null) {
            savedPosition = 0;

            if (Preferences.getStringAsInt(this, "gen_repeat_mode", "0") == 2) {
                prepareNextTrack(true);
            }

            this.bookmarks.saveBookmark(this,
                    this.mediaPlayer.getCurrentTrack(), this.mediaPlayer.getPosition());

            playNext(true, false);
        }
    }

    /**
     * Recomputes which song the player queues after the current one. Call it after any queue
     * change that could alter that song.
     */
    final void resetQueuedTrack() {
        prepareNextTrack(false);
    }

    /**
     * Runs the playlist_oncompletion action and returns whether playback continues. A queue of one
     * entry or none with the default "0" is treated as "7", which plays the next file. Values "1",
     * "3" and any value not listed return false. Actions "6" and "7" only post work and return
     * false at once, so onQueueEnd counts them as a stop.
     */
    private boolean handleOnCompletion() {
        String pref = Preferences.getString(this, "playlist_oncompletion",
                "0");

        if (playlist.size() <= 1 && pref.equals("0")) {
            pref = "7";
        }

        switch (pref) {
            case "2":
                Logger.debug("MusicService", "Playing random track");
                return playRandomTrack();

            case "4":
                Logger.debug("MusicService", "Playing random album");
                return playRandomAlbum();

            case "5":
                Logger.debug("MusicService", "Playing rest of album");
                return playRestOfAlbum();

            case "6":
                Logger.debug("MusicService", "Playing next folder");
                return postNextFolderAction();

            case "7":
                Logger.debug("MusicService", "Playing next file");
                return playNextFile();

            case "8":
                return playAdjacentAlbum(false);

            default:
                break;
        }
        return false;
    }

    /**
     * Replaces the queue with one random song from the music source. Returns false when the source
     * gives none.
     */
    final boolean playRandomTrack() {
        Song song = DataManager.getInstance().getMusicSource().getRandomTrack(
                this);
        if (song != null) {
            playTrackNow(song);
            QueueChangedEvent.post();
            onTrackChanged();
            return true;

        }
        return false;
    }

    /**
     * True only while a cast connection exists; false when no CastManager has been made.
     */
    public boolean isPlayerActive() {
        if (castManager != null) {
            return castManager.isConnected();
        }

        return false;
    }

    public CastManager getPlayerCore() {
        return castManager;
    }

    /**
     * Requires the last WifiStateEvent to report a connection and the cast manager to know at
     * least one route. Returns false before any Wi-Fi event has arrived.
     */
    public boolean isWifiPlaybackAllowed() {
        WifiStateEvent wifiStateEvent = WifiStateEvent.getLast();

        if ((wifiStateEvent != null) &&
                (wifiStateEvent.isConnected()) &&
                (castManager != null) &&
                (castManager.hasRoutes())) {
            return true;
        }

        return false;
    }

    public void pausePlayer() {
        castManager.disconnect();
    }

    /**
     * Reconnects casting only when Wi-Fi was last reported connected and no cast connection is
     * open.
     */
    public void resumePlayerIfNeeded() {
        if (WifiStateEvent.getLast() != null && WifiStateEvent.getLast().isConnected()) {
            if (!castManager.isConnected()) {
                castManager.connect();
            }
        }
    }

    public void postStopAction() {
        postRunnable(new StopTask(this));
    }

    public void postSeekAction(int seekTime) {
        postRunnable(new SeekTask(this, seekTime));
    }

    public void postRangeAction(int start, int end) {
        postRunnable(new RangeTask(this, start, end));
    }

    public void postPlayTrack(Song song) {
        postRunnable(new PlayTrackTask(this, song));
    }

    public void postEnqueueTrack(Song song, int index) {
        postRunnable(new EnqueueTrackTask(this, song, index));
    }

    /**
     * The checker is created on first use and kept. When its status equals 256, the listener is
     * answered at once with true. Any other status starts a check, which reports to the listener
     * itself. A null listener is logged and ignored.
     */
    public void checkLicense(LicenseCheckListener checkListener) {

        if (checkListener == null) {
            Logger.error("MusicService", "LicenseCheckListener is null");
            return;
        }

        if (licenseChecker == null) {
            licenseChecker = new LicenseChecker();
        }

        final int result = licenseChecker.getStatus();

        if (result != 256) {
            licenseChecker.check(getApplicationContext(), checkListener);
        } else {
            checkListener.onResult(true, result, 256);
        }
    }

    public void postPlayFile(File file) {
        postRunnable(new PlayFileTask(this, file));
    }

    /**
     * Every post* method ends here. Tasks run in posting order on workQueue. A null runnable is
     * dropped silently, and so is any task posted after onDestroy has set workQueue to null.
     */
    public void postRunnable(Runnable runnable) {
        if ((workQueue != null) && (runnable != null)) {
            workQueue.post(runnable);
        }
    }

    public void postPlayList(ArrayList fileList) {
        postRunnable(new PlayListTask(this, fileList));
    }

    public void postPlayListAt(ArrayList fileList, int startIndex) {
        postRunnable(new PlayListAtTask(this, fileList, startIndex));
    }

    /**
     * The preference value is multiplied by 1000, negated for rewind and added to the current
     * position. The result is clamped at 0 but not at the track's end. Example: at 3000 with a
     * rewind setting of 5, 3000 - 5000 = -2000, so the seek goes to 0. Each direction's preference
     * falls back to audio_seek_time, which defaults to 5.
     */
    public void seekRelative(boolean forward) {
        final int currentPosition = getCurrentPosition();
        int seekInterval = 0;

        final int defaultSeekTime = Preferences.getInt(this, "audio_seek_time", 5);

        if (forward) {
            seekInterval = (Preferences.getInt(this, "audio_seek_time_ffwd", defaultSeekTime)) * 1000;
        } else {
            seekInterval = Preferences.getInt(this, "audio_seek_time_rwd", defaultSeekTime) * 1000;
        }

        if (!forward) {
            seekInterval = seekInterval * -1;
        }

        int newPosition = seekInterval + currentPosition;

        if (newPosition < 0) {
            newPosition = 0;
        }

        postSeekAction(newPosition);
    }

    public void postMoveItems(int[] itemsToRemove) {
        postRunnable(new MoveItemsTask(this, itemsToRemove));
    }

    /**
     * Resets the headset receiver and announces the shutdown on the EventBus. handleServiceIntent
     * calls it just before stopSelf.
     */
    public void prepareIdleShutdown() {
        if (headsetReceiver != null) {
            headsetReceiver.reset();
        }

        EventBus.getDefault().post(new ServiceShutdownEvent());
    }

    public void postRemoveAt(int currentIndex) {
        postRunnable(new RemoveAtTask(this, currentIndex));
    }

    public void postRemoveTrack(Song song) {
        postRunnable(new RemoveTrackTask(this, song));
    }

    public void postPlayFolder(File file) {
        postRunnable(new PlayFolderTask(this, file));
    }

    public void postEnqueueList(ArrayList fileList) {
        postRunnable(new EnqueueListTask(this, fileList));
    }

    /**
     * Example: a paused position of 42000 is written; a position of 0 is written only when force
     * is true.
     */
    public void saveSavedPosition(boolean force) {
        /* Only save position if it's > 0, or saved position is forced where
           we might want to set it to 0
         */
        if ((savedPosition > 0) || (force)) {
            Preferences.putInt(this, "music_service_saved_position", savedPosition);
        }
    }

    /**
     * Returns 0 when no player exists, for example after onDestroy.
     */
    public int getCurrentPosition() {
        if (mediaPlayer != null) {
            return mediaPlayer.getPosition();
        }

        return 0;
    }

    public void postSetPosition(int newPosition) {
        postRunnable(new SetPositionTask(this, newPosition));
    }

    public void postRemoveFromQueue(Song song) {
        postRunnable(new RemoveFromQueueTask(this, song));
    }

    public void postEnqueueFile(File file) {
        postRunnable(new EnqueueFileTask(this, file));
    }

    public void postReplaceList(ArrayList fileList) {
        postRunnable(new ReplaceListTask(this, fileList));
    }

    public void setPlayerLooping(boolean looping) {
        mediaPlayer.setLooping(looping);
    }

    public int getDuration() {
        if (mediaPlayer != null) {
            return mediaPlayer.getDuration();
        }

        return 0;
    }

    public void postSkipToIndex(int index) {
        postRunnable(new SkipToIndexTask(this, index));
    }

    public void postEnqueueFileNow(File file) {
        postRunnable(new EnqueueFileNowTask(this, file));
    }

    /**
     * The flag and the countdown decision are changed under this object's lock, the same lock
     * handleServiceIntent holds when it checks the flag for a SHUTDOWN intent.
     */
    public void setIdleTimeoutAllowed(boolean allowed) {
        synchronized (this) {
            Logger.debug("MusicService", "Allow idle timeout = " + allowed);

            idleTimeoutAllowed = allowed;

            scheduleIdleTimeout();
        }
    }

    public void postAddFile(File file) {
        postRunnable(new AddFileTask(this, file));
    }

    public void postPauseAction() {
        postRunnable(new PauseTask(this));
    }

    public void postPlayIndex(int index) {
        postRunnable(new PlayIndexTask(this, index));
    }

    public void postPlayFolderFromFile(File file) {
        postRunnable(new PlayFolderFromFileTask(this, file));
    }

    /**
     * Pauses when the state is 2 and plays otherwise, both through the work queue. The state is
     * read now, not when the task runs.
     */
    public void togglePlayback() {
        if (playState.getState() == 2) {
            postPauseAction();
        } else {
            postPlayAction();
        }
    }

    /**
     * The cancel comes first because startSleepTimer does nothing while an alarm is pending, so a
     * new duration would otherwise be ignored.
     */
    public void startSleepTimerMinutes(int minutes) {
        cancelSleepTimer();
        startSleepTimer(minutes);
    }

    public void postPlayAction() {
        postRunnable(new PlayTask(this));
    }

    public void postQueueFile(File file) {
        postRunnable(new QueueFileTask(this, file));
    }

    /**
     * Returns normal speed, 1, when there is no player.
     */
    public float getPlaybackSpeed() {
        if (mediaPlayer != null) {
            return mediaPlayer.getSpeed();
        } else {
            return 1f;
        }
    }

    public void postPlayFolderFiles(File folder) {
        postRunnable(new PlayFolderFilesTask(this, folder));
    }

    public void postEnqueueFolderFiles(File file) {
        postRunnable(new EnqueueFolderFilesTask(this, file));
    }

    public boolean isRepeatEnabled() {
        return repeatEnabled;
    }

    public AudioFormats getPlaylist() {
        return playlist;
    }

    /**
     * Acts only when file is the current or the queued song, compared by a Uri parsed from its
     * absolute path. For the current song: stop if nothing is queued, or if the player is not in
     * state 2 with shuffle off and at the last index; otherwise move on as an automatic advance.
     * For the queued song: clear it from the player so it is not played next. A path that is not
     * an existing regular file is ignored.
     */
    public void playFileIfCurrent(File file) {
        if ((file != null) && (file.isFile())) {
            Uri uri = Uri.parse(file.getAbsolutePath());

            Song current = mediaPlayer.getCurrentTrack();
            Song next = mediaPlayer.getNextTrack();

            if ((current != null) && (current.getUri().equals(uri))) {
                if ((next == null) ||
                        ((playState.getState() != 2) &&
                                (shuffleMode == 0) &&
                                (playlist.getCurrentIndex() + 1 >= playlist.size()))) {
                    postStopPlayback();
                } else {
                    playNext(false, false);
                }
            } else {
                if ((next != null) && (next.getUri().equals(uri))) {
                    mediaPlayer.setNextTrack(null);
                }
            }
        }
    }

    public void clearQueue() {
        Logger.debug("MusicService", "Clearing queue");
        postRunnable(new ClearQueueTask(this));
    }

    public void setExternalPlayedFile(File file) {
        externalPlayedFile = file;
    }

    public Song getCurrentTrack() {
        if (mediaPlayer != null) {
            return mediaPlayer.getCurrentTrack();
        }

        return null;
    }

    public void postStopPlayback() {
        postRunnable(new StopPlaybackTask(this));
    }

    /**
     * Flips the flag immediately and returns the new value; the posted task applies it later on
     * the work queue. onTrackChanged and stopMediaPlayer clear the flag again.
     */
    public boolean toggleRepeat() {
        repeatEnabled = !repeatEnabled;

        postRunnable(new RepeatToggleTask(this, repeatEnabled));

        return repeatEnabled;
    }

    public void postNextAction() {
        postRunnable(new NextTask(this));
    }

    /**
     * Every client gets the single LocalBinder created in onCreate.
     */
    @Override
    public IBinder onBind(Intent intent) {
        Logger.verbose("MusicService", "onBind()");

        return binder;
    }

    /**
     * The order of these steps matters. workQueue must exist before the AudioPlayer that receives
     * it and before any postRunnable call. The player must exist before the cast manager attaches
     * to it. wakeLockFlags is read before acquireWakeLock creates the partial lock, and the screen
     * lock is also created here, so acquireWakeLocks and releaseWakeLocks can rely on both
     * existing. running becomes true only at the very end.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        Logger.verbose("MusicService", "onCreate()");

        this.binder = new LocalBinder(this);

        // A music source set elsewhere is kept; a new one bound to the application context is made
        // only when none exists.
        if (DataManager.getInstance().getMusicSource() == null) {
            DataManager.getInstance().setMusicSource(new ContextMusicSource(getApplicationContext()));
        }

        this.workQueue = new ArtLoader();

        mediaPlayer = new AudioPlayer(getApplicationContext(), workQueue);

        supportedExtensions = mediaPlayer.getSupportedExtensions();

        // Add listeners
        mediaPlayer.setPlayStateListener(playStateListener);
        mediaPlayer.setTrackChangeListener(trackChangeListener);
        mediaPlayer.setProgressListener(progressListener);
        mediaPlayer.setErrorListener(errorListener);

        this.castManager = new CastManager();
        this.castManager.attach(this, mediaPlayer);

        this.playlist = new AudioFormats(getApplicationContext());
        // Posted sticky so subscribers that register later still receive the queue.
        EventBus.getDefault().postSticky(playlist);

        this.playbackController = new PlaybackController(this, playlist);

        this.playState = new PlayStateEvent(0);
        EventBus.getDefault().postSticky(playState);

        this.foreground = false;
        this.partialWakeLock = null;
        this.idleTimeoutAllowed = true;
        this.repeatEnabled = false;

        this.random = new Random();

        EventBus.getDefault().register(this);

        this.effects = new EqualizerSettings(this);
        mediaPlayer.setEffects(effects);

        this.widgetUpdater = new WidgetUpdater(this);
        this.widgetUpdater.start();

        // Persistent settings
        SharedPreferences settings = PreferenceManager
                .getDefaultSharedPreferences(this);

        // Stored as a string preference and converted to an int. The default "1" applies when the
        // preference is unset.
        wakeLockFlags = Preferences.getStringAsInt(settings,
                "gen_display_wake_mode", "1");

        this.acquireWakeLock();

        keepScreenOn = settings.getBoolean(
                "gen_display_on_during_playback", false);

        this.screenWakeLock = ((PowerManager) getSystemService(Context.POWER_SERVICE))
                .newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK,
                        "MusicService");

        // Not reference counted, so a single release undoes any number of acquires.
        this.screenWakeLock.setReferenceCounted(false);

        // Headset handling is on unless this multi-select preference is an empty string. The
        // default "0,1,2" turns it on.
        boolean headsetEnabled = !"".equals(settings.getString(
                "gen_headset_plug_pauseplay3", "0,1,2"));

        if (headsetEnabled) {
            this.setHeadsetReceiver(true);
        }

        boolean bluetoothEnabled = settings.getBoolean(
                "gen_bluetooth_controls_enabled", true);

        if (bluetoothEnabled) {
            this.setBluetoothReceiver(true);
        }

        this.mediaSessionHelper = new MediaSessionHelper();
        this.mediaSessionHelper.register(this);

        shuffleMode = Preferences.getStringAsInt(settings, "gen_shuffle_mode", "0");

        restoreSavedPosition();

        this.scanner = new LibraryScanner(this);
        this.noisyReceiver = new NoisyAudioReceiver();
        this.noisyReceiver.register(this);

        this.phoneStateReceiver = new PhoneStateReceiver();
        this.phoneStateReceiver.register(this);

        this.wifiStateReceiver = new WifiStateReceiver();
        this.wifiStateReceiver.register(this);

        bookmarks = new BookmarkManager();
        bookmarks.load(this);

        this.dataStore = new DataStore(this);

        shuffleHistory = new Stack<>();

        // Style "0", the default, selects the compact layouts.
        compactNotification = (settings.getString("gen_notification_style", "0")
                .equals("0"));

        setLockscreenPlayer(settings.getBoolean("gen_lockscreen_player", false));

        boolean obeyAudioFocus = settings.getBoolean("audio_obey_audiofocus_requests",
                true);

        if (obeyAudioFocus) {
            startAudioFocus();
        }

        settings.registerOnSharedPreferenceChangeListener(preferenceListener);

        // The path that onDestroy saved. An empty string means no file was recorded.
        final String savedFilePath = settings.getString("external_played_path",
                "");

        if (!"".equals(savedFilePath)) {
            externalPlayedFile = new File(savedFilePath);
        }

        DataManager.getInstance().getMusicSource().open(
                getApplicationContext());

        sendBroadcastAction("prirelor.gmmp.service.STARTED");

        postRunnable(new StartupTask(this));

        // The library ingest is requested at most once per isDone marker, and only when the source
        // already holds tracks. The marker is set either way, so an empty library at this point is
        // not ingested later by this code.
        final LibraryIngestEvent event = new LibraryIngestEvent();

        if (!event.isDone(this)) {
            if (DataManager.getInstance().getMusicSource().getTrackCount() > 0L) {
                EventBus.getDefault().post(event);
            }

            event.markDone(this);
        }

        running = true;
    }

    /**
     * workQueue is nulled first so later postRunnable calls are dropped during teardown. The
     * bookmark is saved before bookmarks are released, and the player is stopped before cast and
     * player are released.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        Logger.info("MusicService", "Shutting down music service");

        running = false;

        workQueue.quit();
        workQueue = null;

        sendBroadcastAction("prirelor.gmmp.service.STOPPED");

        bookmarkCurrentTrack();

        this.saveSavedPosition(false);

        Preferences.unregisterListener(this, preferenceListener);

        // The path is always written, as an empty string when no external file is set, so a path
        // left from an earlier run is cleared.
        String pathToSave = "";

        if (externalPlayedFile != null) {
            pathToSave = externalPlayedFile.getAbsolutePath();
        }

        Preferences.putString(this, "external_played_path", pathToSave);

        stopForeground(true);

        foreground = false;

        shuffleHistory.clear();

        cancelShutdownCountdown();
        cancelSleepTimer();
        setLockscreenPlayer(false);
        stopAudioFocus();

        this.dataStore.close();
        this.dataStore = null;

        bookmarks.release();
        bookmarks = null;

        phoneStateReceiver.unregister();
        phoneStateReceiver = null;

        wifiStateReceiver.unregister();
        wifiStateReceiver = null;

        noisyReceiver.unregister(this);
        noisyReceiver = null;

        scanner.release();
        scanner = null;

        mediaSessionHelper.release();
        mediaSessionHelper = null;

        setBluetoothReceiver(false);
        setHeadsetReceiver(false);

        widgetUpdater.stop();
        widgetUpdater = null;

        EventBus.getDefault().unregister(this);

        playbackController.release();
        playbackController = null;

        // The sticky playlist is removed before it is released, so subscribers that register later
        // do not receive a released queue.
        EventBus.getDefault().removeStickyEvent(playlist);
        playlist.release();
        playlist = null;

        playStateListener = null;
        trackChangeListener = null;
        progressListener = null;
        errorListener = null;

        if (mediaPlayer.isPlaying()) {
            mediaPlayer.stopImmediately();
        }

        castManager.release();
        castManager = null;

        mediaPlayer.release();
        mediaPlayer = null;

        effects.release();
        effects = null;

        observer = null;

        if (licenseChecker != null) {
            licenseChecker.destroy(this);
            licenseChecker = null;
        }

        // Wake locks are released last. onCreate created both, so they are non-null here.
        releaseWakeLocks();
    }

    // --------------------------------------------------------------------------------------------
    // Event receivers
    // --------------------------------------------------------------------------------------------
    public void onEvent(MetadataChangedEvent event) {
        // Refreshes the text without rebuilding. updateNotificationInfo writes nothing unless the
        // service is in the foreground.
        updateNotificationInfo(false);
    }

    /**
     * Only records a flag in preferences; this handler starts no rescan.
     */
    public void onEvent(LibraryModifiedEvent message) {
        Preferences.putBoolean(this, "modification_detected", true);
    }

    /**
     * The notification is refreshed at once. The changed fields, when present, are applied later
     * by a task on the work queue.
     */
    public void onEvent(TrackUpdateEvent event) {
        updateNotificationInfo(false);

        final Hashtable hashtable = event.getChanges();

        if (hashtable != null) {
            postRunnable(new TrackUpdateTask(this, hashtable));
        }
    }

    /**
     * Maps numeric command codes to actions, most of them through the work queue. Code 1 is
     * ignored while the global state is 2. Codes 8, 999 and 1000 require event data of type Float,
     * Runnable and Boolean respectively, since each casts it directly. Other codes ignore the
     * data, and unknown codes do nothing.
     */
    public void onEvent(CommandEvent event) {
        switch (event.getCommand()) {
            case 0:
                postStopPlayback();
                break;

            case 1:
                if (PlayStateEvent.getCurrentState() != 2) {
                    postPlayAction();
                }
                break;

            case 2:
                postPauseAction();
                break;

            case 3:
                togglePlayback();
                break;

            case 4:
                postNextAction();
                break;

            case 5:
                postPreviousAction();
                break;

            case 6:
                seekRelative(true);
                break;

            case 7:
                seekRelative(false);
                break;

            case 8:
                float volume = (Float) event.getData();

                if (mediaPlayer != null) {
                    // The same volume goes to both channels.
                    mediaPlayer.setVolume(volume, volume);
                }

                break;

            case 9:
                postPlayRandomAction();
                break;

            case 10:
                postPlayLastAction();
                break;

            case 11:
                postNextFolderAction();
                break;

            case 12:
                postPlayAlbumAction();
                break;

            case 13:
                postPreviousFolderAction();
                break;

            case 50:
                postPlayNextAction();
                break;

            case 51:
                postPlayPreviousAction();
                break;

            case 52:
                playFromPlaylistAction();
                break;

            case 100:
                toggleRepeat();
                break;

            case 200:
                PlayerControls.showTagEditor(this, 0);
                break;

            case 201:
                PlayerControls.showSongInfo(this);
                break;

            case 300:
                // Sleep timer finished
                postPauseAction();

                // Cleared under the same lock that startSleepTimer and cancelSleepTimer use, so a
                // later startSleepTimerMinutes arms a new alarm.
                synchronized (this) {
                    sleepTimerIntent = null;
                }

                break;

            case 999:
                Runnable runnable = (Runnable) event.getData();
                postRunnable(runnable);

                break;

            case 1000:
                // When playing, a pause is posted before the disconnect task, so the two run in
                // that order on the work queue.
                if (playState.getState() == 2) {
                    postPauseAction();
                }

                final boolean startPlay = (Boolean) event.getData();

                postRunnable(new DisconnectPlayerTask(this, startPlay));

                break;

            default:
                break;
        }
    }

    /**
     * Bluetooth button handling is unregistered for states 1 and 2 and registered again at 0.
     * Nothing happens when Bluetooth controls are off and no receiver exists.
     */
    public void onEvent(CallStateEvent event) {
        switch (event.getState()) {
            case 0:
                if (bluetoothReceiver != null) {
                    bluetoothReceiver.register(this);
                }

                break;

            case 1:
            case 2:
                if (bluetoothReceiver != null) {
                    bluetoothReceiver.unregister(this);
                }

                break;

            default:
                break;
        }
    }

    /**
     * Runs for every posted PlayStateEvent, so setPlayState sends a broadcast even when the state
     * did not change.
     */
    public void onEvent(PlayStateEvent playStateEvent) {
        String action = null;

        switch (playStateEvent.getState()) {
            case 1:
                action = "prirelor.gmmp.action.PAUSE";
                break;

            case 2:
                action = "prirelor.gmmp.action.PLAY";
                break;

            default:
                action = "prirelor.gmmp.action.STOP";
                break;
        }

        if (action != null) {
            sendBroadcast(new Intent(action));
        }
    }

    public void onEvent(WifiStateEvent wifiStateEvent) {
        Logger.info("MusicService", "Wifi is " + (wifiStateEvent.isConnected() ? "connected" : "disconnected"));
    }

    /**
     * EventBus calls this on a background thread. The ingest runs to completion there before
     * IngestFinishedEvent is posted.
     */
    public void onEventBackgroundThread(LibraryIngestEvent event) {
        MediaLibraryIngest mediaLibraryIngest = new MediaLibraryIngest(this);

        mediaLibraryIngest.ingest();

        IngestFinishedEvent.post();
    }

    // --------------------------------------------------------------------------------------------
    // Onstart and onbind handlers
    // --------------------------------------------------------------------------------------------
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.verbose("MusicService", "onStartCommand()");

        // The intent may be null when the system restarts this sticky service. It is handed to the
        // work queue instead of being handled here.
        postRunnable(new StartCommandTask(this, intent));
        return START_STICKY;
    }

    public void postPreviousAction() {
        postRunnable(new PreviousTask(this));
    }

    public void postPlayFolderAction() {
        postRunnable(new PlayFolderActionTask(this));
    }

    public EqualizerSettings getEqualizerSettings() {
        return effects;
    }

    /**
     * A track counts as a favorite when a bookmark exists for the current queue entry. Returns
     * false without bookmarks.
     */
    public boolean isCurrentTrackFavorite() {
        boolean bookmarked = false;

        if (bookmarks != null) {
            bookmarked = bookmarks.hasBookmark(playlist.getCurrent());
        }

        return bookmarked;
    }

    /**
     * Returns true when a bookmark was just added at the current position, false when one was
     * removed. With no bookmarks it returns false.
     */
    public boolean toggleFavorite() {
        boolean bookmarked;

        if (bookmarks != null) {
            Song song = playlist.getCurrent();
            bookmarked = bookmarks.hasBookmark(song);

            if (bookmarked) {
                bookmarks.removeBookmark(song);
            } else {
                bookmarks.setBookmark(song, getCurrentPosition());
            }
        } else {
            bookmarked = true;
        }

        if (!bookmarked) {
            return true;
        }

        return false;
    }

    /**
     * Returns false as soon as the task is posted, and handleOnCompletion passes that on as a
     * stop. When nothing is current, the null folder is passed to the task unchanged.
     */
    public boolean postNextFolderAction() {
        final File folder = currentTrackFolder();

        postRunnable(new NextFolderTask(this, folder));
        return false;
    }

    /**
     * Differs from postNextFolderAction only in passing true as the task's third argument.
     */
    public void postPreviousFolderAction() {
        postRunnable(new NextFolderTask(this, currentTrackFolder(), true));
    }

    public void postPlayAlbumAction() {
        final File folder = currentTrackFolder();
        postRunnable(new PlayAlbumTask(this, folder));
    }

    /**
     * True while a sleep alarm is pending.
     */
    public boolean isSleepTimerSet() {
        boolean active = false;

        if (sleepTimerIntent != null) {
            active = true;
        }

        return active;
    }

    /**
     * Does nothing when gen_music_service_timeout is off, so in that case an armed countdown is
     * not cancelled here. Otherwise it arms the shutdown when the state is not 2 and idle timeout
     * is allowed or no client is bound, and cancels it in every other case. setPlayState calls
     * this on every state update.
     */
    final void scheduleIdleTimeout() {
        if (Preferences.getBoolean(this, "gen_music_service_timeout", false)) {
            synchronized (this) {
                if ((playState.getState() != 2) &&
                        (idleTimeoutAllowed || (MusicServiceBinder.getClientCount() <= 0))) {
                    startShutdownCountdown();
                } else {
                    cancelShutdownCountdown();
                }
            }
        }
    }

    /**
     * Arms at most one alarm. AlarmManager.RTC does not wake the device. When the alarm fires, the
     * SHUTDOWN intent comes back to this service through onStartCommand.
     */
    private void startShutdownCountdown() {
        if (shutdownIntent == null) {
            Logger.debug("MusicService", "Starting countdown");

            Intent intent = new Intent(getApplicationContext(), MusicService.class);
            intent.setAction("prirelor.gmmp.service.SHUTDOWN");

            this.shutdownIntent = PendingIntent.getService(getApplicationContext(), 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);

            AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);

            // Shut down after five minutes
            alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + 300000L,
                    this.shutdownIntent);
        }
    }

    /**
     * Does nothing when no alarm is armed. Holds the same lock as startShutdownCountdown's
     * callers.
     */
    final void cancelShutdownCountdown() {
        synchronized (this) {
            if (shutdownIntent != null) {
                Logger.debug("MusicService", "Service timeout canceled");

                AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
                alarmManager.cancel(shutdownIntent);

                shutdownIntent = null;
            }
        }
    }

    /**
     * Treats the current song's toString as a file path and returns its parent. Returns null when
     * there is no current song, the song has no Uri, or the path has no parent.
     */
    File currentTrackFolder() {
        File folder = null;
        Song song = playlist.getCurrent();

        if ((song != null) && (song.getUri() != null)) {
            folder = new File(song.toString()).getParentFile();
        }

        return folder;
    }

    boolean playNextFile() {
        return playAdjacentFile(false);
    }

    final void playPreviousFile() {
        playAdjacentFile(true);
    }

    private void postPlayLastAction() {
        postRunnable(new PlayLastTask(this));
    }

    private void postPlayRandomAction() {
        postRunnable(new PlayRandomTask(this));
    }

    /**
     * Plays the album the source picks at random, starting where playTrackList chooses. Returns
     * false and logs when the source gives nothing.
     */
    final boolean playRandomAlbum() {
        ArrayList fileList = DataManager.getInstance().getMusicSource().getRandomAlbum(this);

        if ((fileList != null) && (fileList.size() > 0)) {
            playTrackList(fileList);
            QueueChangedEvent.post();
            onTrackChanged();
        } else {
            Logger.error("MusicService", "Failed to find random album");
            return false;
        }

        return true;
    }

    /**
     * Looks up the current song's album and drops every album track up to and including the
     * current one. The rest are inserted right after the current queue entry, and playback skips
     * to the first of them. Example: a five-track album playing its third track (index 2) loses
     * three tracks and queues the last two. If the current song is not in the album, removeToIndex
     * equals the list size and the loop runs out of elements; that exception is caught and false
     * returned, as for any lookup failure.
     */
    private boolean playRestOfAlbum() {
        ArrayList nowPlayingAlbum = null;
        final Song playingSong = playlist.getCurrent();

        MusicSource musicSource = DataManager.getInstance().getMusicSource();

        try {
            long albumID = musicSource.lookupId(this, "tracks", "album_id",
                    "song_id", playingSong.getId());

            nowPlayingAlbum = DataManager.getInstance().getMusicSource().getAlbumTracks(this, albumID);

            int removeToIndex;

            // Find the position of the current playing track
            for (removeToIndex = 0; removeToIndex < nowPlayingAlbum.size()
                    && playingSong.getId() != ((Song) nowPlayingAlbum.get(removeToIndex)).getId(); removeToIndex++) {
            }

            int c = 0;

            // Remove the current track and all songs before it
            while (c <= removeToIndex) {
                nowPlayingAlbum.remove(0);

                c++;
            }

            // Add the remaining songs in the album to the queue
            if (nowPlayingAlbum.size() <= 0) {
                return false;
            }

            // Read before the insert: enqueueListNext places the list at current index + 1 when
            // anything is loaded, so the first remaining track lands here.
            int playingIndex = playlist.getCurrentIndex() + 1;

            enqueueListNext(nowPlayingAlbum);
            skipToIndex(playingIndex);

            return true;
        } catch (Exception e) {
            Logger.logException("MusicService", e);
        }

        return false;
    }

    /**
     * Recreates the partial lock so that a changed wakeLockFlags takes effect. If the old lock was
     * held, it is released and the new one acquired, so playback stays covered throughout.
     * ON_AFTER_RELEASE is added to the flags.
     */
    final void acquireWakeLock() {
        boolean restoreWakeLock = false;

        if (partialWakeLock != null) {
            if (partialWakeLock.isHeld()) {
                restoreWakeLock = true;
                partialWakeLock.release();
            }
        }

        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);

        partialWakeLock = powerManager.newWakeLock(wakeLockFlags |
                PowerManager.ON_AFTER_RELEASE,
                "MusicService");

        partialWakeLock.setReferenceCounted(false);

        if (restoreWakeLock) {
            partialWakeLock.acquire();
        }
    }

    /**
     * Assumes onCreate has created both locks. The screen lock is taken only when keepScreenOn is
     * set.
     */
    private void acquireWakeLocks() {
        if (!partialWakeLock.isHeld()) {
            partialWakeLock.acquire();
        }

        if (keepScreenOn && !screenWakeLock.isHeld()) {
            screenWakeLock.acquire();
        }
    }

    /**
     * Releases the screen lock whether or not keepScreenOn is set, so turning that option off
     * during playback still frees the lock here.
     */
    final void releaseWakeLocks() {
        if (partialWakeLock.isHeld()) {
            partialWakeLock.release();
        }

        if (screenWakeLock.isHeld()) {
            screenWakeLock.release();
        }
    }

    /**
     * Clears the repeat flag and publishes the current index and song.
     */
    final void onTrackChanged() {
        Logger.debug("MusicService", "onTrackChanged()");

        if (playlist != null) {
            repeatEnabled = false;

            final int index = playlist.getCurrentIndex();

            SongChangedEvent.post(playlist.get(index));
            QueuePositionEvent.post(index);

            // Passing true rebuilds the notification from scratch before the new song's details
            // are filled in.
            updateNotificationInfo(true);

            this.sendBroadcast(new Intent("prirelor.gmmp.action.TRACK_CHANGE"));
        }
    }

    /**
     * The helper is created once and kept. Focus is requested now only in state 2; otherwise
     * setPlayState requests it when the state changes.
     */
    final void startAudioFocus() {
        if (audioFocusHandler == null) {
            audioFocusHandler = new AudioFocusHelper(getApplicationContext());
        }

        if (playState.getState() == 2) {
            audioFocusHandler.acquire();
        }
    }

    /**
     * Focus is abandoned unless the state is 0, where updateAudioFocus has already given it up.
     * The helper is then dropped, so updateAudioFocus does nothing until startAudioFocus runs
     * again.
     */
    final void stopAudioFocus() {
        if (audioFocusHandler != null) {
            if (playState.getState() != 0) {
                audioFocusHandler.abandon();
            }

            audioFocusHandler = null;
        }
    }

    /**
     * Runs only on a real state change. State 0 gives up focus; states 1 and 2 request it, so
     * pausing keeps focus.
     */
    private void updateAudioFocus() {
        if (audioFocusHandler != null) {
            if (playState.getState() == 0) {
                audioFocusHandler.abandon();
                return;
            }

            audioFocusHandler.acquire();
        }
    }

    /**
     * Always starts playback; it never only prepares.
     */
    private void playTrackInternal(Song song) {
        internalPlay(song, false);
    }

    private void postPlayNextAction() {
        postRunnable(new PlayNextTask(this));
    }

    private void postPlayPreviousAction() {
        postRunnable(new PlayPreviousTask(this));
    }

    /**
     * Takes the next entry in the queue's shuffle order and posts it as a play by index.
     */
    private void playFromPlaylistAction() {
        final AudioFormats queue = getPlaylist();
        queue.prepareShuffle();

        postPlayIndex(queue.getNextShuffleIndex());
    }

    /**
     * savedPosition is cleared so the new entry does not start at an old pause point. With
     * playPressed, the current position is saved as a bookmark unless the state is 0. If the state
     * is also 2, the entry is switched in place through switchToTrack and the method returns
     * without calling onTrackChanged. Otherwise the entry is loaded and started through
     * internalPlay and the change is published here.
     */
    void skipToTrackIndex(int indexTo, boolean playPressed) {
        Logger.debug("MusicService", "Skipping to track index: " + indexTo);

        savedPosition = 0;

        if (playPressed && playState.getState() != 0) {
            bookmarks.saveBookmark(this, mediaPlayer.getCurrentTrack(),
                    mediaPlayer.getPosition());
        }

        playlist.setCurrentIndex(indexTo);

        if (playPressed && (playState.getState() == 2)) {
            startForegroundPlayback();
            acquireWakeLocks();

            switchToTrack(playlist.get(indexTo));

            return;
        }

        Song previousQueued = mediaPlayer.getCurrentTrack();
        final int oldState = playState.getState();

        playCurrentIndex();

        // Covers the case internalPlay skips: starting from stopped with nothing loaded but a
        // track already queued. That queued track is then rebuilt for the new index.
        if ((oldState == 0) && (previousQueued == null) && (mediaPlayer.getNextTrack() != null)) {
            resetQueuedTrack();
        }

        onTrackChanged();
    }

    // --------------------------------------------------------------------------------------------
    // Internal methods
    // --------------------------------------------------------------------------------------------
    void handleServiceIntent(Intent intent) {
        // Handles three actions. FOREGROUND promotes the service when it is not already in the
        // foreground. BACKGROUND drops the notification only when the state is not 2 and
        // gen_notification_show_when_paused is off. SHUTDOWN stops the service when idle timeout
        // is allowed or no client is bound. A null intent or any other action does nothing.
        if (intent != null) {
            if (!foreground && "prirelor.gmmp.service.FOREGROUND".equals(intent.getAction())) {
                startForegroundPlayback();
            } else if ((playState.getState() != 2) &&
                    foreground &&
                    "prirelor.gmmp.service.BACKGROUND".equals(intent.getAction())) {

                if (!Preferences.getBoolean(this, "gen_notification_show_when_paused",
                        false)) {
                    stopForegroundPlayback();
                }
            } else if ("prirelor.gmmp.service.SHUTDOWN".equals(intent.getAction())) {

                // Checked again under the lock because a client may have bound, or the flag may
                // have changed, after the alarm was armed.
                synchronized (this) {
                    if (idleTimeoutAllowed || (MusicServiceBinder.getClientCount() <= 0)) {
                        prepareIdleShutdown();
                        stopSelf();
                    }
                }
            }
        }
    }

    /**
     * get() on each FutureTarget blocks until its image is ready or fails, so the caller waits for
     * both loads. A failed or missing load leaves the bitmap null. The small art then falls back
     * to albumart_mp_unknown, and the large art view is cleared and hidden. The large future is
     * read only when an expanded view exists. The expanded view's small art slot is filled the
     * same way only when album art is shown.
     */
    final void updateNotificationArt(RemoteViews artView,
                                     RemoteViews largeArtView,
                                     FutureTarget future,
                                     FutureTarget largeFuture) {

        Bitmap artImage = null;
        Bitmap largeArtImage = null;

        try {
            if (future != null) {
                artImage = (Bitmap) future.get();
            }

            if (largeArtView != null) {
                if (largeFuture != null) {
                    largeArtImage = (Bitmap) largeFuture.get();
                }
            }
        } catch (ExecutionException e) {
            Logger.logException("MusicService", e.getMessage(), e);
        } catch (Exception e) {
            Logger.logException("MusicService", e);
        }

        if (artImage != null) {
            artView.setImageViewBitmap(R.id.NotificationAlbumArtImage, artImage);
        } else {
            artView.setImageViewResource(R.id.NotificationAlbumArtImage,
                    R.drawable.albumart_mp_unknown);
        }

        if (largeArtView != null) {
            int visibility = View.VISIBLE;

            if (largeArtImage != null) {
                largeArtView.setImageViewBitmap(R.id.info_bar_album_art,
                        largeArtImage);
            } else {
                largeArtView.setImageViewBitmap(R.id.info_bar_album_art, null);
                visibility = View.GONE;
            }

            largeArtView.setViewVisibility(R.id.info_bar_album_art,
                    visibility);

            if (Preferences.getBoolean(this,
                    "gen_notification_show_album_art", true)) {
                if (artImage == null) {
                    largeArtView.setImageViewResource(R.id.NotificationAlbumArtImage,
                            R.drawable.albumart_mp_unknown);
                    return;
                }

                largeArtView.setImageViewBitmap(R.id.NotificationAlbumArtImage,
                        artImage);
            }
        }
    }

    /**
     * Loads song and starts it unless prepareOnly is set. With prepareOnly outside state 2, the
     * saved position is persisted first. A player that is not ready after preparing stops
     * everything through stopMediaPlayer. Exceptions from the player are logged, not thrown.
     */
    void internalPlay(Song song, boolean prepareOnly) {
        Logger.debug("MusicService", "internalPlay(): creating new MediaPlayer for Uri: " + song);

        // A failure to go into the foreground or take the wake locks aborts before the player is
        // touched.
        if (!prepareOnly) {
            try {
                startForegroundPlayback();
                acquireWakeLocks();
            } catch (Exception e) {
                Logger.logException("MusicService", "Media Player error", e);
                return;
            }
        }

        try {
            Song currentFile = mediaPlayer.getCurrentTrack();
            final int oldState = playState.getState();
            int startPosition;

            // savedPosition wins only when starting from state 0. Example: after a restart,
            // restoreSavedPosition may give 42000 while the state is 0, so that track prepares at
            // 42000. Later starts use the song's bookmark, or 0 when none exists.
            if (savedPosition > 0 && oldState == 0) {
                startPosition = savedPosition;
            } else {
                startPosition = bookmarks.getBookmark(this, song);
            }

            if (prepareOnly && oldState != 2) {
                saveSavedPosition(true);
            }

            mediaPlayer.setTrack(song);

            if (startPosition > 0) {
                mediaPlayer.prepareAt(startPosition);
            } else {
                mediaPlayer.prepare();
            }

            if (!mediaPlayer.isReady()) {
                Logger.error("MusicService", "Error playing file");
                stopMediaPlayer();
                return;
            }

            Logger.debug("MusicService", "internalPlay(): player started");

            if (!prepareOnly) {
                mediaPlayer.start();

                // After a real start, the queued track is rebuilt unless the start came from state
                // 0 with nothing loaded and a track already queued.
                if ((oldState != 0) || (currentFile != null) || (mediaPlayer.getNextTrack() == null)) {
                    resetQueuedTrack();
                }

                playbackController.onStarted();

                setPlayState(2);
            } else {
                resetQueuedTrack();
            }

            updateNotificationInfo(true);
        } catch (Exception e) {
            Logger.logException("MusicService", "Media Player error", e);
        }
    }

    /**
     * In state 0 the inserted entry becomes current and starts through skipToIndex. Otherwise the
     * queued next track is rebuilt, because the insert may change what follows the current entry.
     */
    void enqueueFileAt(File file, int index) {
        Logger.debug("MusicService", "Enqueuing file reference at position " + index);

        playlist.insertFile(file, index);

        if (playState.getState() == 0) {
            skipToIndex(index);
        } else {
            resetQueuedTrack();
        }

        QueueChangedEvent.post();
    }

    /**
     * A single file becomes a UriSong with id -1, and a cue sheet expands to its tracks. In
     * shuffle mode 1 these are appended to the queue; otherwise they replace it. A folder is
     * expanded as described below. An empty folder leaves the queue unchanged.
     */
    private void playFileOrFolder(File file, boolean recursive) {
        if (file.isFile()) {
            if (!FileUtils.isCueSheet(file)) {
                UriSong song = new UriSong(-1L, Uri.parse(file.getAbsolutePath()));

                if (shuffleMode == 1) {
                    enqueueTrack(song);
                    return;
                }

                playTrackNow(song);
                return;
            }

            CueSheet cueSheet = new FileCueSheet(this, file);

            // A cue sheet with no tracks is skipped silently.
            if (cueSheet.getTracks().size() > 0) {
                ArrayList list = new ArrayList<>();
                list.addAll(cueSheet.getTracks());

                if (shuffleMode != 1) {
                    playTrackList(list);
                    return;
                }

                enqueueList(list);
            }
        } else {
            // Files referenced by cue sheets are not added a second time
            HashSet<File> cueFiles = new HashSet<>();
            File[] cueSheets = file.listFiles(new AudioFileFilter(false, false, false, true));

            if (cueSheets != null && cueSheets.length > 0) {
                for (File cueSheetFile : cueSheets) {
                    CueSheet cueSheet;

                    // The first sheet loaded into an empty queue starts playback, and later sheets
                    // are appended. A sheet that fails to load returns null and adds no referenced
                    // files.
                    if (playlist.size() == 0) {
                        cueSheet = playCueSheet(cueSheetFile);
                    } else {
                        cueSheet = enqueueCueSheet(cueSheetFile);
                    }

                    if (cueSheet != null) {
                        for (File referencedFile : (ArrayList<File>) cueSheet.getReferencedFiles()) {
                            if (!cueFiles.contains(referencedFile)) {
                                cueFiles.add(referencedFile);
                            }
                        }
                    }
                }
            }

            // Recursive mode lists entries with the default filter, minus files a cue sheet
            // already covers, sorted by FileSorter.
            if (recursive) {
                AudioFileFilter filter = new AudioFileFilter();

                if (cueFiles.size() > 0) {
                    filter.setExcluded(cueFiles);
                }

                File[] files = file.listFiles(filter);

                if (files != null) {
                    Arrays.sort(files, FileSorter.getComparator());
                    FileSorter.release();

                    if (files.length > 0) {
                        int index;

                        // Play the first entries until something is queued, enqueue the rest
                        for (index = 0; index < files.length && playlist.size() == 0; index++) {
                            playFileOrFolder(files[index], true);
                        }

                        int remaining = files.length - index;

                        if (remaining > 0) {
                            File[] remainingFiles = new File[remaining];
                            System.arraycopy(files, index, remainingFiles, 0, remaining);
                            // The remaining entries, folders included, go to addFiles as they are;
                            // they are not expanded here.
                            playlist.addFiles(remainingFiles);
                            QueueChangedEvent.post();
                        }
                    }
                }
            } else {
                // Non-recursive mode plays the folder's own matching files as one list and
                // replaces the queue through playTrackList. Files that cue sheets reference are
                // excluded both by the filter and by the loop below.
                AudioFileFilter filter = new AudioFileFilter(true, false, false);

                if (cueFiles.size() > 0) {
                    filter.setExcluded(cueFiles);
                }

                File[] files = file.listFiles(filter);

                if (files != null) {
                    File[] sortedFiles = files;

                    if (cueFiles.size() > 0) {
                        ArrayList<File> remainingFiles = new ArrayList<>();

                        for (File audioFile : files) {
                            if (!cueFiles.contains(audioFile)) {
                                remainingFiles.add(audioFile);
                            }
                        }

                        sortedFiles = remainingFiles.toArray(new File[remainingFiles.size()]);
                    }

                    Arrays.sort(sortedFiles, FileSorter.getComparator());
                    FileSorter.release();

                    ArrayList list = new ArrayList<>();

                    for (File audioFile : sortedFiles) {
                        list.add(new UriSong(-1L, Uri.parse(audioFile.getAbsolutePath())));
                    }

                    playTrackList(list);
                }
            }
        }
    }

    private void sendBroadcastAction(String action) {
        Intent intent = new Intent();
        intent.setAction(action);
        sendBroadcast(intent);
    }

    /**
     * Example: with shuffleMode 1, a preference value of "2" leaves shuffle on, while "1,2"
     * switches to 0 and stores "0" under gen_shuffle_mode. Nothing changes when shuffle is already
     * off.
     */
    private void cancelShuffleOnPreference(String key, String defaultValue) {
        if (shuffleMode != 0) {
            HashSet modes = MultiSelectListPreference.toIntSet(Preferences.getString(this, key, defaultValue));

            if (shuffleMode == 2 && modes.contains(2) || shuffleMode == 1 && modes.contains(1)) {
                shuffleMode = 0;
                Preferences.putString(this, "gen_shuffle_mode", "0");
            }
        }
    }

    private void playNext(boolean userAction, boolean transitioned) {
        playNext(userAction, transitioned, false);
    }

    /**
     * userAction marks a skip the user asked for. transitioned means the player has already moved
     * to the next song on its own, so only the queue and notification catch up. gapless lets
     * advanceTrack use the player's own advance. An empty queue goes straight to onQueueEnd. The
     * controller is told about a skip on every call, including automatic advances.
     */
    final void playNext(boolean userAction, boolean transitioned, boolean gapless) {
        if (playbackController != null) {
            playbackController.onTrackSkipped();
        }

        Logger.debug("MusicService", "Playing next track");

        if (playlist == null) {
            Logger.error("MusicService", "queue is null");
            return;
        }

        if (playlist.size() == 0) {
            onQueueEnd(userAction);
            return;
        }

        int currentIndex = playlist.getCurrentIndex();

        // Collection shuffle keeps the queue at one song. The id of the song being left goes onto
        // shuffleHistory, which drops its oldest entry once it passes 100.
        if (shuffleMode == 2) {
            Song current = playlist.getCurrent();

            if (current != null) {
                shuffleHistory.push(current.getId());

                if (shuffleHistory.size() > 100) {
                    shuffleHistory.remove(0);
                }
            }

            // A user skip takes the track the player had queued, or a new random one, makes it the
            // whole queue, and switches to it in state 2 or only prepares it otherwise.
            if (userAction) {
                Song next = mediaPlayer.getNextTrack();

                if (next == null) {
                    next = DataManager.getInstance().getMusicSource().getRandomTrack(this);
                }

                playlist.clear();
                playlist.add(next);
                QueueChangedEvent.post();

                if (playState.getState() == 2) {
                    switchToTrack(next);
                    return;
                }

                internalPlay(next, true);
                onTrackChanged();
                return;
            }

            Song playing = mediaPlayer.getCurrentTrack();

            // An automatic end without a transition plays the queued track now, or a random one
            // when nothing is queued. playRandomTrack publishes its own track change.
            if (!transitioned) {
                Song next = mediaPlayer.getNextTrack();

                if (next == null) {
                    playRandomTrack();
                    return;
                }

                playTrackNow(next);
                QueueChangedEvent.post();
                onTrackChanged();
                return;
            }

            // After a transition, the queue is replaced by the song now in the player.
            if (playing != null) {
                playlist.clear();
                playlist.add(playing);
                onTrackChanged();
                QueueChangedEvent.post();
            }

            return;
        }

        boolean trackChangeHandled;

        // Playlist shuffle: an index at or past the end means the shuffle order is used up, so the
        // order is reset and playback wraps to 0. Example: with 4 entries, a next shuffle index of
        // 4 becomes 0.
        if (shuffleMode == 1) {
            int nextIndex = playlist.getNextShuffleIndex();

            if (nextIndex >= playlist.size()) {
                playlist.resetShuffle();
                nextIndex = 0;
            }

            playlist.advanceShuffle();
            playlist.setCurrentIndex(nextIndex);

            if (userAction) {
                if (playState.getState() == 2) {
                    skipToTrackIndex(playlist.getCurrentIndex(), true);
                    trackChangeHandled = true;
                } else {
                    internalPlay(playlist.getCurrent(), true);
                    trackChangeHandled = false;
                }
            } else if (!transitioned) {
                if (playState.getState() == 2) {
                    advanceTrack(gapless);
                } else {
                    internalPlay(playlist.getCurrent(), true);
                }

                trackChangeHandled = false;
            } else {
                trackChangeHandled = false;
            }
        } else {
            // Sequential mode: if moveToNext returns the same index, there is no next entry, and
            // onQueueEnd decides what follows.
            if (playlist.moveToNext() == currentIndex) {
                Logger.info("MusicService", "End of queue reached");
                onQueueEnd(userAction);
                return;
            }

            if (playState.getState() == 2 && !transitioned) {
                if (userAction) {
                    skipToTrackIndex(playlist.getCurrentIndex(), true);
                    trackChangeHandled = true;
                } else {
                    advanceTrack(gapless);
                    trackChangeHandled = false;
                }
            } else {
                // A user skip while not in state 2 only prepares the new entry; an automatic
                // advance after a transition leaves the player alone.
                if (userAction) {
                    internalPlay(playlist.getCurrent(), true);
                }

                trackChangeHandled = false;
            }
        }

        // Remove-after-play applies only to automatic advances. It removes the entry at the old
        // index, which was read before the move.
        if (!userAction && Preferences.getBoolean(this, "playlist_remove_after_play", false)) {
            playlist.remove(currentIndex);
            QueueChangedEvent.post();
        }

        // When trackChangeHandled is true, the skipToTrackIndex path has been credited with the
        // change, so onTrackChanged is not called here.
        if (!trackChangeHandled) {
            onTrackChanged();
        }
    }

    void enqueueTrackAt(Song song, int index) {
        Logger.debug("MusicService", "Enqueuing " + song + " at position " + index);

        playlist.insert(song, index);

        if (playState.getState() == 0) {
            skipToIndex(index);
        } else {
            resetQueuedTrack();
        }

        QueueChangedEvent.post();
    }

    /**
     * Clearing first means playFileOrFolder sees an empty queue, so the first file or cue sheet it
     * finds starts playing.
     */
    void clearAndPlayFile(File file, boolean recursive) {
        playlist.clear();
        playFileOrFolder(file, recursive);
    }

    private void enqueueListAt(ArrayList list, int index) {
        Logger.debug("MusicService", "Enqueuing list of Uris at position " + index);

        playlist.insertAll(list, index);

        if (playState.getState() == 0) {
            skipToIndex(index);
        } else {
            resetQueuedTrack();
        }

        QueueChangedEvent.post();
    }

    /**
     * Saves the old track's bookmark, clears savedPosition and replaces the whole queue before
     * starting list[index]. index must be a valid position in list. A null or empty list changes
     * nothing. In state 2 the track is switched in place and the change is not published here.
     */
    final void playListFrom(ArrayList list, int index) {
        if (list != null && list.size() > 0) {
            bookmarks.saveBookmark(this, mediaPlayer.getCurrentTrack(), mediaPlayer.getPosition());

            savedPosition = 0;

            playlist.clear();
            playlist.addAll(list);
            playlist.setCurrentIndex(index);
            playlist.setChanged(true);

            QueueChangedEvent.post();

            Song song = (Song) list.get(index);

            // When not playing, the stale queued track is cleared so internalPlay does not treat
            // it as already prepared.
            if (playState.getState() != 2) {
                mediaPlayer.setNextTrack(null);
                playTrackInternal(song);
                onTrackChanged();
                return;
            }

            switchToTrack(song);
        }
    }

    /**
     * Makes song the only queue entry and plays it: in state 2 it is switched in place, otherwise
     * it is loaded from scratch after the stale queued track is cleared. Player and database
     * errors are logged, not thrown.
     */
    void playTrackNow(Song song) {
        Logger.info("MusicService", "Playing " + song);

        try {
            savedPosition = 0;

            playlist.clear();
            playlist.add(song);
            playlist.setCurrentIndex(0);

            QueueChangedEvent.post();

            if (playState.getState() == 2) {
                switchToTrack(song);
                return;
            }

            mediaPlayer.setNextTrack(null);
            playTrackInternal(song);
            onTrackChanged();
        } catch (IllegalArgumentException | SecurityException | IllegalStateException e) {
            Logger.logException("MusicService", "play() failed", e);
        } catch (SQLiteException e) {
            Logger.logException("MusicService", "play() database error", e);
        }
    }

    /**
     * Starts at index 0, or in shuffle mode 1 at a random index. Example: a 10-song list may start
     * anywhere from 0 to 9.
     */
    void playTrackList(ArrayList list) {
        if (list != null && list.size() > 0) {
            int index = 0;

            if (shuffleMode == 1) {
                index = random.nextInt(list.size());
            }

            playListFrom(list, index);
        }
    }

    /**
     * Without a bookmark, the player simply skips to song. With a bookmark, crossfade is used only
     * when both the crossfade and manual-crossfade preferences are on; song is then queued at its
     * bookmark and skipped to. Without crossfade, or when song is already the queued track, the
     * queue's current entry is reloaded through playCurrentIndex so that internalPlay applies the
     * bookmark. Callers must therefore make song the current entry first.
     */
    private void switchToTrack(Song song) {
        boolean crossfade = true;
        int startPosition = bookmarks.getBookmark(this, song);

        if (startPosition > 0) {
            if (!Preferences.getBoolean(this, "audio_crossfade_enabled", false)
                    || !Preferences.getBoolean(this, "audio_crossfade_manual_enabled", true)) {
                crossfade = false;
            }

            if (mediaPlayer.isNextTrack(song) || !crossfade) {
                playCurrentIndex();
                onTrackChanged();
                return;
            }

            mediaPlayer.setNextTrackAt(song, startPosition);
        }

        mediaPlayer.skipTo(song);
    }

    /**
     * Inserts after the current entry. When the queue reports nothing loaded, the list goes at the
     * current index itself.
     */
    public void enqueueListNext(ArrayList list) {
        if (playlist.getLoadedCount() == 0) {
            enqueueListAt(list, playlist.getCurrentIndex());
            return;
        }

        enqueueListAt(list, playlist.getCurrentIndex() + 1);
    }

    /**
     * Fills the notification with the current song's details and reposts it. It writes nothing
     * without a notification, outside the foreground, or when the current song has no Uri. Library
     * tracks supply their stored fields; any other song is read through a Tag built from its path.
     */
    void updateNotificationInfo(boolean rebuild) {
        if (rebuild) {
            buildNotification();
        }

        if (notification != null && foreground) {
            Song song = playlist.getCurrent();

            if (song != null && song.getUri() != null) {
                Tag tag = new Tag(song.toString());
                String artist;
                String trackName;
                int length;
                String album;
                int year;

                if (!(song instanceof LibraryTrack)) {
                    artist = tag.getArtist();
                    trackName = tag.getTrackName();
                    length = tag.getLength();
                    album = tag.getAlbum();
                    year = tag.getYear();
                } else {
                    LibraryTrack librarySong = (LibraryTrack) song;
                    artist = librarySong.getArtist();
                    trackName = librarySong.getTitle();
                    length = librarySong.getLength();
                    album = librarySong.getAlbum();
                    year = librarySong.getYear();
                }

                String title = trackName;

                // An empty title falls back to the file name; a null title is kept as it is.
                if ("".equals(trackName)) {
                    title = new File(song.toString()).getName();
                }

                if (PreferenceManager.getDefaultSharedPreferences(this)
                        .getBoolean("gen_notification_show_status_bar", false)) {
                    notification.tickerText = artist + " - " + title;
                }

                RemoteViews contentView = notification.contentView;
                RemoteViews bigContentView = notification.bigContentView;

                boolean expanded = PreferenceManager.getDefaultSharedPreferences(this)
                        .getBoolean("gen_expanded_notifications", true);

                // When expanded notifications are on but no expanded view is attached, this logs
                // an error instead of updating.
                if (contentView != null && (bigContentView != null || !expanded)) {
                    updateNotificationPlayState();

                    contentView.setTextViewText(2131689816, title);
                    contentView.setTextViewText(2131689817, artist);

                    if (bigContentView != null) {
                        bigContentView.setTextViewText(2131689816, title);

                        String subtitle = artist;

                        // Compact layouts show the album in the expanded subtitle as "artist -
                        // album", when an album is known.
                        if (compactNotification) {
                            String tagAlbum = album != null ? album : "";

                            if (!tagAlbum.equals("")) {
                                subtitle = artist + " - " + tagAlbum;
                            }
                        }

                        bigContentView.setTextViewText(2131689817, subtitle);
                    }

                    // Full layouts show the queue position counted from 1, plus the album, year
                    // and formatted length; example: the third entry shows 3. Views 2131689814 and
                    // 2131689815 are hidden when the queue has one entry.
                    if (!compactNotification) {
                        int trackNumber = playlist.getCurrentIndex() + 1;

                        contentView.setTextViewText(2131689814, String.valueOf(trackNumber));
                        contentView.setTextViewText(2131689819, album);
                        contentView.setTextViewText(2131689820, Integer.toString(year));
                        contentView.setTextViewText(2131689818, TimeFormatter.format(length));

                        if (playlist.size() > 1) {
                            contentView.setViewVisibility(2131689814, View.VISIBLE);
                            contentView.setViewVisibility(2131689815, View.VISIBLE);
                        } else {
                            contentView.setViewVisibility(2131689814, View.GONE);
                            contentView.setViewVisibility(2131689815, View.GONE);
                        }

                        if (bigContentView != null) {
                            bigContentView.setTextViewText(2131689814, String.valueOf(trackNumber));
                            bigContentView.setTextViewText(2131689819, album);
                            bigContentView.setTextViewText(2131689820, Integer.toString(year));
                            bigContentView.setTextViewText(2131689818, TimeFormatter.format(length));

                            if (playlist.size() > 1) {
                                bigContentView.setViewVisibility(2131689814, View.VISIBLE);
                                bigContentView.setViewVisibility(2131689815, View.VISIBLE);
                            } else {
                                bigContentView.setViewVisibility(2131689814, View.GONE);
                                bigContentView.setViewVisibility(2131689815, View.GONE);
                            }
                        }
                    }

                    // Art loading is posted to the work queue with these same view objects, while
                    // the text update is sent right away.
                    postRunnable(new NotificationArtTask(this, song, contentView, bigContentView));

                    sendNotification();
                    return;
                }

                Logger.error("MusicService", "Notification contentView is null");
            }
        }
    }

    /**
     * Appends, then rebuilds the queued next track, since a queue that ended at the current entry
     * may now have a next song.
     */
    void enqueueList(ArrayList list) {
        Logger.debug("MusicService", "Enqueuing list of Uris");

        playlist.addAll(list);
        resetQueuedTrack();

        QueueChangedEvent.post();
    }

    private void playNextTrack(boolean userAction) {
        playNext(userAction, false);
    }

    /**
     * savedPosition holds the player position while paused (state 1) and 0 otherwise. It is
     * written to preferences only when it changed and is above 0. Example: pausing at 42000 stores
     * 42000; resuming sets it to 0, but the stored 42000 stays until a forced save. The sticky
     * event is republished on every call. The notification button updates unless the state stays
     * at 0. Focus changes only on a real change, and the idle countdown is always re-evaluated.
     */
    void setPlayState(int newState) {
        boolean stateChanged = playState.getState() != newState;

        playState.setState(newState);

        int oldPosition = savedPosition;

        if (newState == 1) {
            savedPosition = mediaPlayer.getPosition();
        } else {
            savedPosition = 0;
        }

        if (oldPosition != savedPosition) {
            saveSavedPosition(false);
        }

        EventBus.getDefault().postSticky(playState);

        if ((playState.getState() != 0) || stateChanged) {
            updateNotificationPlayState();
            sendNotification();
        }

        if (stateChanged) {
            updateAudioFocus();
        }

        scheduleIdleTimeout();
    }

    /**
     * Appends song and rebuilds the queued next track, for the same reason as enqueueList.
     */
    void enqueueTrack(Song song) {
        Logger.debug("MusicService", "Enqueuing " + song);

        playlist.add(song);
        resetQueuedTrack();

        QueueChangedEvent.post();
    }

    /**
     * A gapless move uses the player's own advance only when not casting; otherwise the current
     * entry is loaded from scratch.
     */
    private void advanceTrack(boolean gapless) {
        if (gapless && !castManager.isConnected()) {
            mediaPlayer.advanceToNext();
            return;
        }

        playCurrentIndex();
    }

    /**
     * Only a real change resets the queue's shuffle order and the history. The mode is not written
     * to preferences here.
     */
    public void setShuffleMode(int mode) {
        if (shuffleMode != mode) {
            shuffleMode = mode;

            String modeName = "";

            switch (shuffleMode) {
                case 0:
                    modeName = "off";
                    break;

                case 1:
                    modeName = "playlist";
                    break;

                case 2:
                    modeName = "collection";
                    break;

                default:
                    break;
            }

            Logger.info("MusicService", "Shuffle mode set to: " + modeName);

            playlist.resetShuffle();
            shuffleHistory.clear();
        }
    }

    /**
     * Chooses the song the player should queue after the current one and hands it over, at its
     * bookmark if it has one. Nothing happens while the player is transitioning. In repeat mode 2,
     * unless skipRepeatOne is set, the current entry is queued again. Collection shuffle queues a
     * new random song. Otherwise the next shuffle entry or the next sequential entry is queued.
     */
    private void prepareNextTrack(boolean skipRepeatOne) {
        boolean changed = true;
        int currentIndex = playlist.getCurrentIndex();

        if (mediaPlayer == null || !mediaPlayer.isTransitioning()) {
            Song next;

            if (!skipRepeatOne && Preferences.getStringAsInt(this, "gen_repeat_mode", "0") == 2) {
                next = playlist.get(currentIndex);
            } else if (shuffleMode == 2) {
                next = DataManager.getInstance().getMusicSource().getRandomTrack(this);
            } else {
                int nextIndex;

                if (shuffleMode == 1) {
                    playlist.prepareShuffle();
                    nextIndex = playlist.getNextShuffleIndex();
                } else {
                    nextIndex = currentIndex + 1;
                }

                next = playlist.get(nextIndex);

                Song queued = mediaPlayer.getNextTrack();

                // Leave the player alone if the same track is already queued
                if (next != null && queued != null) {
                    if (next == queued) {
                        changed = false;
                    } else if (next.getId() == queued.getId() && next.getUri() != null) {
                        if (next.getId() == -1L) {
                            if (next.isSameAs(queued)) {
                                changed = false;
                            }
                        } else {
                            changed = false;
                        }
                    }
                }
            }

            if (changed) {
                int startPosition = bookmarks.getBookmark(this, next);

                if (startPosition > 0) {
                    mediaPlayer.setNextTrackAt(next, startPosition);
                    return;
                }

                mediaPlayer.setNextTrack(next);
            }
        }
    }

    /**
     * Moves to index without the play-pressed handling, so no bookmark is saved and the entry is
     * loaded fresh.
     */
    void skipToIndex(int index) {
        skipToTrackIndex(index, false);
    }

    /**
     * Reads the current song's album_id, using -1 when the row is missing, and plays the whole
     * next or previous album from the source. Returns false when nothing is current or the source
     * gives no tracks.
     */
    private boolean playAdjacentAlbum(boolean previous) {
        Song song = playlist.getCurrent();

        if (song != null) {
            MusicSource musicSource = DataManager.getInstance().getMusicSource();
            long albumId = -1L;

            Cursor cursor = musicSource.queryTrack(this, song, new String[]{"album_id"}, false);

            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    albumId = cursor.getLong(cursor.getColumnIndex(musicSource.resolveColumn("album_id")));
                }

                cursor.close();
            }

            ArrayList list;

            if (!previous) {
                list = musicSource.getNextAlbumTracks(this, albumId);
            } else {
                list = musicSource.getPreviousAlbumTracks(this, albumId);
            }

            if (list != null && list.size() > 0) {
                playTrackList(list);
                QueueChangedEvent.post();
                onTrackChanged();
                return true;
            }
        }

        return false;
    }

    /**
     * Arms a one-shot SLEEP_TIMER broadcast the given number of minutes from now. Example: 30
     * gives 30 * 60 * 1000 = 1800000 ms. While an alarm is pending, the call does nothing.
     */
    @SuppressLint("NewApi")
    private void startSleepTimer(int minutes) {
        synchronized (this) {
            if (sleepTimerIntent == null) {
                Logger.debug("MusicService", "Starting sleep timer");

                Intent intent = new Intent();
                intent.setAction("prirelor.gmmp.command.SLEEP_TIMER");

                sleepTimerIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT);

                AlarmCompat.set(this, minutes * 60 * 1000, sleepTimerIntent);
            }
        }
    }

    /**
     * Enabling creates and registers a receiver only if none exists. Disabling unregisters it,
     * releases it and forgets it. Repeated calls with the same value change nothing.
     */
    void setHeadsetReceiver(boolean enabled) {
        if (enabled) {
            if (headsetReceiver == null) {
                headsetReceiver = new HeadsetReceiver(getApplicationContext());
                headsetReceiver.register(this);
            }
        } else if (headsetReceiver != null) {
            headsetReceiver.unregister(this);
            headsetReceiver.release();
            headsetReceiver = null;
        }
    }

    /**
     * Works like setHeadsetReceiver. onEvent(CallStateEvent) registers and unregisters this same
     * receiver around calls.
     */
    void setBluetoothReceiver(boolean enabled) {
        if (enabled) {
            if (bluetoothReceiver == null) {
                bluetoothReceiver = new BluetoothBroadcastReceiver(this);
                bluetoothReceiver.register(this);
            }
        } else if (bluetoothReceiver != null) {
            bluetoothReceiver.unregister(this);
            bluetoothReceiver = null;
        }
    }

    /**
     * Returns the sheet only when it played at least one track, so the caller can collect its
     * referenced files. A sheet with no referenced-file list or no tracks is logged and yields
     * null.
     */
    private CueSheet playCueSheet(File file) {
        CueSheet cueSheet = CueSheet.load(this, file);

        if (cueSheet.getReferencedFiles() != null) {
            ArrayList tracks = cueSheet.getTracks();
            ArrayList list = new ArrayList<>();
            list.addAll(tracks);

            if (list.size() > 0) {
                playTrackList(list);
                return cueSheet;
            }

            Logger.error("MusicService", "Invalid cuesheet: " + file.getName());
            return null;
        }

        Logger.error("MusicService", "Invalid cuesheet: " + file.getName());
        return null;
    }

    /**
     * Decides what happens when the queue runs out. For a user skip, setting "1", or setting "0"
     * with more than one entry, becomes action "3". If the action is not "3" and repeat mode is
     * not 1, or remove-after-play leaves at most one entry, the completion action runs. Otherwise
     * a non-empty queue whose player is not finishing wraps to index 0. In any remaining case
     * playback stops.
     */
    private void onQueueEnd(boolean userAction) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        String onCompletion = settings.getString("playlist_oncompletion", "0");
        String action = onCompletion;

        if (userAction) {
            if (!onCompletion.equals("1")) {
                if (playlist.size() > 1 && onCompletion.equals("0")) {
                    action = "3";
                }
            } else {
                action = "3";
            }
        }

        boolean stop;

        // Example: a user skipping past the last of three songs under "0" wraps to the first. The
        // same end reached automatically runs handleOnCompletion, which returns false, so playback
        // stops.
        if (!action.equals("3") && Preferences.getStringAsInt(settings, "gen_repeat_mode", "0") != 1
                || settings.getBoolean("playlist_remove_after_play", false) && playlist.size() <= 1) {
            // An automatic end stops here, so what handleOnCompletion starts plays from stopped.
            if (!userAction) {
                setPlayState(0);
            }

            stop = !handleOnCompletion();
        } else if (playlist.size() > 0 && !mediaPlayer.isFinishing()) {
            skipToIndex(0);
            stop = false;
        } else {
            stop = true;
        }

        // Stop cleanup runs only if nothing has started playing meanwhile, and it forces the saved
        // position to be written.
        if (stop && playState.getState() != 2) {
            setPlayState(0);
            playbackController.onStopped();
            releaseWakeLocks();
            saveSavedPosition(true);
        }
    }

    /**
     * Makes the same checks as playCueSheet, but appends the tracks to the queue instead of
     * replacing it.
     */
    private CueSheet enqueueCueSheet(File file) {
        CueSheet cueSheet = CueSheet.load(this, file);

        if (cueSheet.getReferencedFiles() != null) {
            ArrayList tracks = cueSheet.getTracks();
            ArrayList list = new ArrayList<>();
            list.addAll(tracks);

            if (list.size() > 0) {
                enqueueList(list);
                return cueSheet;
            }

            Logger.error("MusicService", "Invalid cuesheet: " + file.getName());
            return null;
        }

        Logger.error("MusicService", "Invalid cuesheet: " + file.getName());
        return null;
    }

    /**
     * Works like setHeadsetReceiver. onCreate calls it from gen_lockscreen_player, and onDestroy
     * turns it off.
     */
    void setLockscreenPlayer(boolean enabled) {
        if (enabled) {
            if (lockscreenReceiver == null) {
                lockscreenReceiver = new LockscreenReceiver();
                lockscreenReceiver.register(this);
            }
        } else if (lockscreenReceiver != null) {
            lockscreenReceiver.unregister();
            lockscreenReceiver = null;
        }
    }

    /**
     * Returns the parsed entries, or null when the result is empty, so callers must test for null
     * rather than size. The encoding comes from playlist_encoding, UTF-8 by default.
     */
    ArrayList parsePlaylist(File file) {
        PlaylistParser parser = PlaylistParserFactory.create(this, file);
        parser.setEncoding(Preferences.getString(this, "playlist_encoding", "UTF-8"));

        ArrayList list = parser.parse();
        parser.close();

        if (list.size() > 0) {
            return list;
        }

        return null;
    }

    /**
     * Always returns false because the move is only posted. Nothing is posted when there is no
     * current song with a Uri. handleOnCompletion therefore reports the next-file action as a
     * stop.
     */
    private boolean playAdjacentFile(boolean previous) {
        Song song = playlist.getCurrent();

        if (song != null && song.getUri() != null) {
            postRunnable(new AdjacentFileTask(this, song, previous));
        }

        return false;
    }

    /**
     * Asks FileScanService for a quick scan of one folder, passed by absolute path. folder must
     * not be null.
     */
    final void requestQuickScan(File folder) {
        Intent intent = new Intent(getApplicationContext(), FileScanService.class);
        intent.setAction("prirelor.gmmp.filescanservice.quick_scan");
        intent.putExtra("quick_scan_folder", folder.getAbsolutePath());
        startService(intent);
    }

    /**
     * Does nothing without a pending alarm. Clearing the field lets startSleepTimer arm a new one.
     */
    public void cancelSleepTimer() {
        synchronized (this) {
            if (sleepTimerIntent != null) {
                Logger.debug("MusicService", "Sleep timer canceled");

                ((AlarmManager) getSystemService(ALARM_SERVICE)).cancel(sleepTimerIntent);

                sleepTimerIntent = null;
            }
        }
    }

    public File getExternalPlayedFile() {
        return externalPlayedFile;
    }

    /**
     * Needs the cast manager, so it works only between onCreate and onDestroy.
     */
    public MediaRouteSelector getMediaRouteSelector() {
        return castManager.getRouteSelector();
    }
}
