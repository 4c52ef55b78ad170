/*
 * Builds an ExtensionList from the sheet text held in an audio file's tags, with that file
 * standing for every FILE line and its tag reused for every track.
 */
package prirelor.gmmp.data.cue;

import android.content.Context;

import prirelor.gmmp.audioengine.Tag;

import java.io.File;

/**
 * A cue sheet held in an audio file's tags. Its tracks are kept under "/CUE|" and the file's path.
 */
public class EmbeddedExtensionList extends ExtensionList
{
    public EmbeddedExtensionList(Context context, File audioFile, Tag tag) {
        // The "/CUE|" path names no real file; it is the key under which the library stores these
        // tracks.
        super(new File("/CUE|" + audioFile.getAbsolutePath()), tag.getCuesheet(), audioFile, tag);
    }
}
