/*
 * Static helpers with no state of their own. Some start an activity or show a toast for the
 * current song taken from SongChangedEvent. Others rotate preference values, which
 * PreferenceChangeCallback then applies to the service. One posts work to the service, and the
 * rest call the audio system or the event bus.
 */
package prirelor.gmmp.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.widget.Toast;

import de.greenrobot.event.EventBus;

import prirelor.gmmp.data.track.Song;
import prirelor.gmmp.events.NavigateEvent;
import prirelor.gmmp.events.SongChangedEvent;
import prirelor.gmmp.util.Preferences;

/**
 * Opens the screens that act on the song playing; callable from the service, so each starts a
 * new task.
 */
public class PlayerControls
{
    /** The tag editor for the song playing (editor type 3), with the given extra intent flags. */
    public static void showTagEditor(Context context, int flags) {
        Song song = SongChangedEvent.getCurrentTrack();

        // With no current song nothing opens; otherwise the song's id and path travel as extras.
        if (song != null) {
            Intent intent = new Intent();
            intent.setClassName(context, "prirelor.gmmp.activities.TagEditorActivity");
            intent.putExtra("editor_type", 3);
            intent.putExtra("item_id", song.getId());
            intent.putExtra("filename", song.toString());
            // Caller flags are OR-ed onto NEW_TASK and never replace it.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | flags);
            context.startActivity(intent);
        }
    }

    /** Shows the file of the song playing. */
    public static void showSongInfo(Context context) {
        Song song = SongChangedEvent.getCurrentTrack();

        if (song != null) {
            Toast.makeText(context, song.toString(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * A new shuffled order for the queue, made after the work already posted to the service (the
     * library's shuffle-play replaces the queue first).
     */
    public static void applyShuffle(final MusicService service) {
        service.postRunnable(new Runnable() {
            @Override
            public void run() {
                // Reset first clears the old order, then prepareShuffle builds a new one over the
                // queue as it stands when the runnable runs.
                service.getPlaylist().resetShuffle();
                service.getPlaylist().prepareShuffle();
            }
        });
    }

    /** Repeat off (0), the whole queue (1), the song playing (2), then off again. */
    public static void cycleRepeatMode(Context context) {
        // Stored as a string; e.g. 2 becomes (2+1)%3 = 0. The write reaches
        // PreferenceChangeCallback, which resets the queued track.
        int mode = Preferences.getStringAsInt(context, "gen_repeat_mode", "0");
        Preferences.putString(context, "gen_repeat_mode", String.valueOf((mode + 1) % 3));
    }

    /**
     * Sets the shuffle mode: off (0), the queue (1) or tracks from the library (2). A mode of 0
     * asks for the next one in that order instead, as the shuffle button does.
     */
    public static void changeShuffleMode(Context context, int mode) {
        if (mode == 0) {
            // E.g. a stored 2 gives (2+1)%3 = 0, which is off, and a stored 0 gives 1.
            mode = (Preferences.getStringAsInt(context, "gen_shuffle_mode", "0") + 1) % 3;
        }
        // The write reaches the service through PreferenceChangeCallback, which calls
        // setShuffleMode and resets the queued track.
        Preferences.putString(context, "gen_shuffle_mode", String.valueOf(mode));
    }

    /** One step of the music volume up (1) or down (-1), showing the system's volume bar. */
    public static void adjustVolume(Context context, int direction) {
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Any positive direction raises the volume, and zero or negative lowers it. The size of
        // the number is ignored, so each call moves one step.
        am.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                direction > 0 ? AudioManager.ADJUST_RAISE : AudioManager.ADJUST_LOWER,
                AudioManager.FLAG_SHOW_UI);
    }

    /** The equalizer and effects page of the main screen (navigation target 9). */
    public static void showEqualizer(Activity activity) {
        // Posted sticky, so a subscriber that registers after this call still receives it.
        EventBus.getDefault().postSticky(new NavigateEvent(9));
    }
}
