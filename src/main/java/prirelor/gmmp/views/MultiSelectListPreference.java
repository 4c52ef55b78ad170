/*
 * A ListPreference whose dialog allows several entries to be checked, storing the chosen entry
 * values as one comma-joined string. onPrepareDialogBuilder checks items from the stored value
 * through markCheckedValues and hands checkedItems to the dialog with a CheckedItemListener.
 * onDialogClosed then joins the checked values back into a string. The static helpers split such a
 * stored string for other callers.
 */
package prirelor.gmmp.views;

import android.app.AlertDialog;
import android.content.Context;
import android.util.AttributeSet;

import com.negusoft.holoaccent.preference.ListPreference;

import prirelor.gmmp.util.FileTypeChecker;

import java.util.Arrays;
import java.util.HashSet;

public class MultiSelectListPreference extends ListPreference {

    /**
     * One flag per entry, matched by index to the entry values; the array is replaced whenever the
     * entries change.
     */
    boolean[] checkedItems;

    public MultiSelectListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        checkedItems = new boolean[getEntries().length];
    }

    /**
     * Checks the stored values only: values are trimmed before matching, unknown values are
     * ignored, and checks left from a cancelled dialog are cleared.
     */
    private void markCheckedValues() {
        Arrays.fill(checkedItems, false);
        CharSequence[] entryValues = getEntryValues();
        String[] activeModes = splitValues(getValue());
        if (activeModes != null) {
            for (String mode : activeModes) {
                String trimmedMode = mode.trim();
                for (int i = 0; i < entryValues.length; i++) {
                    if (entryValues[i].equals(trimmedMode)) {
                        checkedItems[i] = true;
                        break;
                    }
                }
            }
        }
    }

    public static String[] splitValues(CharSequence value) {
        return FileTypeChecker.split(value, ",");
    }

    /**
     * Each comma-separated part goes through Integer.valueOf, so "3,1,3" yields {1, 3}. A part
     * that isn't a whole number throws NumberFormatException, and a null split result gives an
     * empty set.
     */
    public static HashSet toIntSet(CharSequence value) {
        HashSet set = new HashSet();
        String[] activeModes = FileTypeChecker.split(value, ",");
        if (activeModes != null) {
            for (String mode : activeModes) {
                Integer modeInt = Integer.valueOf(mode);
                if (!set.contains(modeInt)) {
                    set.add(modeInt);
                }
            }
        }

        return set;
    }

    /**
     * Checked values "1" and "3" become "1,3", which the change listener sees too; an empty
     * selection stores "".
     */
    protected void onDialogClosed(boolean result) {
        CharSequence[] entryValues = getEntryValues();

        // Nothing is saved when the dialog is cancelled.
        if (result && entryValues != null) {
            StringBuffer val = new StringBuffer();

            for (int i = 0; i < entryValues.length; i++) {
                if (checkedItems[i]) {
                    val.append(entryValues[i]).append(",");
                }
            }

            String value = val.toString();
            if (value.length() > 0) {
                // Strips the trailing separator, turning "1,3," into "1,3".
                value = value.substring(0, value.length()- ",".length());
            }
            // If the change listener returns false, the value is rejected and the stored string
            // stays as it was.
            if (callChangeListener(value)) {
                setValue(value);
            }
        }
    }

    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        CharSequence[] entries = getEntries();
        CharSequence[] entryValues = getEntryValues();

        // checkedItems, entries and entryValues are all read by the same index, so the two arrays
        // must match in length.
        if (entries == null || entryValues == null || entries.length != entryValues.length) {
            throw new IllegalStateException(
                    "ListPreference requires an entries array and an entryValues array which are both the same length");
        }

        // Checks must be refreshed before the array goes to the builder, which shows it as the
        // dialog's initial state.
        markCheckedValues();
        builder.setMultiChoiceItems(entries, checkedItems, new CheckedItemListener(this));
    }

    @Override
    public void setEntries(CharSequence[] entries) {
        super.setEntries(entries);
        checkedItems = new boolean[entries.length];
    }
}
