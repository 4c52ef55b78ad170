package prirelor.gmmp.events;

import prirelor.gmmp.data.track.Song;

/**
 * Asks to open the library at the song's artist, album or folder: the choice indexes
 * np_navigation_list_static_entries.
 */
public class NavigationRequestEvent
{
    private final int choice;
    private final Song song;

    public NavigationRequestEvent(int choice, Song song) {
        this.choice = choice;
        this.song = song;
    }

    public int getChoice() {
        return choice;
    }

    public Song getSong() {
        return song;
    }
}
