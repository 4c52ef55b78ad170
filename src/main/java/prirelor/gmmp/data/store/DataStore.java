/*
 * Ties one DatabaseHelper.getInstance reference to each DataStore, so every holder releases the
 * shared helper once.
 */
package prirelor.gmmp.data.store;

import android.content.Context;

import prirelor.gmmp.data.DatabaseHelper;

/**
 * Keeps the library database open while its holder lives: it takes one DatabaseHelper reference
 * and gives it back on close.
 */
public class DataStore
{
    private DatabaseHelper helper;

    public DataStore(Context context) {
        helper = DatabaseHelper.getInstance(context);
    }

    public void close() {
        // The null check turns a second close into a no-op, so releaseInstance never runs twice
        // for one getInstance.
        if (helper != null) {
            helper = null;
            DatabaseHelper.releaseInstance();
        }
    }
}
