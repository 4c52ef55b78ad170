/*
 * Delegates to playNextFile, which steps by folder order rather than by queue position.
 */
package prirelor.gmmp.core;

/**
 * Plays the file after the current one in its folder.
 */
public class PlayNextTask implements Runnable
{
    private final MusicService service;

    public PlayNextTask(MusicService service) {
        this.service = service;
    }

    @Override
    public void run() {
        service.playNextFile();
    }
}
