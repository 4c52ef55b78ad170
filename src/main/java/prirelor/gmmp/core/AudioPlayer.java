/*
 * Each song gets a fresh MediaPlayer from setTrack, which prepareAt then prepares synchronously.
 * ready marks a player that prepared without error and guards every playback call, so calls made
 * before preparation or after a failure do nothing. Looping and volume are kept in fields and
 * applied again to each new player. The song queued with setNextTrack or setNextTrackAt is used up
 * by advanceToNext, which loads, prepares and starts it in one step. moveToNext wraps that step
 * and reports the result as a track change or, when the song did not prepare, as an error.
 */
package prirelor.gmmp.core;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;

import prirelor.gmmp.audio.EqualizerSettings;
import prirelor.gmmp.data.track.Song;
import prirelor.gmmp.util.Logger;

/**
 * Plays songs through android.media.MediaPlayer, one player per loaded song. Besides the loaded
 * song it holds the song queued to follow it (with its start position): when the loaded song ends
 * the player moves on to that one by itself and tells the TrackChangeListener; with nothing queued
 * it tells the PlayStateListener. Its methods are called from the service's work queue, whose
 * thread also receives the MediaPlayer callbacks.
 */
public class AudioPlayer implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnSeekCompleteListener
{
    /** The file types MediaPlayer decodes. */
    private static final String[] EXTENSIONS = {"mp3", "ogg", "wav", "m4a", "flac", "m4b",
            "opus", "aac", "3gp", "mp4"};

    private MediaPlayer player;
    private Song currentTrack;
    private Song nextTrack;
    /**
     * Start position in ms for nextTrack; it is 0 whenever no song is queued.
     */
    private int nextStart;
    /**
     * True only between a prepareAt that succeeded and the next release of the player or error.
     */
    private boolean ready;
    private boolean looping;
    private float leftVolume = 1f;
    private float rightVolume = 1f;
    private PlayStateListener playStateListener;
    private TrackChangeListener trackChangeListener;
    private ProgressListener progressListener;
    private ErrorListener errorListener;
    private EqualizerSettings effects;

    /** The player is driven from workQueue's thread; it keeps neither argument. */
    public AudioPlayer(Context context, ArtLoader workQueue) {
    }

    /** The equalizer and effects put on each new player's session. */
    public void setEffects(EqualizerSettings effects) {
        this.effects = effects;
    }

    public String[] getSupportedExtensions() {
        return EXTENSIONS;
    }

    public void setPlayStateListener(PlayStateListener listener) {
        playStateListener = listener;
    }

    public void setTrackChangeListener(TrackChangeListener listener) {
        trackChangeListener = listener;
    }

    public void setProgressListener(ProgressListener listener) {
        progressListener = listener;
    }

    public void setErrorListener(ErrorListener listener) {
        errorListener = listener;
    }

    public Song getCurrentTrack() {
        return currentTrack;
    }

    public Song getNextTrack() {
        return nextTrack;
    }

    public void setNextTrack(Song song) {
        setNextTrackAt(song, 0);
    }

    public void setNextTrackAt(Song song, int startMs) {
        nextTrack = song;
        // A null song also clears the start, so a song queued later without a position begins at
        // 0.
        nextStart = song != null ? startMs : 0;
    }

    public boolean isNextTrack(Song song) {
        // Checks identity first, then isSameAs, so an equal song built separately still counts as
        // the queued one.
        return nextTrack != null && song != null && (nextTrack == song || nextTrack.isSameAs(song));
    }

    /** Moves to song now, from the position it was queued at, and reports the change. */
    public void skipTo(Song song) {
        // A song that is already queued keeps the start position it was queued with; any other
        // song replaces it and is queued from 0.
        if (!isNextTrack(song)) {
            setNextTrack(song);
        }
        moveToNext(true);
    }

    /** Moves to the queued song now without reporting it: the caller has done the bookkeeping. */
    public void advanceToNext() {
        Song next = nextTrack;
        int start = nextStart;

        // Cleared before loading. When nothing was queued, load(null) stops the player.
        nextTrack = null;
        load(next, start, true);
    }

    /** Crossfading is not done: a change of song is never in progress. */
    public boolean isTransitioning() {
        return false;
    }

    /** Without crossfading the last song never fades out while the queue ends. */
    public boolean isFinishing() {
        return false;
    }

    public boolean isReady() {
        return ready;
    }

    /** Loads song into a new MediaPlayer, which does not loop; prepare must follow. */
    public void setTrack(Song song) {
        // The previous player is released first, so at most one MediaPlayer is held.
        releasePlayer();
        currentTrack = song;
        looping = false;

        try {
            player = new MediaPlayer();
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            player.setOnCompletionListener(this);
            player.setOnErrorListener(this);
            player.setOnSeekCompleteListener(this);
            // The song's string form is the data source. A failure here leaves player null, so
            // prepare and start then do nothing and ready stays false.
            player.setDataSource(song.toString());
            if (effects != null) {
                effects.attach(player);
            }
        } catch (Exception e) {
            Logger.logException("AudioPlayer", "Cannot open " + song, e);
            releasePlayer();
        }
    }

    public void prepare() {
        prepareAt(0);
    }

    public void prepareAt(int ms) {
        ready = false;

        if (player != null) {
            try {
                player.prepare();
                // Looping and volume are set again because each song has a new player.
                player.setLooping(looping);
                player.setVolume(leftVolume, rightVolume);

                // ready is set without waiting for the seek to finish; onSeekComplete reports the
                // position once the seek lands.
                if (ms > 0) {
                    player.seekTo(ms);
                }
                ready = true;
            } catch (Exception e) {
                Logger.logException("AudioPlayer", "Cannot prepare " + currentTrack, e);
            }
        }
    }

    public void start() {
        if (player != null && ready) {
            player.start();
        }
    }

    public void pause() {
        if (player != null && ready && player.isPlaying()) {
            player.pause();
        }
    }

    public void seekTo(int ms) {
        if (player != null && ready) {
            player.seekTo(ms);
        }
    }

    /** Unloads the current song; the queued one stays queued. */
    public void stop() {
        releasePlayer();
        currentTrack = null;
    }

    public void stopImmediately() {
        stop();
    }

    public void release() {
        stop();
        nextTrack = null;
    }

    public boolean isPlaying() {
        return player != null && ready && player.isPlaying();
    }

    public int getPosition() {
        return (player != null && ready) ? player.getCurrentPosition() : 0;
    }

    public int getDuration() {
        return (player != null && ready) ? player.getDuration() : 0;
    }

    public float getSpeed() {
        return 1f;
    }

    public void setLooping(boolean looping) {
        this.looping = looping;

        // Stored even when no player is ready, so the next prepared player picks it up; setVolume
        // does the same.
        if (player != null && ready) {
            player.setLooping(looping);
        }
    }

    public void setVolume(float left, float right) {
        leftVolume = left;
        rightVolume = right;

        if (player != null && ready) {
            player.setVolume(left, right);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Completions from a player that has already been replaced are ignored.
        if (mp != player) {
            return;
        }

        // A queued song takes over at once and is reported as not skipped. Without one, the
        // listener hears that playback ended, and the finished player stays loaded.
        if (nextTrack != null) {
            moveToNext(false);
        } else if (playStateListener != null) {
            playStateListener.onCompletion();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Logger.error("AudioPlayer", "Playback error " + what + "/" + extra + " in " + currentTrack);

        if (mp == player) {
            // A player that is no longer ready leaves start, seek and the getters inert until a
            // new song is prepared.
            ready = false;

            if (errorListener != null) {
                errorListener.onError(currentTrack, what);
            }
        }
        // Returning true tells MediaPlayer the error is handled, so it does not also call
        // onCompletion.
        return true;
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        if (mp == player && progressListener != null) {
            progressListener.onPositionChanged(mp.getCurrentPosition());
        }
    }

    private void moveToNext(boolean skipped) {
        Song previous = currentTrack;

        advanceToNext();

        // advanceToNext leaves ready false when the queued song failed to open or prepare, or when
        // nothing was queued. The error listener then gets MEDIA_ERROR_UNKNOWN together with the
        // current track.
        if (!ready) {
            if (errorListener != null) {
                errorListener.onError(currentTrack, MediaPlayer.MEDIA_ERROR_UNKNOWN);
            }
        } else if (trackChangeListener != null) {
            trackChangeListener.onTrackChanged(previous, currentTrack, skipped);
        }
    }

    private void load(Song song, int startMs, boolean play) {
        // A null song unloads the current one, so advancing with nothing queued ends playback.
        if (song == null) {
            stop();
            return;
        }

        setTrack(song);
        prepareAt(startMs);

        if (play) {
            start();
        }
    }

    private void releasePlayer() {
        ready = false;

        if (player != null) {
            player.release();
            player = null;
        }
    }
}
