package prirelor.gmmp.activities;

import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.Spinner;

/**
 * Switches a rule row's value layout when its operator changes. The spinner's first report of the
 * operator the row was built with is skipped, since addRule laid that operator out already.
 */
class OperatorSelectedListener implements AdapterView.OnItemSelectedListener {
    private final SmartEditorActivity act;
    private int initialOper;
    private final Spinner operSpinner;
    private final LinearLayout ruleLayout;

    OperatorSelectedListener(SmartEditorActivity act, int initialOper, Spinner operSpinner, LinearLayout ruleLayout) {
        this.act = act;
        this.initialOper = initialOper;
        this.operSpinner = operSpinner;
        this.ruleLayout = ruleLayout;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        int initial = initialOper;
        initialOper = -1;
        if (position == initial) return;
        act.updateRuleLayout(ruleLayout, (String) operSpinner.getAdapter().getItem(position), null, -1);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}
