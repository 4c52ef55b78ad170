/*
 * Shows one list in two modes: the playlist rows from a CategoryLoader cursor, and after a tap the
 * names of that playlist's tracks. openedTracks decides the mode. While it is null the cursor
 * adapter is shown, otherwise an ArrayAdapter of names built from it. Tapping a track hands the
 * whole list and the position to the music service. Back swaps the cursor adapter in again without
 * reloading.
 */
package prirelor.gmmp.fragments;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import prirelor.gmmp.R;
import prirelor.gmmp.activities.SmartEditorActivity;
import prirelor.gmmp.core.MusicService;
import prirelor.gmmp.core.PlaybackHost;
import prirelor.gmmp.data.DataManager;
import prirelor.gmmp.data.playlist.PlaylistParser;
import prirelor.gmmp.data.playlist.PlaylistParserFactory;
import prirelor.gmmp.data.smart.SmartList;
import prirelor.gmmp.data.track.LibraryTrack;
import prirelor.gmmp.fragments.base.KeyHandler;
import prirelor.gmmp.loaders.CategoryLoader;
import prirelor.gmmp.theme.ViewInflater;
import prirelor.gmmp.util.Preferences;

import java.io.File;
import java.util.ArrayList;

/**
 * The playlist files the scan found and the smart lists. Tapping one opens its tracks; tapping a
 * track plays the playlist from there; back returns to the playlists. A long press on a smart list,
 * or the menu's new smart list, opens the smart list editor.
 */
public class PlaylistsFragment extends ListFragment implements KeyHandler, LoaderManager.LoaderCallbacks<Cursor>,
        AdapterView.OnItemLongClickListener {
    /**
     * Built once and kept while a playlist is open, so back can restore it with the cursor it last
     * received.
     */
    private SimpleCursorAdapter playlistAdapter;
    /** The opened playlist's songs, null while the playlists show. */
    private ArrayList openedTracks;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Starts with a null cursor, and the rows arrive in onLoadFinished. The column names must
        // match the loader's cursor: the name goes on the first line and the stored path on the
        // second.
        this.playlistAdapter = new SimpleCursorAdapter(getActivity(), android.R.layout.simple_list_item_2, null,
                new String[]{"playlist_file_display_name", "playlist_file_uri"},
                new int[]{android.R.id.text1, android.R.id.text2}, 0);
        setListAdapter(this.playlistAdapter);
        // The long-press listener is set on the list itself because ListFragment only routes plain
        // clicks.
        getListView().setOnItemLongClickListener(this);
        // initLoader reuses an existing loader and its data after re-creation instead of loading
        // again.
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        ViewInflater.inflateMenu(menu, inflater, R.menu.playlists_fragment_menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the new smart list item is handled. Returning false lets other handlers see the
        // rest.
        if (item.getItemId() != R.id.menu_new_smart_playlist) {
            return false;
        }
        openEditor(null);
        return true;
    }

    /** Smart lists are the rows with negative ids; an opened playlist's rows have their positions. */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Non-negative ids are playlist files or, in track mode, ArrayAdapter positions. Returning
        // false lets the long press pass on.
        if (id >= 0) {
            return false;
        }
        // The position indexes the cursor adapter, which is the one shown whenever an id is
        // negative.
        Cursor cursor = (Cursor) this.playlistAdapter.getItem(position);
        openEditor(cursor.getString(cursor.getColumnIndex("playlist_file_uri")));
        return true;
    }

    /** The smart list editor on the list file, or on a new list for null. */
    private void openEditor(String file) {
        // The extra is put even when file is null, so the editor receives a null name for a new
        // list.
        startActivity(new Intent(getActivity(), SmartEditorActivity.class).putExtra("spl_filename", file));
    }

    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {
        // In playlist mode the tapped row's stored path is opened. For a smart list this is its
        // list file.
        if (this.openedTracks == null) {
            Cursor cursor = (Cursor) this.playlistAdapter.getItem(position);
            // openPlaylist picks the reader from the file's name.
            openPlaylist(new File(cursor.getString(cursor.getColumnIndex("playlist_file_uri"))));
            return;
        }
        // The host activity must implement PlaybackHost, or this cast throws ClassCastException.
        MusicService musicService = ((PlaybackHost) getActivity()).getServiceBinder().getService();
        // With no service available, the tap is ignored.
        if (musicService != null) {
            // Positions in the shown names equal positions in openedTracks, since the names are
            // built from it in the same order.
            musicService.postPlayListAt(this.openedTracks, position);
        }
    }

    /**
     * A smart list's tracks are the library songs its rules match; a playlist file's are its
     * entries.
     */
    private void openPlaylist(File file) {
        // A smart list is told apart from a playlist file only by its extension.
        if (file.getName().endsWith(SmartList.EXTENSION)) {
            SmartList smartList = new SmartList();
            smartList.load(file);
            // The tracks are computed from the library when the list is opened, so later library
            // changes show only after it is opened again.
            this.openedTracks = DataManager.getInstance().getMusicSource().getSmartListTracks(getActivity(), smartList);
        } else {
            PlaylistParser parser = PlaylistParserFactory.create(getActivity(), file);
            // The playlist_encoding setting, UTF-8 by default, decides how the file's bytes are
            // read.
            parser.setEncoding(Preferences.getString(getActivity(), "playlist_encoding", "UTF-8"));
            this.openedTracks = parser.parse();
            // The parser is closed once its result is held in openedTracks.
            parser.close();
        }
        ArrayList<String> names = new ArrayList<String>();
        for (Object song : this.openedTracks) {
            // Library tracks show their title. Other entries show the last path segment of their
            // string form, so /music/a.mp3 shows as a.mp3.
            names.add(song instanceof LibraryTrack ? ((LibraryTrack) song).getTitle() : new File(song.toString()).getName());
        }
        // This replaces the cursor adapter on the list, while playlistAdapter keeps receiving
        // loader updates in the background.
        setListAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, names));
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed only while a playlist is open.
        if (keyCode != KeyEvent.KEYCODE_BACK || this.openedTracks == null) {
            return false;
        }
        this.openedTracks = null;
        setListAdapter(this.playlistAdapter);
        return true;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new CategoryLoader(getActivity());
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // swapCursor, unlike changeCursor, does not close the previous cursor.
        this.playlistAdapter.swapCursor(cursor);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Dropping the cursor on reset keeps the adapter from reading a cursor the loader is about
        // to let go.
        this.playlistAdapter.swapCursor(null);
    }
}
