/*
 * Builds a plain ListView in code from the TITLES strings. A click posts the matching SCREENS
 * entry on the default EventBus. Both arrays are read with the same index, so they must keep the
 * same length and order.
 */
package prirelor.gmmp.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import de.greenrobot.event.EventBus;
import prirelor.gmmp.R;
import prirelor.gmmp.adapters.SettingsEvent;

/**
 * The settings root: one row for each settings screen. A click posts a SettingsEvent with the
 * screen's PrefsFragment type, which the settings activity opens.
 */
public class GeneralPrefsFragment extends Fragment implements AdapterView.OnItemClickListener {
    /** PrefsFragment types in the order of the rows. */
    static final int[] SCREENS = {1, 3, 5, 4, 6, 7, 8, 2, 0, 9};
    /**
     * Row labels, matched to SCREENS by index. For example, row 7 shows prefs_audio_title and
     * posts type 2, and row 0 shows prefs_general_title and posts type 1.
     */
    private static final int[] TITLES = {
        R.string.prefs_general_title, R.string.prefs_ui_title, R.string.now_playing_title,
        R.string.drawer_library, R.string.drawer_queue, R.string.drawer_playlists, R.string.drawer_search,
        R.string.prefs_audio_title, R.string.prefs_scanner_title, R.string.prefs_about_title
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        String[] titles = new String[TITLES.length];
        for (int i = 0; i < TITLES.length; ++i) {
            // The resource ids are turned into strings here because the ArrayAdapter needs plain
            // text.
            titles[i] = getString(TITLES[i]);
        }
        ListView list = new ListView(getActivity());
        list.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(this);
        return list;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The title is set on every resume rather than once, so it is restored each time this
        // screen comes back to the front.
        getActivity().setTitle(R.string.title_settings);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // position indexes SCREENS directly. The list has exactly TITLES.length rows, and both
        // arrays hold ten entries.
        EventBus.getDefault().post(new SettingsEvent(SCREENS[position]));
    }
}
