/*
 * Remembers the last position and the adapter it handled, and calls updateRuleLayout only when one
 * of them changes.
 */
package prirelor.gmmp.activities;

import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.Spinner;

/**
 * Switches a rule row's value layout when its operator changes, or when a new field gave the
 * spinner new operators. Reports of the operator the row is laid out for are skipped: addRule laid
 * it out, and a spinner reports again on each layout.
 */
class OperatorSelectedListener implements AdapterView.OnItemSelectedListener {
    private final SmartEditorActivity act;
    private int initialOper;
    private final Spinner operSpinner;
    private final LinearLayout ruleLayout;
    /**
     * The adapter the spinner had when initialOper was last recorded; a different adapter means
     * the operator list was replaced.
     */
    private Object operators;

    OperatorSelectedListener(SmartEditorActivity act, int initialOper, Spinner operSpinner, LinearLayout ruleLayout) {
        this.act = act;
        this.initialOper = initialOper;
        this.operSpinner = operSpinner;
        this.ruleLayout = ruleLayout;
        this.operators = operSpinner.getAdapter();
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Skips only when both the position and the adapter are unchanged. After a field change,
        // position 0 is still passed on because the adapter differs.
        if (position == initialOper && operSpinner.getAdapter() == operators) return;
        initialOper = position;
        operators = operSpinner.getAdapter();
        // The operator is passed as its text, read from the current adapter.
        act.updateRuleLayout(ruleLayout, (String) operSpinner.getAdapter().getItem(position), null, -1);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}
