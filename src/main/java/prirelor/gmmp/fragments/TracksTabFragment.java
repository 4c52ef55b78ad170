/*
 * A library tab fragment that always passes mode 3 to its parent.
 */
package prirelor.gmmp.fragments;

/**
 * The library page that starts at the tracks (mode 3).
 */
public class TracksTabFragment extends LibraryTabFragment {
    public TracksTabFragment() {
        super(3);
    }
}
