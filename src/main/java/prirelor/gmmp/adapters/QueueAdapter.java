/*
 * Array adapter over the queue's songs. getView overwrites every field of the row on each call
 * because rows are recycled, and the remove button's listener finds its song through the position
 * stored in the tag.
 */
package prirelor.gmmp.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import prirelor.gmmp.R;
import prirelor.gmmp.adapters.base.ItemProvider;
import prirelor.gmmp.data.track.LibraryTrack;
import prirelor.gmmp.data.track.Song;
import prirelor.gmmp.theme.ThemeManager;
import prirelor.gmmp.theme.ViewInflater;

import java.io.File;
import java.util.ArrayList;

/**
 * The queue's rows: the song's title (a library song's, else its file name) and artist, the
 * playing row in bold and the selected colour, a remove button whose tag is the position, and in
 * edit mode the drag handle.
 */
public class QueueAdapter extends ArrayAdapter<Song> implements ItemProvider {
    private final int rowLayout;
    private final View.OnClickListener buttonListener;
    /**
     * -1 means no row is highlighted.
     */
    private int playingPosition = -1;
    private boolean singleLine;
    private boolean editMode;
    private boolean filenameOnly;

    public QueueAdapter(Context context, int rowLayout, ArrayList songs, View.OnClickListener buttonListener) {
        super(context, rowLayout, songs);
        this.rowLayout = rowLayout;
        this.buttonListener = buttonListener;
    }

    public int getPlayingPosition() {
        return playingPosition;
    }

    /**
     * Only this setter refreshes the list; after the other setters, the caller must notify before
     * rows change.
     */
    public void setPlayingPosition(int position) {
        playingPosition = position;
        notifyDataSetChanged();
    }

    public void setSingleLine(boolean singleLine) {
        this.singleLine = singleLine;
    }

    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
    }

    public void setFilenameOnly(boolean filenameOnly) {
        this.filenameOnly = filenameOnly;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as it is; every field is set again below.
        View view = convertView != null ? convertView : ViewInflater.inflate(parent.getContext(), rowLayout, parent, false);
        Song song = getItem(position);
        TextView title = view.findViewById(R.id.track_title);
        TextView artist = view.findViewById(R.id.track_artist);
        // The default title is the last path segment of the song's text form, for example a.mp3
        // from /music/a.mp3.
        String name = new File(song.toString()).getName();
        String artistName = "";
        // With filenameOnly set, library songs also show the file name and an empty artist.
        if (!filenameOnly && song instanceof LibraryTrack) {
            name = ((LibraryTrack) song).getTitle();
            artistName = ((LibraryTrack) song).getArtist();
        }
        title.setText(name);
        title.setSingleLine(singleLine);
        artist.setText(artistName);
        boolean playing = position == playingPosition;
        title.setTypeface(null, playing ? Typeface.BOLD : Typeface.NORMAL);
        if (playing) {
            title.setTextColor(ThemeManager.getInstance().getThemeColors().getSelectedColor());
        } else {
            // Copying the artist's colours resets a recycled row that was last drawn as the
            // playing row.
            title.setTextColor(artist.getTextColors());
        }
        view.findViewById(R.id.track_drag_handle).setVisibility(editMode ? View.VISIBLE : View.GONE);
        View button = view.findViewById(R.id.track_remove);
        // The tag holds the position at bind time; after the queue changes, the rows must be bound
        // again before the tags are correct.
        button.setTag(position);
        button.setOnClickListener(buttonListener);
        return view;
    }
}
