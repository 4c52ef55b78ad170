/*
 * Calls skipToIndex, a different service method from PlayIndexTask's skipToTrackIndex, passing the
 * index as given.
 */
package prirelor.gmmp.core;

/**
 * Jumps to a queue index and plays it.
 */
public class SkipToIndexTask implements Runnable
{
    private final MusicService service;
    private final int index;

    public SkipToIndexTask(MusicService service, int index) {
        this.service = service;
        this.index = index;
    }

    @Override
    public void run() {
        service.skipToIndex(index);
    }
}
