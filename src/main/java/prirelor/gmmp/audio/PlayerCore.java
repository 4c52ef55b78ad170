/*
 * CastManager implements it: isActive reports a live connection, and the volume goes to the
 * connected device.
 */
package prirelor.gmmp.audio;

/**
 * The player that plays remotely while a cast device is connected, as the now-playing screen
 * drives it.
 */
public interface PlayerCore
{
    boolean isActive();

    float getVolume();

    void setVolume(float volume);
}
