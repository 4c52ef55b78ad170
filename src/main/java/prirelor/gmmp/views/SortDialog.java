/*
 * On show, reads the value array and the stored setting, checks the matching row, and on a tap
 * stores that row's value and closes. There is no OK button.
 */
package prirelor.gmmp.views;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import prirelor.gmmp.util.Preferences;

import java.util.Arrays;

/**
 * A one-choice list bound to a string setting: it opens on the stored value and stores the value
 * chosen.
 */
public class SortDialog
{
    private final Context context;
    private final String key;
    private final String defaultValue;
    private final int titleId;
    private final int entriesId;
    private final int valuesId;

    public SortDialog(Context context, String key, String defaultValue, int titleId, int entriesId, int valuesId) {
        this.context = context;
        this.key = key;
        this.defaultValue = defaultValue;
        this.titleId = titleId;
        this.entriesId = entriesId;
        this.valuesId = valuesId;
    }

    public void show() {
        final String[] values = context.getResources().getStringArray(valuesId);
        // indexOf gives -1 when the stored value is not in the array, and the list then opens with
        // no row checked.
        int checked = Arrays.asList(values).indexOf(Preferences.getString(context, key, defaultValue));

        AlertDialog.Builder db = new AlertDialog.Builder(context);
        db.setTitle(titleId);
        // which indexes both arrays, so entriesId and valuesId must list the same items in the
        // same order.
        db.setSingleChoiceItems(entriesId, checked, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The choice is stored at once and the dialog closes, so one tap both picks and
                // saves.
                Preferences.putString(context, key, values[which]);
                dialog.dismiss();
            }
        });
        db.show();
    }
}
