package prirelor.gmmp.fragments;

/**
 * The library page that starts at the artists (mode 1).
 */
public class ArtistsTabFragment extends LibraryFragment2 {
    public ArtistsTabFragment() {
        super(1);
    }
}
