/*
 * A file whose name has one of AudioFormats' playlist extensions is parsed by the service and its
 * songs are appended. Any other file is queued as a single song with id -1, with no type check
 * here.
 */
package prirelor.gmmp.core;

import android.net.Uri;

import java.io.File;
import java.util.ArrayList;

import prirelor.gmmp.data.track.UriSong;
import prirelor.gmmp.util.FileTypeChecker;

/**
 * Appends a file to the queue: a playlist file's songs, or the file.
 */
public class EnqueueFileTask implements Runnable
{
    private final MusicService service;
    private final File file;

    public EnqueueFileTask(MusicService service, File file) {
        this.service = service;
        this.file = file;
    }

    @Override
    public void run() {
        service.cancelShuffleOnEnqueue();

        if (FileTypeChecker.hasExtension(file.getName(), AudioFormats.SUPPORTED_EXTENSIONS)) {
            ArrayList list = service.parsePlaylist(file);

            // A null parse adds nothing, and the playlist file itself is never queued.
            if (list != null) {
                service.enqueueList(list);
            }
            return;
        }

        service.enqueueTrack(new UriSong(-1L, Uri.parse(file.getAbsolutePath())));
    }
}
