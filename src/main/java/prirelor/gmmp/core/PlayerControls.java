package prirelor.gmmp.core;

import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import prirelor.gmmp.data.track.Song;
import prirelor.gmmp.events.SongChangedEvent;

/**
 * Opens the screens that act on the song playing; callable from the service, so each starts a
 * new task.
 */
public class PlayerControls
{
    /** The tag editor for the song playing (editor type 3), with the given extra intent flags. */
    public static void showTagEditor(Context context, int flags) {
        Song song = SongChangedEvent.getCurrentTrack();

        if (song != null) {
            Intent intent = new Intent();
            intent.setClassName(context, "prirelor.gmmp.activities.TagEditorActivity");
            intent.putExtra("editor_type", 3);
            intent.putExtra("item_id", song.getId());
            intent.putExtra("filename", song.toString());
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
}
