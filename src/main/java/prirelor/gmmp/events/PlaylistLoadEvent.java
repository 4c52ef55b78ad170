/*
 * Status and error flag are fixed at construction and given separately by the poster. This class
 * only carries them and posts nothing itself.
 */
package prirelor.gmmp.events;

/**
 * Progress of a playlist load: status 0 started, 1 and 12 done; errors carry a negative status
 * (-2, -12, -13, -14 the load failed, -21 the playlist cannot be hidden).
 */
public class PlaylistLoadEvent
{
    private final int status;
    private final boolean error;

    public PlaylistLoadEvent(int status, boolean error) {
        this.status = status;
        this.error = error;
    }

    public int getStatus() {
        return status;
    }

    public boolean isError() {
        return error;
    }
}
