/*
 * The queue lives in memory behind one lock and is written as a text file in the app's files
 * folder, which the constructor reads back. Every change to the songs goes through edited(), which
 * marks the queue for saving and drops the shuffled order, because its stored indices would no
 * longer match. Moving the current index only marks the queue for saving. Shuffle play is walked
 * with prepareShuffle, getNextShuffleIndex and advanceShuffle, and a change reaches the file only
 * when release is called.
 */
package prirelor.gmmp.core;

import android.content.Context;
import android.net.Uri;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Arrays;
import java.util.Collections;

import prirelor.gmmp.data.track.Song;
import prirelor.gmmp.data.track.UriSong;
import prirelor.gmmp.util.AudioFileFilter;
import prirelor.gmmp.util.FileSorter;
import prirelor.gmmp.util.Logger;

/**
 * The play queue: its songs, the current index and the shuffled order queue shuffle walks. A
 * changed queue is written to the app's files on release and read back when the next one is made.
 * The service and its clients share it, so every access is synchronized.
 */
public class AudioFormats
{
    /**
     * The playlist file types the app reads: a matching file is played or scanned as a list of
     * tracks.
     */
    public static final String[] SUPPORTED_EXTENSIONS = {"m3u", "m3u8", "pls", "wpl"};

    private static final String QUEUE_FILE = "queue.txt";

    private final File file;
    private final ArrayList<Song> songs = new ArrayList<>();
    /**
     * Not kept within the queue's bounds: setCurrentIndex and load store any number, and
     * getCurrent then returns null.
     */
    private int currentIndex;
    /**
     * Indices into songs that leave out the song that was current when the order was built; null
     * means no order is in use.
     */
    private ArrayList<Integer> shuffleOrder;
    /**
     * Next slot of shuffleOrder to hand out. It may pass the end of the order, which
     * getNextShuffleIndex reports as size().
     */
    private int shufflePosition;
    /**
     * Set by every edit and every index move; cleared only by a save that completes.
     */
    private boolean changed;

    public AudioFormats(Context context) {
        file = new File(context.getFilesDir(), QUEUE_FILE);
        load();
    }

    /** A copy of the queue's songs, in play order. */
    public synchronized List<Song> getTracks() {
        return new ArrayList<>(songs);
    }

    /** The queue's length in ms, over the songs that know theirs. */
    public synchronized long getTotalDuration() {
        long total = 0;
        for (Song song : songs) {
            total += song.getDuration();
        }
        return total;
    }

    public synchronized int size() {
        return songs.size();
    }

    public synchronized int getCurrentIndex() {
        return currentIndex;
    }

    public synchronized void setCurrentIndex(int index) {
        currentIndex = index;
        changed = true;
    }

    /** The song at index, or null outside the queue. */
    public synchronized Song get(int index) {
        return (index >= 0 && index < songs.size()) ? songs.get(index) : null;
    }

    public synchronized Song getCurrent() {
        return get(currentIndex);
    }

    public synchronized void clear() {
        songs.clear();
        currentIndex = 0;
        edited();
    }

    public synchronized void add(Song song) {
        songs.add(song);
        edited();
    }

    public synchronized void addAll(ArrayList<Song> list) {
        songs.addAll(list);
        edited();
    }

    /** Inserts before index; a current song at or after it stays current. */
    public synchronized void insert(Song song, int index) {
        ArrayList<Song> list = new ArrayList<>();
        list.add(song);
        insertAll(list, index);
    }

    public synchronized void insertAll(ArrayList<Song> list, int index) {
        // An index past either end is clamped: -3 becomes 0, and 99 on a five-song queue becomes
        // 5, which appends.
        index = Math.max(0, Math.min(index, songs.size()));

        // Shifting by the inserted count keeps the same song current: with current 3, inserting
        // two songs at index 3 makes it 5. An empty queue keeps its index.
        if (!songs.isEmpty() && index <= currentIndex) {
            currentIndex += list.size();
        }
        songs.addAll(index, list);
        edited();
    }

    /** Inserts the file, or a folder's audio files, before index. */
    public synchronized void insertFile(File file, int index) {
        insertAll(expand(new File[]{file}), index);
    }

    /** Appends the files, and the audio files of the folders among them. */
    public synchronized void addFiles(File[] files) {
        addAll(expand(files));
    }

    /** Removes the song at index; the current index keeps to the current song, or the one after. */
    public synchronized void remove(int index) {
        if (index < 0 || index >= songs.size()) {
            return;
        }
        songs.remove(index);

        // With current 2 in a queue of three, removing 2 leaves two songs and 2 >= 2, so the index
        // drops to 1, the new last song. Removing 0 instead also gives 1, the same song one slot
        // earlier.
        if (index < currentIndex || (currentIndex > 0 && currentIndex >= songs.size())) {
            currentIndex--;
        }
        edited();
    }

    /** Moves to the next index and returns it; at the end the index stays where it is. */
    public synchronized int moveToNext() {
        // Does not wrap: on the last song the index comes back unchanged, and an empty queue
        // returns its index as it is.
        if (currentIndex + 1 < songs.size()) {
            currentIndex++;
            changed = true;
        }
        return currentIndex;
    }

    /** The next index of the shuffled order; size() once the order is used up. */
    public synchronized int getNextShuffleIndex() {
        // The order is null until prepareShuffle runs, so without one this also returns size().
        if (shuffleOrder == null || shufflePosition >= shuffleOrder.size()) {
            return songs.size();
        }
        return shuffleOrder.get(shufflePosition);
    }

    /** Makes a shuffled order of the other songs, unless one is in use. */
    public synchronized void prepareShuffle() {
        // An order already in use is kept, so a second call does not reshuffle; resetShuffle or
        // any edit forces a new one.
        if (shuffleOrder == null) {
            shuffleOrder = new ArrayList<>();

            for (int i = 0; i < songs.size(); i++) {
                // The current song is left out, so with five songs and current 2 the order holds
                // 0, 1, 3 and 4 in random order.
                if (i != currentIndex) {
                    shuffleOrder.add(i);
                }
            }
            Collections.shuffle(shuffleOrder);
            shufflePosition = 0;
        }
    }

    public synchronized void resetShuffle() {
        shuffleOrder = null;
    }

    public synchronized void advanceShuffle() {
        if (shuffleOrder != null) {
            shufflePosition++;
        }
    }

    public synchronized void setChanged(boolean changed) {
        this.changed = changed;
    }

    public synchronized int getLoadedCount() {
        return songs.size();
    }

    /** Writes the queue out when it changed. */
    public synchronized void release() {
        if (changed) {
            save();
        }
    }

    private void edited() {
        // After songs are added, inserted or removed, a stored order would point at the old
        // indices.
        shuffleOrder = null;
        changed = true;
    }

    private static ArrayList<Song> expand(File[] files) {
        ArrayList<Song> list = new ArrayList<>();

        for (File entry : files) {
            // Folders are expanded recursively in FileSorter's order. Entries that are not folders
            // are taken as they are, with no type check, and get id -1.
            if (entry.isDirectory()) {
                File[] children = entry.listFiles(new AudioFileFilter());

                // listFiles returns null when the folder cannot be read, and then nothing is
                // added.
                if (children != null) {
                    Arrays.sort(children, FileSorter.getComparator());
                    list.addAll(expand(children));
                }
            } else {
                list.add(new UriSong(-1L, Uri.parse(entry.getAbsolutePath())));
            }
        }
        return list;
    }

    /** The first line holds the current index, then one "id path" line a song. */
    private void save() {
        try {
            FileWriter writer = new FileWriter(file);
            try {
                writer.write(currentIndex + "\n");

                for (Song song : songs) {
                    // Each song is written as its id, a space and its string form, which load
                    // parses back with Uri.parse.
                    writer.write(song.getId() + " " + song + "\n");
                }
            } finally {
                writer.close();
            }
            // Only a write that completes clears the flag, so a failed save is tried again on the
            // next release.
            changed = false;
        } catch (IOException e) {
            Logger.logException("AudioFormats", e);
        }
    }

    private void load() {
        if (!file.isFile()) {
            return;
        }

        try {
            BufferedReader reader = new BufferedReader(new FileReader(file));
            try {
                String line = reader.readLine();
                int index = line != null ? Integer.parseInt(line.trim()) : 0;

                while ((line = reader.readLine()) != null) {
                    int space = line.indexOf(' ');

                    // Only the first space splits a line, so a path may contain spaces while the
                    // id may not. Lines with no space, or a space at the start, are skipped.
                    if (space > 0) {
                        songs.add(new UriSong(Long.parseLong(line.substring(0, space)),
                                Uri.parse(line.substring(space + 1))));
                    }
                }
                // Assigned only after every line has parsed: a bad number leaves the index at 0
                // but keeps the songs read before it.
                currentIndex = index;
            } finally {
                reader.close();
            }
        } catch (IOException | NumberFormatException e) {
            Logger.logException("AudioFormats", e);
        }
    }
}
