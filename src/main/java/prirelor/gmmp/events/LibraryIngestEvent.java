/*
 * The instances hold no fields, so every instance gives the same answer from the setting
 * library_ingest_done. isDone reads false until markDone has stored true, and stays true after
 * that.
 */
package prirelor.gmmp.events;

import android.content.Context;

import prirelor.gmmp.util.Preferences;

/**
 * Asks for the one-time ingest of a library that already holds tracks. Whether it ran is kept in
 * the settings.
 */
public class LibraryIngestEvent
{
    private static final String KEY = "library_ingest_done";

    public boolean isDone(Context context) {
        return Preferences.getBoolean(context, KEY, false);
    }

    public void markDone(Context context) {
        Preferences.putBoolean(context, KEY, true);
    }
}
