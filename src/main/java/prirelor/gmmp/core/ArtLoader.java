/*
 * Runs posted work either on one HandlerThread in the order it was posted, or, after
 * setThreadCount, on a ThreadPoolExecutor. The pool has equal core and maximum sizes over an
 * unbounded LinkedBlockingDeque, so it never has more than count threads, and idle threads end
 * after one second. post trims the deque from its oldest end when a queue size is set. cancel and
 * quit cover both paths.
 */
package prirelor.gmmp.core;

import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import android.os.Handler;
import android.os.HandlerThread;

/**
 * One worker thread that runs posted work in order, or a few (setThreadCount) in no set order.
 */
public class ArtLoader
{
    private final HandlerThread thread;
    private final Handler handler;
    private ThreadPoolExecutor pool;
    private int queueSize;

    public ArtLoader() {
        thread = new HandlerThread("ArtLoader");
        thread.start();
        handler = new Handler(thread.getLooper());
    }

    /**
     * Runs the work on this many threads instead, in no set order.
     */
    public void setThreadCount(int count) {
        pool = new ThreadPoolExecutor(count, count, 1, TimeUnit.SECONDS, new LinkedBlockingDeque<Runnable>());
        // Even the core threads time out, so an idle pool holds no threads.
        pool.allowCoreThreadTimeOut(true);
    }

    /**
     * With threads set: at most this much work waits, posting more drops the oldest waiting.
     */
    public void setQueueSize(int size) {
        queueSize = size;
    }

    public void post(Runnable runnable) {
        if (pool != null) {
            LinkedBlockingDeque<Runnable> waiting = (LinkedBlockingDeque<Runnable>) pool.getQueue();
            // A queue size of 0 means no limit. With a size of 2 and two items waiting, a third
            // post drops the oldest waiting one first, so the newest work is kept. execute may
            // hand the new work straight to a thread instead of queueing it.
            while (queueSize > 0 && waiting.size() >= queueSize) {
                waiting.pollFirst();
            }
            pool.execute(runnable);
            return;
        }
        // Without a pool, the looper thread runs the work in posting order.
        handler.post(runnable);
    }

    /** Drops the work not yet started. */
    public void cancel() {
        if (pool != null) {
            pool.getQueue().clear();
        }
        // The handler is cleared even when a pool exists, since work may have been posted before
        // setThreadCount.
        handler.removeCallbacksAndMessages(null);
    }

    public void quit() {
        if (pool != null) {
            // shutdownNow drops the waiting work and interrupts the running work; quitting the
            // looper drops its pending messages.
            pool.shutdownNow();
        }
        thread.quit();
    }
}
