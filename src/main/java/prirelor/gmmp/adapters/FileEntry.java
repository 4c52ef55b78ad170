/*
 * Plain mutable holder that the load task fills in before caching it.
 */
package prirelor.gmmp.adapters;

/**
 * What a file row shows, kept in the adapter's cache. marked: a playlist file that can be read.
 */
class FileEntry {
    String name;
    CharSequence size;
    CharSequence type;
    boolean marked;
}
