package prirelor.gmmp.core;

/**
 * An activity that holds the connection to the player service for its fragments.
 */
public interface PlaybackHost
{
    MusicServiceBinder getServiceBinder();
}
