/*
 * Computes the index one step back from the current one, wrapping or clamping at the start. It
 * then plays that index through skipToTrackIndex, but only if the queue is not empty.
 */
package prirelor.gmmp.core;

import prirelor.gmmp.util.Preferences;

/**
 * Skips back to the song before the current one; before the first one it wraps to the last in
 * repeat mode 1, else it restarts the first.
 */
public class PreviousTask implements Runnable
{
    private final MusicService service;

    public PreviousTask(MusicService service) {
        this.service = service;
    }

    @Override
    public void run() {
        int index = service.playlist.getCurrentIndex() - 1;

        if (index < 0) {
            // E.g. current index 0 in a 5-song queue: repeat mode 1 gives 4, and any other mode
            // gives 0.
            index = (Preferences.getStringAsInt(service, "gen_repeat_mode", "0") == 1)
                    ? service.playlist.size() - 1 : 0;
        }

        // Checked after the index math: with an empty queue and repeat 1 the index would be -1,
        // but it is never used.
        if (service.playlist.size() > 0) {
            service.skipToTrackIndex(index, true);
        }
    }
}
