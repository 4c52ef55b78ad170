/*
 * Each instance manages one binding for its context, while the static clientCount spans every
 * instance. A connection counts as one client from its first onServiceConnected until unbind or
 * onServiceDisconnected, whichever comes first. A repeated connect, or both ends arriving, never
 * counts twice.
 */
package prirelor.gmmp.core;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import java.util.ArrayList;

import prirelor.gmmp.util.LocalBinder;

/**
 * A client's connection to the player service: it binds, hands the service to its listeners once
 * connected, and unbinds. The number of connected clients is counted for the service's idle
 * timeout.
 */
public class MusicServiceBinder implements ServiceConnection
{
    private static int clientCount;

    private final Context context;
    private final ArrayList<MusicServiceListener> listeners = new ArrayList<>();
    private MusicService service;
    private boolean bound;

    public MusicServiceBinder(Context context) {
        this.context = context;
    }

    public static synchronized int getClientCount() {
        return clientCount;
    }

    private static synchronized void countClient(int change) {
        clientCount += change;
    }

    public void bind() {
        if (!bound) {
            // bound holds bindService's result, so a failed bind is never unbound later and never
            // counted.
            bound = context.bindService(new Intent(context, MusicService.class), this,
                    Context.BIND_AUTO_CREATE);
        }
    }

    public void unbind() {
        if (bound) {
            context.unbindService(this);
            bound = false;

            if (service != null) {
                service = null;
                countClient(-1);
            }
        }
    }

    /** The service, or null until connected. */
    public MusicService getService() {
        return service;
    }

    public void addListener(MusicServiceListener listener) {
        listeners.add(listener);

        // A listener added after the connection is called at once, so it does not wait for a
        // connection that has already happened.
        if (service != null) {
            listener.onServiceConnected(service);
        }
    }

    public void removeListener(MusicServiceListener listener) {
        listeners.remove(listener);
    }

    public void release() {
        unbind();
        listeners.clear();
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        if (service == null) {
            countClient(1);
        }
        // The binder is taken to be a LocalBinder, which hands over the service object directly.
        service = ((LocalBinder<MusicService>) binder).getService();

        // Listeners are iterated over a copy, so a callback may add or remove listeners.
        for (MusicServiceListener listener : new ArrayList<>(listeners)) {
            listener.onServiceConnected(service);
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // bound stays true here, so a later unbind still releases the binding.
        if (service != null) {
            service = null;
            countClient(-1);
        }

        for (MusicServiceListener listener : new ArrayList<>(listeners)) {
            listener.onServiceDisconnected();
        }
    }
}
