/*
 * Only fixes the mode handed to LibraryTabFragment; all other behaviour is inherited.
 */
package prirelor.gmmp.fragments;

/**
 * The library page that starts at the artists (mode 1).
 */
public class ArtistsTabFragment extends LibraryTabFragment {
    public ArtistsTabFragment() {
        super(1);
    }
}
