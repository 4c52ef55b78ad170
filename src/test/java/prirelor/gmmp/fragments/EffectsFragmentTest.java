/*
 * Drives the effects page inside a fully started main screen and checks that its controls reach
 * the running service's equalizer settings and the app preferences. Setup seeds the first-run
 * preferences, starts the host, taps the drawer row and drains the main looper before looking up
 * the page view and the service's equalizer, the two fields every test reads. The click and pick
 * helpers act on that page view and idle the looper after each tap, so dialogs and preference
 * writes have landed before an assertion reads them.
 */
package prirelor.gmmp.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TextView;

import de.greenrobot.event.EventBus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import prirelor.gmmp.MainHost;
import prirelor.gmmp.R;
import prirelor.gmmp.activities.EqualizerActivity;
import prirelor.gmmp.activities.MainActivity;
import prirelor.gmmp.audio.EqualizerSettings;
import prirelor.gmmp.theme.ThemeManager;
import prirelor.gmmp.util.Preferences;

/** The effects page as the drawer's Effects row shows it, with the real service's equalizer. */
@RunWith(RobolectricTestRunner.class)
public class EffectsFragmentTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set fresh by setUp for each test and valid until tearDown stops the host.
     */
    private MainHost host;
    private MainActivity activity;
    private View page;
    private EqualizerSettings eq;

    @Before
    public void setUp() throws Exception {
        // Storage must read as mounted before the host starts, since the launch sees this state.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The theme manager is a process-wide singleton, so its state is reset between tests.
        ThemeManager.getInstance().reset();
        // These preferences are written before the host starts so the launch already finds them
        // set.
        Preferences.putBoolean(app, "trial_welcome_shown", true);
        Preferences.putInt(app, "whats_new_version", 149);
        Preferences.putBoolean(app, "scanner_initial_scan", true);
        // Starts the main screen and its service together; host.activity and host.service are read
        // from this host below.
        host = MainHost.start(MainHost.launcherIntent());
        activity = (MainActivity) host.activity.get();
        ((ViewGroup) activity.findViewById(R.id.drawer_list_container)).getChildAt(6).performClick();
        // Lets the fragment transaction from the drawer tap commit, so the page can then be found
        // under its class name as tag.
        idle();
        page = activity.getSupportFragmentManager().findFragmentByTag(EffectsFragment.class.getName()).getView();
        // Taken from the live service, so assertions see what the page applied there.
        eq = host.service.get().getEqualizerSettings();
    }

    @After
    public void tearDown() {
        // The default EventBus lives for the whole process, so sticky events posted in one test
        // are dropped here before the next test runs.
        host.stop();
        EventBus.getDefault().removeAllStickyEvents();
    }

    private static void idle() {
        // Runs every task now queued on the main looper, where clicks, dialogs and fragment work
        // are posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void click(int id) {
        page.findViewById(id).performClick();
        idle();
    }

    private String label(int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    /** Taps the button, picks the value in its number dialog and answers OK. */
    private void pick(int button, int index) {
        // The dialog's custom view is the number picker; the index set there is what the page maps
        // to a setting, as the worked values below show.
        click(button);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((NumberPicker) shadowOf(dialog).getView()).setValue(index);
        // Only the OK button applies the picked value; without it the setting stays unchanged.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void equalizerSwitchPresetsAndTheEditor() {
        View balance = page.findViewById(R.id.button_edit_balance);
        // The balance button follows the equalizer switch: both start off and turn on together.
        assertFalse(eq.isEnabled());
        assertFalse(balance.isEnabled());
        click(R.id.switch_5band_equalizer);
        assertTrue(eq.isEnabled());
        assertTrue(balance.isEnabled());

        Spinner presets = (Spinner) page.findViewById(R.id.spinner_eq_presets);
        assertEquals(app.getString(R.string.label_equalizer_flat), presets.getItemAtPosition(0));
        // Position 0 is the flat entry, so the search for Rock starts at 1.
        int rock = 1;
        while (!"Rock".equals(presets.getItemAtPosition(rock))) {
            rock++;
        }
        presets.setSelection(rock);
        idle();
        assertEquals("Rock", eq.getCurrentPreset());
        // A non-flat preset leaves band 0 with a non-zero gain.
        assertTrue(eq.getBandGain(0) != 0);

        // Editing passes the current preset name to the editor activity.
        click(R.id.button_edit_preset);
        Intent edit = shadowOf(activity).getNextStartedActivity();
        assertEquals(EqualizerActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals("Rock", edit.getStringExtra("preset"));
        // Saving opens the same editor with no preset name and only the no-history flag, so the
        // editor leaves no back-stack entry.
        click(R.id.button_save_preset);
        Intent added = shadowOf(activity).getNextStartedActivity();
        assertEquals(EqualizerActivity.class.getName(), added.getComponent().getClassName());
        assertNull(added.getStringExtra("preset"));
        assertEquals(Intent.FLAG_ACTIVITY_NO_HISTORY, added.getFlags());

        // Choosing the flat entry clears the current preset and puts band 0 back to zero gain.
        presets.setSelection(0);
        idle();
        assertNull(eq.getCurrentPreset());
        assertEquals(0, eq.getBandGain(0));
    }

    @Test
    public void dialogsAndSwitchesStoreTheirValues() {
        click(R.id.switch_5band_equalizer);
        pick(R.id.button_edit_balance, 25); // -100 + 25 * 5
        // The picked 25 is stored as the fraction 0.25 and labelled as the right side plus 25%.
        assertEquals(0.25, eq.getBalance(), 1e-9);
        assertEquals(app.getString(R.string.equalizer_balance_right) + " 25%", label(R.id.label_balance));

        pick(R.id.button_edit_tempo, 15); // 50 + 15 * 5
        // Index 15 gives 125, stored as a whole percentage and shown as 125%.
        assertEquals(125, Preferences.getInt(app, "audio_playback_tempo", 100));
        assertEquals("125%", label(R.id.label_tempo));

        pick(R.id.button_edit_virtualizer, 15); // 15 * 50
        // 750 is stored as it is, while the label divides it by ten and shows 75%.
        assertEquals(750, Preferences.getInt(app, "audio_virtualizer", 0));
        assertEquals("75%", label(R.id.label_virtualizer));

        ((CompoundButton) page.findViewById(R.id.switch_bass_boost)).performClick();
        // The switch writes its preference during the click itself, so no idle is needed before
        // reading it.
        assertTrue(Preferences.getBoolean(app, "audio_bass_boost", false));
    }
}
