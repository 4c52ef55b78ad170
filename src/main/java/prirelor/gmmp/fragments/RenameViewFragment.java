/*
 * Lists the four quick-navigation screens with their current display names and lets the user
 * rename each one in a dialog. Each name is stored in preferences under a key built from the VIEWS
 * code at that list position. loadNames rebuilds the adapter from those preferences and falls back
 * to each screen's built-in string. It runs again after every edit, so the list shows the stored
 * result.
 */
package prirelor.gmmp.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import prirelor.gmmp.R;
import prirelor.gmmp.theme.DialogBuilder;
import prirelor.gmmp.util.Preferences;

/**
 * The names the screens show in navigation ("ui_quicknav_name_N"). A tap asks for a new name; an
 * empty one gives the screen its own name back.
 */
public class RenameViewFragment extends Fragment implements AdapterView.OnItemClickListener {
    /** The screens' N in ui_quicknav_name_N: now playing, queue, effects, search. */
    static final int[] VIEWS = {-1, 0, 8, 9};
    /**
     * Parallel to VIEWS: the default name for each position, used when no name is stored.
     */
    private static final int[] DEFAULT_NAMES = {
        R.string.nav_now_playing, R.string.drawer_queue, R.string.label_nav_effects, R.string.drawer_search
    };
    private ArrayAdapter<String> adapter;

    /**
     * Position 1 gives ui_quicknav_name_0 and position 0 gives ui_quicknav_name_-1. The position
     * must be below VIEWS.length.
     */
    static String key(int position) {
        return "ui_quicknav_name_" + VIEWS[position];
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1);
        loadNames();
        ListView list = new ListView(getActivity());
        list.setAdapter(adapter);
        list.setOnItemClickListener(this);
        getActivity().setTitle(R.string.prefs_ui_rename_views_title);
        return list;
    }

    private void loadNames() {
        // Cleared first so that a reload replaces the rows instead of appending to them.
        adapter.clear();
        for (int i = 0; i < VIEWS.length; ++i) {
            adapter.add(Preferences.getString(getActivity(), key(i), getString(DEFAULT_NAMES[i])));
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
        final EditText nameEdit = new EditText(getActivity());
        // The dialog opens with the name currently shown, which may be the default.
        nameEdit.setText(adapter.getItem(position));
        DialogBuilder db = new DialogBuilder(getActivity());
        db.setTitle(R.string.prefs_ui_rename_views_title);
        db.setView(nameEdit);
        db.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String name = nameEdit.getText().toString().trim();
                if (name.isEmpty()) {
                    // Removing the key, instead of storing an empty string, lets loadNames fall
                    // back to the default name.
                    Preferences.get(getActivity()).edit().remove(key(position)).apply();
                } else {
                    Preferences.putString(getActivity(), key(position), name);
                }
                loadNames();
            }
        });
        db.setNegativeButton(R.string.cancel, null);
        db.show();
    }
}
