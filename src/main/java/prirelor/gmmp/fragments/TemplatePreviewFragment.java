/*
 * Shows the theme templates as a single-choice list with an Apply button below it. The list shows
 * the display entries, while templates holds the matching stored values, so both resource arrays
 * must have the same order and length. Tapping a row posts that template's settings as a sticky
 * event and opens a preview. Apply writes the checked value, resets the theme manager and finishes
 * the activity with RESULT_OK.
 */
package prirelor.gmmp.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.Arrays;

import de.greenrobot.event.EventBus;
import prirelor.gmmp.R;
import prirelor.gmmp.activities.ThemePreviewActivity;
import prirelor.gmmp.theme.ThemeManager;
import prirelor.gmmp.util.Preferences;

/**
 * Picks the theme template ("ui_theme_template"). A tap shows the main screen in that template
 * (ThemePreviewActivity takes its colours from the sticky ThemeSettings); Apply stores it and
 * answers RESULT_OK, so the settings close and the app comes back in the new template.
 */
public class TemplatePreviewFragment extends Fragment implements AdapterView.OnItemClickListener, View.OnClickListener {
    private ListView list;
    private String[] templates;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        templates = getResources().getStringArray(R.array.theme_template_values);
        list = new ListView(getActivity());
        list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        list.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_single_choice,
                getResources().getStringArray(R.array.theme_template_entries)));
        // An unknown or missing stored value makes indexOf return -1, which max turns into the
        // first row, so one row is always checked.
        list.setItemChecked(Math.max(0, Arrays.asList(templates).indexOf(
                Preferences.getString(getActivity(), "ui_theme_template", ThemeManager.DEFAULT_TEMPLATE))), true);
        list.setOnItemClickListener(this);
        Button applyButton = new Button(getActivity());
        applyButton.setText(R.string.prefs_theme_apply);
        applyButton.setOnClickListener(this);
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        // Height 0 with weight 1 lets the list fill the space the button leaves.
        layout.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        layout.addView(applyButton);
        getActivity().setTitle(R.string.prefs_theme_template_title);
        return layout;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Posted sticky, so the preview activity started next can still receive it after it
        // subscribes.
        EventBus.getDefault().postSticky(ThemeManager.createTemplate(getResources(), templates[position]));
        startActivity(new Intent(getActivity(), ThemePreviewActivity.class));
    }

    @Override
    public void onClick(View v) {
        // A tap also checks its row, so Apply stores the last tapped template, or the one checked
        // at start.
        Preferences.putString(getActivity(), "ui_theme_template", templates[list.getCheckedItemPosition()]);
        // Called only after the new value is written.
        ThemeManager.getInstance().reset();
        getActivity().setResult(Activity.RESULT_OK);
        getActivity().finish();
    }
}
