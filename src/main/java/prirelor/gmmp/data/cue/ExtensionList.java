/*
 * Parses cue sheet text line by line into album fields and per-track entries. Unless only
 * references are wanted, it then turns each entry into a LibraryTrack, using the referenced file's
 * tag for length and fallback values. Read failures are logged, never thrown, and leave no tracks.
 * All work is done in the constructor, and the getters only read the results.
 */
package prirelor.gmmp.data.cue;

import android.content.Context;

import prirelor.gmmp.audioengine.Tag;
import prirelor.gmmp.data.model.LibraryTrack;
import prirelor.gmmp.util.Logger;
import prirelor.gmmp.util.Preferences;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;

/**
 * A cue sheet: the audio files it references and the tracks it cuts them into. Album title and
 * performer come from the sheet's TITLE and PERFORMER, genre and year from REM GENRE and REM DATE.
 */
public class ExtensionList
{
    private final File file;
    /** Null when the sheet could not be read. */
    ArrayList<File> referencedFiles;
    private final ArrayList<LibraryTrack> tracks = new ArrayList<>();
    private Tag tag;
    private String album = "";
    private String albumArtist = "";
    private String genre = "";
    /**
     * -1 means the sheet had no REM DATE, so getYear falls back to the tag.
     */
    private int year = -1;

    public ExtensionList(Context context, File cueFile) {
        this(context, cueFile, false);
    }

    /**
     * @param referencesOnly only the referenced files are collected, no tags are read
     */
    public ExtensionList(Context context, File cueFile, boolean referencesOnly) {
        file = cueFile;
        try {
            // The text encoding comes from the playlist_encoding setting, UTF-8 by default; an
            // unknown charset name throws a runtime exception that is caught below.
            String encoding = Preferences.getString(context, "playlist_encoding", "UTF-8");
            parse(new String(Files.readAllBytes(cueFile.toPath()), Charset.forName(encoding)), cueFile.getParentFile(), null, referencesOnly);
        } catch (IOException | RuntimeException e) {
            Logger.logException("ExtensionList", "Cannot read cue sheet " + cueFile, e);
            // After a failed read, referencesOnly gives an empty list and otherwise null, which
            // getReferencedFiles passes on.
            referencedFiles = referencesOnly ? new ArrayList<File>() : null;
        }
    }

    /** A sheet held in the tags of an audio file; see EmbeddedExtensionList. */
    ExtensionList(File location, String sheet, File audioFile, Tag audioTag) {
        file = location;
        tag = audioTag;
        parse(sheet, audioFile.getParentFile(), audioFile, false);
    }

    /**
     * Reads the sheet. With audioFile set every FILE line means that file (and its tag);
     * otherwise FILE names are resolved in the folder.
     */
    private void parse(String sheet, File folder, File audioFile, boolean referencesOnly) {
        referencedFiles = new ArrayList<>();
        ArrayList<Object[]> entries = new ArrayList<>(); // {file, number, title, performer, start ms}
        // With audioFile null, no TRACK is kept until a FILE line has set current.
        File current = audioFile;
        Object[] entry = null;
        // A leading byte order mark is removed and all three line-ending styles split lines; lines
        // with no space, empty ones included, carry no value and are skipped.
        for (String line : sheet.replace("\uFEFF", "").split("\r?\n|\r")) {
            line = line.trim();
            int space = line.indexOf(' ');
            if (space < 0) {
                continue;
            }
            String command = line.substring(0, space).toUpperCase();
            String value = line.substring(space + 1).trim();
            if (command.equals("FILE")) {
                // A quoted name runs to the next quote, so FILE "My Album.flac" WAVE gives My
                // Album.flac; an unquoted name ends at the first space.
                String name = unquote(value.startsWith("\"") ? value.substring(0, value.indexOf('"', 1) + 1) : value.split(" ")[0]);
                // Only the part after the last backslash is kept, so "CD1\a.wav" resolves to a.wav
                // in the sheet's folder.
                current = audioFile != null ? audioFile : new File(folder, name.substring(name.lastIndexOf('\\') + 1));
                // A file named again is listed only once, since File equality compares paths.
                if (!referencedFiles.contains(current)) {
                    referencedFiles.add(current);
                }
            } else if (command.equals("TRACK") && current != null) {
                // The entry starts with an empty title, no performer and a start of 0 until its
                // TITLE, PERFORMER and INDEX 01 lines fill them in.
                entry = new Object[]{current, Integer.valueOf(leadingNumber(value)), "", null, Long.valueOf(0)};
                entries.add(entry);
            } else if (command.equals("TITLE")) {
                // TITLE and PERFORMER lines before the first TRACK describe the album; later ones
                // describe the current track.
                if (entry == null) {
                    album = unquote(value);
                } else {
                    entry[2] = unquote(value);
                }
            } else if (command.equals("PERFORMER")) {
                if (entry == null) {
                    albumArtist = unquote(value);
                } else {
                    entry[3] = unquote(value);
                }
            } else if (command.equals("INDEX") && entry != null && value.startsWith("01 ")) {
                String[] time = value.substring(3).trim().split(":");
                // INDEX times are minutes:seconds:frames at 75 frames per second, so 03:15:30
                // gives (3*60+15)*1000 + 30*1000/75 = 195400 ms.
                entry[4] = Long.valueOf((Long.parseLong(time[0]) * 60 + Long.parseLong(time[1])) * 1000 + Long.parseLong(time[2]) * 1000 / 75);
            } else if (command.equals("REM") && value.toUpperCase().startsWith("GENRE ")) {
                genre = unquote(value.substring(6).trim());
            } else if (command.equals("REM") && value.toUpperCase().startsWith("DATE ")) {
                year = leadingNumber(value.substring(5).trim());
            }
        }
        if (referencesOnly) {
            return;
        }
        Tag fileTag = null;
        File tagged = null;
        for (int i = 0; i < entries.size(); i++) {
            Object[] e = entries.get(i);
            // Files are compared by reference, so consecutive tracks under one FILE line share its
            // tag, which is read only once.
            if (e[0] != tagged) {
                tagged = (File) e[0];
                fileTag = audioFile != null ? tag : new Tag(tagged.getPath());
                // The first readable file's tag becomes the sheet's tag, which getYear uses.
                if (tag == null && fileTag.isValid()) {
                    tag = fileTag;
                }
            }
            if (!fileTag.isValid()) {
                continue; // the referenced audio is missing or unreadable
            }
            long start = (Long) e[4];
            boolean lastOfFile = i + 1 == entries.size() || entries.get(i + 1)[0] != e[0];
            // A track ends where the next one of the same file starts, and the last one at the
            // file's length; Math.max below keeps an out-of-order INDEX from giving a negative
            // length.
            long end = lastOfFile ? fileTag.getLength() : (Long) entries.get(i + 1)[4];
            // The performer falls back from the track's own to the sheet's to the tag's, and to
            // "Unknown Artist" when all are empty; the genre falls back from REM GENRE to the
            // tag's to "Unknown".
            String performer = e[3] != null ? (String) e[3] : !albumArtist.equals("") ? albumArtist : fileTag.getArtist();
            tracks.add(new LibraryTrack((String) e[2], performer.equals("") ? "Unknown Artist" : performer,
                    !genre.equals("") ? genre : fileTag.getGenre().equals("") ? "Unknown" : fileTag.getGenre(),
                    (Integer) e[1], getYear(), Math.max(0, end - start)));
        }
    }

    private static String unquote(String value) {
        return value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"") ? value.substring(1, value.length() - 1) : value;
    }

    private static int leadingNumber(String value) {
        int end = 0;
        // At most nine digits are read so the value fits an int: "01 AUDIO" gives 1 and "AUDIO"
        // gives 0.
        while (end < value.length() && end < 9 && Character.isDigit(value.charAt(end))) {
            end++;
        }
        return end == 0 ? 0 : Integer.parseInt(value.substring(0, end));
    }

    /** Where the library keeps the sheet's tracks. */
    public File getFile() {
        return file;
    }

    public ArrayList<File> getReferencedFiles() {
        return referencedFiles;
    }

    /** The tag of the first readable referenced file, null when there is none. */
    public Tag getTag() {
        return tag;
    }

    public ArrayList<LibraryTrack> getTracks() {
        return tracks;
    }

    public String getAlbum() {
        // A sheet with no title reads as "Unknown".
        return album.equals("") ? "Unknown" : album;
    }

    /** The sheet's PERFORMER; "" when it has none, meaning each track's artist. */
    public String getAlbumArtist() {
        return albumArtist;
    }

    /** REM DATE, else the year of the audio's tag. */
    public int getYear() {
        // A REM DATE with no leading digits stores 0, which still wins over the tag's year; with
        // neither a DATE nor a tag, the year is 0.
        return year >= 0 ? year : tag != null ? tag.getYear() : 0;
    }
}
