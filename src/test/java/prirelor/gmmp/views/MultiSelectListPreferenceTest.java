/*
 * Uses a minimal preference fragment to drive the multi-select list preference through its dialog.
 * Checked values are saved as comma-joined text when the user confirms and are shown checked again
 * next time. A cancelled dialog changes nothing. The static helpers split stored text into values
 * and parse it into integer sets.
 */
package prirelor.gmmp.views;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.util.AttributeSet;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class MultiSelectListPreferenceTest {

    /**
     * Builds a screen that holds only this preference, with its key and both arrays given as
     * attributes, so its row is the first in the list.
     */
    public static class Screen extends PreferenceFragment {
        MultiSelectListPreference pref;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            AttributeSet attrs = Robolectric.buildAttributeSet()
                    .addAttribute(android.R.attr.key, "np_menu_actions2")
                    .addAttribute(android.R.attr.entries, "@array/np_menu_actions_entries")
                    .addAttribute(android.R.attr.entryValues, "@array/np_menu_actions_values")
                    .build();
            PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(getActivity());
            pref = new MultiSelectListPreference(getActivity(), attrs);
            screen.addPreference(pref);
            setPreferenceScreen(screen);
        }
    }

    /**
     * Clicking row 0 opens the preference's dialog. Idling the main looper lets the dialog appear
     * before the latest one is fetched.
     */
    private static AlertDialog open(Screen screen) {
        ListView list = screen.getView().findViewById(android.R.id.list);
        list.performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Reads the checked state of the first count rows of the dialog's list.
     */
    private static boolean[] checks(AlertDialog dialog, int count) {
        boolean[] checked = new boolean[count];
        for (int i = 0; i < count; i++) {
            checked[i] = dialog.getListView().isItemChecked(i);
        }
        return checked;
    }

    @Test
    public void storesTheCheckedValuesAndShowsThemAgain() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Screen screen = new Screen();
        activity.getFragmentManager().beginTransaction().add(android.R.id.content, screen).commitNow();

        AlertDialog dialog = open(screen);
        ListView items = dialog.getListView();
        items.performItemClick(items, 1, 1);
        items.performItemClick(items, 3, 3);
        // Confirming with the positive button saves the checked values; idling lets that save
        // finish before it is read.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The rows checked at positions 1 and 3 are stored as one comma-joined string in the
        // default preferences.
        assertEquals("1,3", PreferenceManager.getDefaultSharedPreferences(activity)
                .getString("np_menu_actions2", null));
        assertEquals(new HashSet<>(Arrays.asList(1, 3)), MultiSelectListPreference.toIntSet("1,3"));

        // A check made in a cancelled dialog is neither stored nor shown next time.
        dialog = open(screen);
        // Reopening shows the five entries with only the saved rows 1 and 3 checked.
        assertArrayEquals(new boolean[]{false, true, false, true, false}, checks(dialog, 5));
        dialog.getListView().performItemClick(dialog.getListView(), 4, 4);
        // Row 4 is checked, but the dialog is cancelled, so that check must be thrown away.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        dialog = open(screen);
        assertArrayEquals(new boolean[]{false, true, false, true, false}, checks(dialog, 5));
        // The stored value has not changed since the save.
        assertEquals("1,3", screen.pref.getValue());
    }

    @Test
    public void emptyValuesSplitToNothing() {
        // An empty string splits to null, not an empty array, and a null value parses to an empty
        // set.
        assertNull(MultiSelectListPreference.splitValues(""));
        assertTrue(MultiSelectListPreference.toIntSet(null).isEmpty());
        assertArrayEquals(new String[]{"2", "5"}, MultiSelectListPreference.splitValues("2,5"));
    }
}
