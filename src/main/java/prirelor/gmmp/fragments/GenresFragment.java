package prirelor.gmmp.fragments;

/**
 * The library page that starts at the genres (mode 0).
 */
public class GenresFragment extends LibraryFragment2 {
    public GenresFragment() {
        super(0);
    }
}
