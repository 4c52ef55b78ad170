/*
 * Lazily created singleton that forwards lyric searches to LyricsHelper and filters the results,
 * passing on only those with code 0. destroy drops the instance, so the next getInstance builds a
 * fresh one.
 */
package prirelor.gmmp.data;

import android.content.Context;

import com.obrelor.fetch.LyricsHelper;
import com.obrelor.fetch.LyricsResult;

/**
 * Looks lyrics up in the lyrics app through LyricsHelper. Lookups run on the caller's thread,
 * which must not be the main thread.
 */
public class LyricsManager {
    private static LyricsManager instance;

    public static synchronized LyricsManager getInstance() {
        if (instance == null) {
            instance = new LyricsManager();
        }
        return instance;
    }

    public static synchronized void destroy() {
        instance = null;
    }

    /**
     * Nothing runs between lookups, so there is nothing to stop.
     */
    public static void pause() {
    }

    /**
     * Asks the lyrics app for the song. Returns null when the app is missing, when title or
     * artist is null, or when the app has nothing.
     */
    public LyricsResult searchLyrics(Context context, String title, String artist) {
        return LyricsHelper.fetchLyrics(context, artist, title, null, null);
    }

    /**
     * Keeps a search result only when the app found the lyrics (code 0); null otherwise.
     */
    public LyricsResult fetchLyrics(Context context, LyricsResult result) {
        // A null result and any nonzero code both come back as null, so callers only need to test
        // for null.
        if (result == null || result.getCode() != 0) {
            return null;
        }
        return result;
    }
}
