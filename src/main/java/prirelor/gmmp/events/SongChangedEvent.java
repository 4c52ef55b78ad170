/*
 * post is sticky and replaces the previous song event, so getCurrentTrack returns the song from
 * the last post. It gives null both before any post and after a post of null for an empty queue,
 * and callers cannot tell these two cases apart.
 */
package prirelor.gmmp.events;

import de.greenrobot.event.EventBus;
import prirelor.gmmp.data.track.Song;

/**
 * The player moved to another song (null when the queue is empty).
 */
public class SongChangedEvent
{
    private final Song song;

    public SongChangedEvent(Song song) {
        this.song = song;
    }

    public Song getSong() {
        return song;
    }

    /** The song of the last change posted, or null. */
    public static Song getCurrentTrack() {
        SongChangedEvent event = EventBus.getDefault().getStickyEvent(SongChangedEvent.class);
        return event != null ? event.getSong() : null;
    }

    public static void post(Song song) {
        EventBus.getDefault().postSticky(new SongChangedEvent(song));
    }
}
