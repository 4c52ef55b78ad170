/*
 * One watcher can serve many check boxes, each mapped to its own edit box. bind does not register
 * the watcher on the check box; the caller has to do that.
 */
package prirelor.gmmp.activities;

import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import java.util.HashMap;

/**
 * Lets a tag's edit box be edited only while its check box is checked.
 */
class CheckBoxWatcher implements CompoundButton.OnCheckedChangeListener {
    private final HashMap<CompoundButton, EditText> editBoxes = new HashMap<>();

    void bind(CheckBox checkBox, EditText editBox) {
        editBoxes.put(checkBox, editBox);
        // Syncs the edit box with the check box at once, so a box that was already checked starts
        // with its edit box enabled.
        editBox.setEnabled(checkBox.isChecked());
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean isChecked) {
        EditText editBox = editBoxes.get(button);
        // Check boxes that were never bound are ignored.
        if (editBox != null) {
            editBox.setEnabled(isChecked);
        }
    }
}
