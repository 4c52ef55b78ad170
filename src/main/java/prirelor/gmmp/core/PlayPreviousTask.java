/*
 * Delegates to playPreviousFile, the backward counterpart of PlayNextTask's playNextFile.
 */
package prirelor.gmmp.core;

/**
 * Plays the file before the current one in its folder.
 */
public class PlayPreviousTask implements Runnable
{
    private final MusicService service;

    public PlayPreviousTask(MusicService service) {
        this.service = service;
    }

    @Override
    public void run() {
        service.playPreviousFile();
    }
}
