/*
 * One-method listener; PlayStateCallback implements it to advance the queue.
 */
package prirelor.gmmp.core;

/**
 * Hears the player finish its track with nothing queued after it.
 */
public interface PlayStateListener
{
    void onCompletion();
}
