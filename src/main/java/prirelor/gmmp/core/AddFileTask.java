/*
 * Runs three service steps in order (cancelShuffleOnEnqueue, playlist.addFiles with the one file,
 * resetQueuedTrack) and then posts QueueChangedEvent.
 */
package prirelor.gmmp.core;

import java.io.File;

import prirelor.gmmp.events.QueueChangedEvent;

/**
 * Appends a file, or the audio files of a folder and its subfolders, to the queue.
 */
public class AddFileTask implements Runnable
{
    private final MusicService service;
    private final File file;

    public AddFileTask(MusicService service, File file) {
        this.service = service;
        this.file = file;
    }

    @Override
    public void run() {
        service.cancelShuffleOnEnqueue();
        service.playlist.addFiles(new File[]{file});
        service.resetQueuedTrack();

        QueueChangedEvent.post();
    }
}
