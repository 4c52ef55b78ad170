/*
 * Removes indices end-1 down to start through RemoveAtTask.
 */
package prirelor.gmmp.core;

/**
 * Removes the queue's songs from start up to, not including, end.
 */
public class RangeTask implements Runnable
{
    private final MusicService service;
    private final int start;
    private final int end;

    public RangeTask(MusicService service, int start, int end) {
        this.service = service;
        this.start = start;
        this.end = end;
    }

    @Override
    public void run() {
        // Going backward keeps the lower indices valid as each removal shifts later ones; e.g.
        // start 2, end 5 removes 4, 3, 2. With start >= end, nothing is removed.
        for (int index = end - 1; index >= start; index--) {
            new RemoveAtTask(service, index).run();
        }
    }
}
