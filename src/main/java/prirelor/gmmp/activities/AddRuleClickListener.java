/*
 * Holds the editor activity and sends every click to it, keeping no state of its own between
 * clicks.
 */
package prirelor.gmmp.activities;

import android.view.View;

/**
 * Adds a default rule row to the smart editor.
 */
class AddRuleClickListener implements View.OnClickListener {
    private final SmartEditorActivity act;

    AddRuleClickListener(SmartEditorActivity act) {
        this.act = act;
    }

    @Override
    public void onClick(View v) {
        act.addDefaultRule();
    }
}
