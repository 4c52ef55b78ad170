/*
 * Fixes the library page's mode at 0, so the page opens on the genre level.
 */
package prirelor.gmmp.fragments;

/**
 * The library page that starts at the genres (mode 0).
 */
public class GenresFragment extends LibraryTabFragment {
    public GenresFragment() {
        super(0);
    }
}
