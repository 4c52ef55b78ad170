package prirelor.gmmp.core;

import android.os.Handler;
import android.os.HandlerThread;

/**
 * One worker thread that runs posted work in order.
 */
public class ArtLoader
{
    private final HandlerThread thread;
    private final Handler handler;

    public ArtLoader() {
        thread = new HandlerThread("ArtLoader");
        thread.start();
        handler = new Handler(thread.getLooper());
    }

    public void post(Runnable runnable) {
        handler.post(runnable);
    }

    /** Drops the work not yet started. */
    public void cancel() {
        handler.removeCallbacksAndMessages(null);
    }

    public void quit() {
        thread.quit();
    }
}
