/*
 * Pairs a library cursor with its letter index for the list and its fast scroller.
 */
package prirelor.gmmp.loaders;

import android.database.Cursor;

import java.util.LinkedHashMap;

/**
 * The rows of one library level and their index: each first letter with the first row that has it.
 */
public class LibraryLoadResult {
    public Cursor cursor;
    /**
     * Letter to the cursor position of its first row, kept in first-seen order.
     */
    public LinkedHashMap<String, Integer> sections;

    public LibraryLoadResult(Cursor cursor, LinkedHashMap<String, Integer> sections) {
        this.cursor = cursor;
        this.sections = sections;
    }
}
