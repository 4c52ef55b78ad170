package prirelor.gmmp.events;

import android.os.Bundle;

/**
 * Asks the main screen to show a view: 0 now playing, 1 tracks, 2 artists, 3 albums, 4 browser
 * (extra "track_uri": the track to show), 5 queue, 6 playlists, 7 genres, 8 search, 9 effects.
 * Posted sticky, so a view that opens for it still finds it; the view that acts on it removes it.
 */
public class NavigateEvent
{
    private final int target;
    private final Bundle extras;

    public NavigateEvent(int target) {
        this(target, new Bundle());
    }

    public NavigateEvent(int target, Bundle extras) {
        this.target = target;
        this.extras = extras;
    }

    public int getTarget() {
        return target;
    }

    public int getType() {
        return target;
    }

    public Bundle getExtras() {
        return extras;
    }
}
