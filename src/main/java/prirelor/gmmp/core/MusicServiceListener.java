/*
 * Connection callbacks: implementers must handle connect; disconnect does nothing unless
 * overridden.
 */
package prirelor.gmmp.core;

/**
 * Hears a MusicServiceBinder connect to the service and lose it.
 */
public interface MusicServiceListener
{
    void onServiceConnected(MusicService service);

    default void onServiceDisconnected() {
    }
}
