/*
 * Moves data from files into the library and into playlist files. setRating reads a file's tag,
 * picks the tag's half-star rating or the fallback, finds the file's library row with queryTrack,
 * stores stars and posts MetadataChangedEvent. apply turns a browser entry into a list of absolute
 * paths and hands it to addToPlaylist. addToPlaylist shows the scanned playlists plus a
 * new-playlist entry in a dialog, and the choice leads to appendToPlaylist. appendToPlaylist
 * appends one path per line and, for a new file, registers it with MediaLibraryIngest and notifies
 * CategoryLoader's URI.
 */
package prirelor.gmmp.events;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.widget.ArrayAdapter;

import de.greenrobot.event.EventBus;

import prirelor.gmmp.audioengine.Tag;
import prirelor.gmmp.R;
import prirelor.gmmp.data.DataManager;
import prirelor.gmmp.data.ingest.MediaLibraryIngest;
import prirelor.gmmp.data.source.MusicSource;
import prirelor.gmmp.data.track.UriSong;
import prirelor.gmmp.loaders.CategoryLoader;
import prirelor.gmmp.theme.DialogBuilder;
import prirelor.gmmp.util.Logger;
import prirelor.gmmp.util.Preferences;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.Arrays;
import prirelor.gmmp.util.AudioFileFilter;
import prirelor.gmmp.util.FileSorter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Takes a file's rating from its tags into the library, and adds tracks to a playlist file.
 */
public class FileRatingSetter
{
    /**
     * The library track of the file gets the stars its tags hold (half stars, 0 to 10), or the
     * given rating (also in half stars) when they hold none; the page showing it is told.
     */
    public static void setRating(Context context, File file, int rating) {
        MusicSource source = DataManager.getInstance().getMusicSource();
        // Without a library source the call returns before the file's tag is read.
        if (source == null) {
            return;
        }
        Tag tag = new Tag(file.getAbsolutePath());
        // Example: a tag rating of 7 stores 3.5 stars; a tag rating of 0, or an unreadable tag,
        // falls back to rating, so rating 4 stores 2.0.
        int halfStars = tag.isValid() && tag.getRating() > 0 ? tag.getRating() : rating;

        // The UriSong gives queryTrack no library id (-1), only the file's Uri to match by; only
        // the song_id column is asked for and read.
        Cursor cursor = source.queryTrack(context, new UriSong(-1L, Uri.parse(file.getAbsolutePath())), new String[]{"song_id"}, false);
        try {
            // No row means the file is not in the library, so nothing is stored and no event is
            // posted.
            if (cursor != null && cursor.moveToFirst()) {
                source.setRating(cursor.getLong(0), halfStars / 2f);
                EventBus.getDefault().post(new MetadataChangedEvent());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Asks which playlist file the tracks go to: one the scan found, or a new one in the playlist
     * folder ("playlist_storage_path"). The tracks' paths are appended to it.
     */
    public static void addToPlaylist(final Activity activity, final ArrayList tracks) {
        final ArrayList<String> names = new ArrayList<String>();
        final ArrayList<String> paths = new ArrayList<String>();
        Cursor cursor = DataManager.getInstance().getMusicSource().getPlaylistsCursor();
        try {
            // names and paths grow together, so dialog entry i belongs to paths.get(i) for every
            // scanned playlist.
            while (cursor.moveToNext()) {
                names.add(cursor.getString(cursor.getColumnIndex("playlist_file_display_name")));
                paths.add(cursor.getString(cursor.getColumnIndex("playlist_file_uri")));
            }
        } finally {
            cursor.close();
        }
        // The new-playlist entry comes last, at index paths.size(), which onClick uses to tell it
        // apart.
        names.add(activity.getString(R.string.lib_new_playlist));
        new DialogBuilder(activity).setTitle(activity.getString(R.string.lib_add_to_playlist))
                .setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, names),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Example: with three scanned playlists, entries 0 to 2 append to them,
                        // and entry 3 creates a new file whose numbering starts at 4.
                        if (which < paths.size()) {
                            appendToPlaylist(activity, new File(paths.get(which)), tracks);
                        } else {
                            // Numbering starts after the count of scanned playlists;
                            // newPlaylistFile moves past numbers whose file already exists.
                            appendToPlaylist(activity, newPlaylistFile(activity, paths.size() + 1), tracks);
                        }
                    }
                }).show();
    }

    /**
     * The browser's "add to playlist" for one entry, by kind: 1 a folder (its audio files in
     * name order), 2 a playlist file (the tracks it lists), 3 an audio file; 0, any other file,
     * adds nothing.
     */
    public static void apply(Activity activity, File file, int kind) {
        ArrayList<String> tracks = new ArrayList<String>();
        if (kind == 1) {
            // listFiles returns null when the folder cannot be listed, and then nothing is added.
            File[] files = file.listFiles(new AudioFileFilter(true, false, false));
            if (files != null) {
                Arrays.sort(files, FileSorter.getComparator());
                // release is called only after the sort has used the comparator.
                FileSorter.release();
                for (File track : files) {
                    tracks.add(track.getAbsolutePath());
                }
            }
        } else if (kind == 2) {
            try {
                BufferedReader reader = new BufferedReader(new FileReader(file));
                try {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        line = line.trim();
                        // Blank lines and lines starting with # (M3U comments and directives) are
                        // skipped.
                        if (line.length() > 0 && !line.startsWith("#")) {
                            File track = new File(line);
                            // A relative entry resolves against the playlist's own folder; for
                            // example, line a/b.mp3 in /music/list.m3u gives /music/a/b.mp3.
                            tracks.add((track.isAbsolute() ? track : new File(file.getParentFile(), line)).getAbsolutePath());
                        }
                    }
                } finally {
                    reader.close();
                }
            } catch (IOException e) {
                // A read failure is only logged, and the lines read before it are still added.
                Logger.logException("FileRatingSetter", e);
            }
        } else if (kind == 3) {
            tracks.add(file.getAbsolutePath());
        }
        // An empty result (kind 0, an empty or unlistable folder, a playlist with no entries)
        // shows no dialog.
        if (!tracks.isEmpty()) {
            addToPlaylist(activity, tracks);
        }
    }

    private static File newPlaylistFile(Context context, int number) {
        String folder = Preferences.getString(context, "playlist_storage_path", "");
        // When the preference holds no folder, the playlists go to gmmp/playlists on external
        // storage.
        if (folder.equals("")) {
            folder = Environment.getExternalStorageDirectory().getAbsolutePath() + "/gmmp/playlists/";
        }
        // The number is filled into the lib_playlist_name string and .m3u is appended; the loop
        // raises the number until no file has that name, so the file returned did not exist when
        // it was checked.
        File file = new File(folder, context.getString(R.string.lib_playlist_name, number) + ".m3u");
        while (file.exists()) {
            file = new File(folder, context.getString(R.string.lib_playlist_name, ++number) + ".m3u");
        }
        return file;
    }

    /**
     * One line per track, each its file path; a new file is made and joins the playlists.
     */
    static void appendToPlaylist(Context context, File file, ArrayList tracks) {
        // Checked before writing, because the write creates the file and would hide that it is
        // new.
        boolean isNew = !file.exists();
        file.getParentFile().mkdirs();
        FileWriter writer = null;
        try {
            // true opens the file in append mode, so existing lines are kept and the new paths
            // follow them.
            writer = new FileWriter(file, true);
            for (Object track : tracks) {
                // Each element's toString is its line: a String path as it stands, a Song its Uri
                // string.
                writer.write(track.toString() + "\n");
            }
        } catch (IOException e) {
            Logger.logException("FileRatingSetter", e);
            // After a write failure, the return skips registration even for a new file; the
            // finally block still closes the writer.
            return;
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                    Logger.logException("FileRatingSetter", e);
                }
            }
        }
        // Only a file this call created is registered; appending to a known playlist needs no
        // library change.
        if (isNew) {
            MediaLibraryIngest ingest = new MediaLibraryIngest(context);
            String name = file.getName();
            // The file name without its extension becomes the playlist's name (Mix.m3u gives Mix);
            // files from newPlaylistFile end in .m3u, so a dot is found.
            ingest.addPlaylistFile(file.getAbsolutePath(), name.substring(0, name.lastIndexOf('.')));
            ingest.close();
            // Observers of CategoryLoader.CONTENT_URI are told to reload, so the new playlist
            // appears.
            context.getContentResolver().notifyChange(CategoryLoader.CONTENT_URI, null);
        }
    }
}
