/*
 * Writes each check-box click into the preference's checkedItems array, indexed by row.
 */
package prirelor.gmmp.views;

import android.content.DialogInterface;

/**
 * Keeps the preference's checked flags in step with the dialog's check boxes.
 */
class CheckedItemListener implements DialogInterface.OnMultiChoiceClickListener {

    private final MultiSelectListPreference preference;

    CheckedItemListener(MultiSelectListPreference preference) {
        this.preference = preference;
    }

    @Override
    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
        // which is the row's index in the dialog; it must fall inside checkedItems, which this
        // listener neither sizes nor checks.
        preference.checkedItems[which] = isChecked;
    }
}
