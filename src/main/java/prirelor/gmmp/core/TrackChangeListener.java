/*
 * Callback contract through which the player reports each move between songs, with the songs
 * before and after and whether a skip caused it.
 */
package prirelor.gmmp.core;

import prirelor.gmmp.data.track.Song;

/**
 * Hears the player move to another song by itself: at the end of a track to the one queued
 * (skipped false), or when asked to skip to a song (skipped true).
 */
public interface TrackChangeListener
{
    void onTrackChanged(Song previous, Song current, boolean skipped);
}
