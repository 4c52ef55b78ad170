/*
 * Shuffle is cancelled under the enqueue rule before the list reaches enqueueList; the list is
 * passed on as given.
 */
package prirelor.gmmp.core;

import java.util.ArrayList;

/**
 * Appends songs to the queue.
 */
public class EnqueueListTask implements Runnable
{
    private final MusicService service;
    private final ArrayList list;

    public EnqueueListTask(MusicService service, ArrayList list) {
        this.service = service;
        this.list = list;
    }

    @Override
    public void run() {
        service.cancelShuffleOnEnqueue();
        service.enqueueList(list);
    }
}
