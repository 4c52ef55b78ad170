/*
 * Implements PlayerCore over a CastDevice built from the stored address. attach must come first:
 * without a service, hasRoutes is false and connect does nothing. connect keeps the new device
 * only when its own connect succeeds. disconnect and release drop the device, and release also
 * forgets the service and player. While no device is held, the volume reads as 0 and writes to it
 * are ignored.
 */
package prirelor.gmmp.cast;

import android.support.v7.media.MediaRouteSelector;

import prirelor.gmmp.audio.PlayerCore;
import prirelor.gmmp.core.AudioPlayer;
import prirelor.gmmp.core.MusicService;
import prirelor.gmmp.util.Preferences;

/**
 * Casting to a remote device. A route exists when the "cast_device_address" setting names a
 * device; while connected, the device is the player the now-playing screen drives.
 */
public class CastManager implements PlayerCore
{
    private static final String REMOTE_PLAYBACK = "android.media.intent.category.REMOTE_PLAYBACK";

    private MusicService service;
    private AudioPlayer player;
    private CastDevice device;

    public void attach(MusicService service, AudioPlayer player) {
        this.service = service;
        this.player = player;
    }

    public boolean hasRoutes() {
        // An empty stored address means no route.
        return service != null && !"".equals(Preferences.getString(service, "cast_device_address", ""));
    }

    public void connect() {
        if (hasRoutes()) {
            CastDevice candidate = new CastDevice(Preferences.getString(service, "cast_device_address", ""));

            if (candidate.connect()) {
                device = candidate;
            }
        }
    }

    public void disconnect() {
        if (device != null) {
            device.disconnect();
            device = null;
        }
    }

    public boolean isConnected() {
        // A device may be held and still report that it is not connected, so both are checked.
        return device != null && device.isConnected();
    }

    public MediaRouteSelector getRouteSelector() {
        // A new selector for the remote-playback control category is built on every call.
        return new MediaRouteSelector.Builder().addControlCategory(REMOTE_PLAYBACK).build();
    }

    public void release() {
        disconnect();
        service = null;
        player = null;
    }

    @Override
    public boolean isActive() {
        return isConnected();
    }

    @Override
    public float getVolume() {
        return device != null ? device.getVolume() : 0f;
    }

    @Override
    public void setVolume(float volume) {
        if (device != null) {
            device.setVolume(volume);
        }
    }
}
