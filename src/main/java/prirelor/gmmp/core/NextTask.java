/*
 * Calls playNext with its first flag true and the other two false, the user-skip form.
 */
package prirelor.gmmp.core;

/**
 * Skips to the next song as the user asked.
 */
public class NextTask implements Runnable
{
    private final MusicService service;

    public NextTask(MusicService service) {
        this.service = service;
    }

    @Override
    public void run() {
        service.playNext(true, false, false);
    }
}
