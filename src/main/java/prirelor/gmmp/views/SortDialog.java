package prirelor.gmmp.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import prirelor.gmmp.util.Preferences;

import java.util.Arrays;

/**
 * A single-choice list over a string preference: the entries show, the matching values are
 * stored. Choosing one writes it and closes the dialog.
 */
public class SortDialog implements DialogInterface.OnClickListener {
    private final Activity activity;
    private final String prefKey;
    private final String[] values;
    private final AlertDialog.Builder builder;

    public SortDialog(Activity activity, String prefKey, String defValue, int titleStr, int entriesArray, int valuesArray) {
        this.activity = activity;
        this.prefKey = prefKey;
        this.values = activity.getResources().getStringArray(valuesArray);
        int checked = Arrays.asList(values).indexOf(Preferences.getString(activity, prefKey, defValue));
        this.builder = new AlertDialog.Builder(activity)
                .setTitle(titleStr)
                .setSingleChoiceItems(entriesArray, checked, this);
    }

    public AlertDialog show() {
        return builder.show();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Preferences.putString(activity, prefKey, values[which]);
        dialog.dismiss();
    }
}
