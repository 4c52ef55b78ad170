/*
 * Holds a menu index and a song, and turns them into the main screen's page request.
 */
package prirelor.gmmp.events;

import android.os.Bundle;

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

    /**
     * The main screen's page for the choice: the Artists (2) or Albums (3) tab, or the browser (4)
     * at the song's file.
     */
    public NavigateEvent toNavigateEvent() {
        // Choice 0 maps to page 2 and choice 1 to page 3. Any choice of 2 or more goes to the
        // browser with song.toString() as its extra, so song must be set for those choices.
        if (choice < 2) {
            return new NavigateEvent(choice + 2);
        }
        Bundle extras = new Bundle();
        extras.putString("track_uri", song.toString());
        return new NavigateEvent(4, extras);
    }
}
