/*
 * Only fixes the mode handed to LibraryTabFragment; all other behaviour is inherited.
 */
package prirelor.gmmp.fragments;

/**
 * The library page that starts at the albums (mode 2).
 */
public class AlbumsTabFragment extends LibraryTabFragment {
    public AlbumsTabFragment() {
        super(2);
    }
}
