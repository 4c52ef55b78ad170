/*
 * Bound to the main looper, so posted runnables run on the main thread whichever thread creates
 * the handler.
 */
package prirelor.gmmp.core;

import android.os.Handler;
import android.os.Looper;

/**
 * A handler on the main thread for the service.
 */
public class ServiceHandler extends Handler
{
    private final MusicService service;

    public ServiceHandler(MusicService service) {
        super(Looper.getMainLooper());
        this.service = service;
    }
}
