/*
 * Holds only an address, a connected flag and a volume, and connect always succeeds.
 */
package prirelor.gmmp.cast;

/**
 * Stand-in for a cast receiver device (Google Cast through Play services, not served here). It
 * stands at the address the "cast_device_address" setting names, accepts every connection and
 * keeps a volume; it plays nothing.
 */
public class CastDevice
{
    private final String address;
    private boolean connected;
    private float volume = 1f;

    public CastDevice(String address) {
        this.address = address;
    }

    public String getAddress() {
        return address;
    }

    public boolean connect() {
        connected = true;
        return true;
    }

    public void disconnect() {
        connected = false;
    }

    public boolean isConnected() {
        return connected;
    }

    public float getVolume() {
        return volume;
    }

    public void setVolume(float volume) {
        this.volume = volume;
    }
}
