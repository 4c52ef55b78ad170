/*
 * Lets the user reorder the library tabs by tapping a row to move it one place up. The order list
 * holds tab codes read from a comma-separated preference and backs the adapter directly. Changing
 * the list and calling notifyDataSetChanged redraws the rows. Each tap writes the whole list back
 * at once.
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

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import prirelor.gmmp.R;
import prirelor.gmmp.util.Preferences;

/**
 * The order of the library's tabs ("ui_material_library_view_order", codes 0 tracks, 1 artists,
 * 2 playlists, 3 albums). A tap moves a tab one place up; the order is stored at once.
 */
public class ViewOrderFragment extends Fragment implements AdapterView.OnItemClickListener {
    private final List<String> order = new ArrayList<String>();
    private ArrayAdapter<String> adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        order.clear();
        // Codes are kept as split, untrimmed; getView trims them before parsing.
        order.addAll(Arrays.asList(Preferences.getString(getActivity(), "ui_material_library_view_order", "0,1,2,3").split(",")));
        final String[] names = getResources().getStringArray(R.array.library_view_names);
        adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, order) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = super.getView(position, convertView, parent);
                ((android.widget.TextView) row).setText(names[Integer.parseInt(order.get(position).trim())]);
                return row;
            }
        };
        ListView list = new ListView(getActivity());
        list.setAdapter(adapter);
        list.setOnItemClickListener(this);
        getActivity().setTitle(R.string.prefs_ui_view_order_title);
        return list;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The top row has nowhere to move.
        if (position == 0) {
            return;
        }
        // Swaps the row with the one above it: 0,1,2,3 with a tap at position 2 becomes 0,2,1,3.
        order.add(position - 1, order.remove(position));
        adapter.notifyDataSetChanged();
        StringBuilder value = new StringBuilder();
        for (String code : order) {
            // Commas go only between codes, so the value is stored as 0,2,1,3 with no trailing
            // comma.
            value.append(value.length() == 0 ? "" : ",").append(code);
        }
        Preferences.putString(getActivity(), "ui_material_library_view_order", value.toString());
    }
}
