/*
 * Abstract face of a cue sheet for callers that need its songs and referenced files; load always
 * builds a FileCueSheet from the given file.
 */
package prirelor.gmmp.data.cue;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;

import prirelor.gmmp.data.track.Song;

/**
 * A cue sheet: the audio files it names and the songs it makes of them.
 */
public abstract class CueSheet
{
    public static CueSheet load(Context context, File file) {
        return new FileCueSheet(context, file);
    }

    public abstract ArrayList<Song> getTracks();

    /** The audio files the sheet names, or null when it could not be read. */
    public abstract ArrayList<File> getReferencedFiles();
}
