/*
 * Mutable holder that the folder load task fills with count texts before caching it.
 */
package prirelor.gmmp.adapters;

/**
 * What a folder row shows, kept in the adapter's cache.
 */
class FolderEntry {
    String name;
    CharSequence fileCountText;
    CharSequence folderCountText;
}
