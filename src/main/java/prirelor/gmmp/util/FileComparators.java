/*
 * Holds shared File comparators; the name order is a single stateless instance reused by every
 * caller.
 */
package prirelor.gmmp.util;

import java.io.File;
import java.util.Comparator;

/**
 * File orders for listings and scans.
 */
public class FileComparators
{
    private static final Comparator<File> STANDARD = new Comparator<File>() {
        @Override
        public int compare(File a, File b) {
            // For example, "apple" sorts before "Banana", and names that differ only in case
            // compare as 0.
            return a.getName().compareToIgnoreCase(b.getName());
        }
    };

    /** By name, ignoring case. */
    public static Comparator<File> standard() {
        return STANDARD;
    }
}
