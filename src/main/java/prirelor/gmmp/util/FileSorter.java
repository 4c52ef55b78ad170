/*
 * Builds comparators over one lazily created, shared Collator; getComparator and release are both
 * synchronized on the class.
 */
package prirelor.gmmp.util;

import java.io.File;
import java.text.Collator;
import java.util.Comparator;

/**
 * Orders a folder's entries as the browser shows them: folders first, then files, each by name in
 * the locale's order. The collator is kept between sorts until release.
 */
public class FileSorter
{
    private static Collator collator;

    public static synchronized Comparator<File> getComparator() {
        if (collator == null) {
            collator = Collator.getInstance();
        }
        // Each comparator keeps its own reference, so release does not affect comparators already
        // handed out. The next call creates a fresh collator.
        final Collator names = collator;

        return new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                if (a.isDirectory() != b.isDirectory()) {
                    // Folders come before files whatever the names: folder "b" precedes file
                    // "a.mp3".
                    return a.isDirectory() ? -1 : 1;
                }
                return names.compare(a.getName(), b.getName());
            }
        };
    }

    public static synchronized void release() {
        collator = null;
    }
}
