package prirelor.gmmp.fragments;

/**
 * The library's playlists tab: the playlists page.
 */
public class PlaylistsTabFragment extends PlaylistsFragment {
}
