/*
 * Turns a click on a rule's remove button into a removeRule call, so each such button must carry
 * its rule's key as its view tag.
 */
package prirelor.gmmp.activities;

import android.view.View;

/**
 * Removes the rule row whose key is the clicked button's tag.
 */
class RemoveRuleClickListener implements View.OnClickListener {
    private final SmartEditorActivity act;

    RemoveRuleClickListener(SmartEditorActivity act) {
        this.act = act;
    }

    @Override
    public void onClick(View v) {
        act.removeRule(v.getTag());
    }
}
