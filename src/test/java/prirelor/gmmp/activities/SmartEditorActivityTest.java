/*
 * Drives the smart playlist editor through Robolectric. Each activity is built with a list file
 * path, or null, in the "spl_filename" extra, and the helpers below pick spinner positions and
 * type rule values. The first test starts a new list and checks that an empty save is refused. It
 * then adds and removes rows, picks a date, saves through a confirm dialog and reads the saved
 * file back. The second test saves a list file, opens it, edits a row, and carries the edits
 * through a saved instance state into a fresh activity.
 */
package prirelor.gmmp.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import prirelor.gmmp.R;
import prirelor.gmmp.data.smart.SmartList;
import prirelor.gmmp.data.smart.SmartRule;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.GregorianCalendar;

/** The smart playlist editor, new or on a list file, as the playlists view opens it. */
@RunWith(RobolectricTestRunner.class)
public class SmartEditorActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * setup() takes the activity through create, start and resume, so its views exist on return; a
     * null file opens an empty new list.
     */
    private static ActivityController<SmartEditorActivity> open(String file) {
        return Robolectric.buildActivity(SmartEditorActivity.class, new Intent().putExtra("spl_filename", file)).setup();
    }

    /** The rule rows, in the order they show. */
    private static View row(SmartEditorActivity activity, int index) {
        return activity.m_MainLayout.getChildAt(index);
    }

    private static void select(View row, int spinner, int position) {
        ((Spinner) row.findViewById(spinner)).setSelection(position);
        // The 100 ms idle lets the editor's reaction to the new selection finish before the next
        // assertion, such as the time metric change checked after field 10.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private static void value(View row, String text) {
        ((EditText) row.findViewById(R.id.rule_value)).setText(text);
    }

    /**
     * Joins field, operator, time metric and value with spaces, so the first rule saved below
     * reads "0 0 -1 Band".
     */
    private static String describe(SmartRule rule) {
        return rule.getField() + " " + rule.getOperator() + " " + rule.getTimeMetric() + " " + rule.getValue();
    }

    @Test
    public void newListIsBuiltRuleByRuleAndSaved() {
        SmartEditorActivity activity = open(null).get();
        // A new list starts with exactly one rule row, and that row's remove button is gone.
        assertEquals(1, activity.m_MainLayout.getChildCount());
        assertEquals(View.GONE, row(activity, 0).findViewById(R.id.remove_button).getVisibility());

        shadowOf(activity).clickMenuItem(R.id.menu_smart_save);
        // With the value left empty, save shows the invalid-entry toast, and the same activity
        // goes on being edited.
        assertEquals(app.getString(R.string.smart_invalid_entry), ShadowToast.getTextOfLatestToast());

        // The trailing space is deliberate: the saved value is "Band", so the value is trimmed on
        // the way to the file.
        value(row(activity, 0), "Band ");
        row(activity, 0).findViewById(R.id.add_button).performClick();
        row(activity, 0).findViewById(R.id.add_button).performClick();
        // Two adds from row 0 give three rows, and removing the third leaves two.
        row(activity, 2).findViewById(R.id.remove_button).performClick();
        assertEquals(2, activity.m_MainLayout.getChildCount());

        View added = row(activity, 1);
        // Choosing field position 10 moves the time metric spinner to position 3 by itself.
        select(added, R.id.rule_field_selector, 10);
        assertEquals(3, ((Spinner) added.findViewById(R.id.smart_time_metric)).getSelectedItemPosition());
        select(added, R.id.rule_oper_selector, 2);
        added.findViewById(R.id.datepick_button).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Calendar months count from zero, so month 0 here means 2 January 2020.
        picker.updateDate(2020, 0, 2);
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The value box holds the date in the device's date format, so the expected text is built
        // with that same formatter rather than written out.
        assertEquals(android.text.format.DateFormat.getDateFormat(app).format(new GregorianCalendar(2020, 0, 2).getTime()),
                ((EditText) added.findViewById(R.id.rule_value)).getText().toString());

        activity.m_NameTextView.setText("Mine");
        // A limit of -5 is stored as 0, as the check on the loaded file shows.
        activity.m_LimitEditText.setText("-5");
        shadowOf(activity).clickMenuItem(R.id.menu_smart_save);
        // Save asks for confirmation first; only the positive button writes the file and finishes
        // with RESULT_OK.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
        SmartList saved = new SmartList();
        // The file name is the list name plus SmartList.EXTENSION, inside SmartList.getFolder.
        saved.load(new File(SmartList.getFolder(app), "Mine" + SmartList.EXTENSION));
        assertEquals("Mine 0", saved.getName() + " " + saved.getLimit());
        assertEquals("0 0 -1 Band", describe(saved.getRules().get(0)));
        // Both saved rules carry time metric -1, even though the spinner showed 3. Only the prefix
        // is checked, so the stored form of the date is not pinned.
        assertTrue(describe(saved.getRules().get(1)), describe(saved.getRules().get(1)).startsWith("10 2 -1 "));
    }

    /** A list file opens with its rules; an operator change and a rotation keep what was entered. */
    @Test
    public void existingListEditsSurviveRotation() {
        File file = new File(app.getFilesDir(), "old.spl");
        // The second rule's last argument, 4, is the time metric position that row 1 shows once
        // the list is opened.
        ArrayList<SmartRule> rules = new ArrayList<>(Arrays.asList(new SmartRule(4, 1, "Pop", -1), new SmartRule(11, 0, "2", 4)));
        assertTrue(new SmartList("Old", 3, false, 20, false, rules).save(file));
        ActivityController<SmartEditorActivity> controller = open(file.getPath());
        SmartEditorActivity activity = controller.get();
        // Name, limit, match position and order position as read back from the file written just
        // above.
        assertEquals("Old 20 1 1", activity.m_NameTextView.getText() + " " + activity.m_LimitEditText.getText()
                + " " + activity.m_MatchSpinner.getSelectedItemPosition() + " " + activity.m_AscDescSpinner.getSelectedItemPosition());
        assertEquals(4, ((Spinner) row(activity, 1).findViewById(R.id.smart_time_metric)).getSelectedItemPosition());

        // Changing the operator resets the time metric from 4 to 3.
        select(row(activity, 1), R.id.rule_oper_selector, 1);
        assertEquals(3, ((Spinner) row(activity, 1).findViewById(R.id.smart_time_metric)).getSelectedItemPosition());
        value(row(activity, 1), "3");

        // Saving state and building a fresh activity with the same intent and that bundle stands
        // in for a rotation.
        Bundle state = new Bundle();
        controller.saveInstanceState(state);
        controller = Robolectric.buildActivity(SmartEditorActivity.class, new Intent().putExtra("spl_filename", file.getPath()))
                .setup(state);
        activity = controller.get();
        assertEquals(2, activity.m_MainLayout.getChildCount());
        assertEquals("Pop", ((EditText) row(activity, 0).findViewById(R.id.rule_value)).getText().toString());
        // The file still holds "2" with operator 0, so "3 1" proves both values came from the
        // saved state.
        assertEquals("3 1", ((EditText) row(activity, 1).findViewById(R.id.rule_value)).getText() + " "
                + ((Spinner) row(activity, 1).findViewById(R.id.rule_oper_selector)).getSelectedItemPosition());
    }
}
