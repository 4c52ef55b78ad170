/*
 * Hands clients the service object itself, which works only for clients in the service's own
 * process.
 */
package prirelor.gmmp.util;

import android.app.Service;
import android.os.Binder;

/**
 * The binder a local service hands its clients: it gives them the service itself.
 */
public class LocalBinder<T extends Service> extends Binder
{
    private final T service;

    public LocalBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
