/*
 * Each rule row has its own listener, which remembers the last field it set up. Only a real change
 * calls setupRuleFields, which is given the row and its operator spinner.
 */
package prirelor.gmmp.activities;

import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.Spinner;

/**
 * Swaps a rule row's operators and value layout when its field changes. Reports of the field the
 * row shows already are skipped: addRule set it up, and a spinner reports again on each layout.
 */
class FieldSelectedListener implements AdapterView.OnItemSelectedListener {
    private final SmartEditorActivity act;
    /**
     * Starts as the field addRule chose, then tracks the last position handled.
     */
    private int initialField;
    private final LinearLayout ruleLayout;
    private final Spinner operSpinner;

    FieldSelectedListener(SmartEditorActivity act, int initialField, LinearLayout ruleLayout, Spinner operSpinner) {
        this.act = act;
        this.initialField = initialField;
        this.ruleLayout = ruleLayout;
        this.operSpinner = operSpinner;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        if (position == initialField) return;
        // Recorded before the call, so a repeat report of this same position is skipped too.
        initialField = position;
        act.setupRuleFields(ruleLayout, operSpinner, null, position, -1);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}
