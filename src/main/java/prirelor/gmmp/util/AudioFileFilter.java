/*
 * A FileFilter for folder listings. It checks the excluded set first, then judges folders by their
 * flag, then files by extension against the enabled groups.
 */
package prirelor.gmmp.util;

import java.io.File;
import java.io.FileFilter;
import java.util.HashSet;

import prirelor.gmmp.core.AudioFormats;
import prirelor.gmmp.core.MusicService;

/**
 * Accepts the files of the kinds asked for: playable audio, playlist files, folders, cue sheets.
 */
public class AudioFileFilter implements FileFilter
{
    private static final String[] CUE_EXTENSIONS = {"cue"};

    private final boolean audio;
    private final boolean playlists;
    private final boolean folders;
    private final boolean cueSheets;
    /**
     * Held by reference and not copied, so later changes to the set affect accept; null means
     * nothing is excluded.
     */
    private HashSet<File> excluded;

    /** Audio files and folders. */
    public AudioFileFilter() {
        this(true, false, true, false);
    }

    public AudioFileFilter(boolean audio, boolean playlists) {
        this(audio, playlists, true, false);
    }

    public AudioFileFilter(boolean audio, boolean playlists, boolean folders) {
        this(audio, playlists, folders, false);
    }

    public AudioFileFilter(boolean audio, boolean playlists, boolean folders, boolean cueSheets) {
        this.audio = audio;
        this.playlists = playlists;
        this.folders = folders;
        this.cueSheets = cueSheets;
    }

    /** Files that are never accepted, such as the audio files of a folder's cue sheets. */
    public void setExcluded(HashSet<File> excluded) {
        this.excluded = excluded;
    }

    @Override
    public boolean accept(File file) {
        // Checked before the folder test, so an excluded folder is rejected too.
        if (excluded != null && excluded.contains(file)) {
            return false;
        }
        if (file.isDirectory()) {
            // A folder is judged by the flag alone, even with a name like "x.mp3".
            return folders;
        }
        String name = file.getName();
        // Extensions are compared ignoring case, so "SONG.MP3" passes with audio on. A name
        // without a dot has extension "" and matches only a list holding "".
        return (audio && FileTypeChecker.hasExtension(name, MusicService.supportedExtensions))
                || (playlists && FileTypeChecker.hasExtension(name, AudioFormats.SUPPORTED_EXTENSIONS))
                || (cueSheets && FileTypeChecker.hasExtension(name, CUE_EXTENSIONS));
    }
}
