/*
 * Runs EqualizerActivity against a real MusicService whose binder answers any bind to that
 * component. Both sides share the service's EqualizerSettings, so the tests set gains on eq, move
 * the activity's sliders and read the result back from eq and PresetStore. Each test must call
 * open, because tearDown destroys the editor it sets.
 */
package prirelor.gmmp.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Menu;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import prirelor.gmmp.R;
import prirelor.gmmp.audio.EqualizerSettings;
import prirelor.gmmp.audio.PresetStore;
import prirelor.gmmp.core.MusicService;
import prirelor.gmmp.core.PlayingServiceTestBase;
import prirelor.gmmp.theme.ThemeManager;
import prirelor.gmmp.util.Preferences;

import java.io.File;

/**
 * The preset editor as the effects page opens it, with the real service's equalizer.
 */
@RunWith(RobolectricTestRunner.class)
public class EqualizerActivityTest {
    Application app;
    ServiceController<MusicService> service;
    ActivityController<EqualizerActivity> editor;
    EqualizerSettings eq;

    @Before
    public void setUp() {
        // Storage is marked mounted and the theme is reset before the service is built.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ThemeManager.getInstance().reset();
        app = RuntimeEnvironment.getApplication();
        service = Robolectric.buildService(MusicService.class).create();
        // Every bind to the MusicService component gets this service's binder, so each editor
        // opened reaches the same eq.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, MusicService.class), service.get().onBind(new Intent()));
        eq = service.get().getEqualizerSettings();
    }

    @After
    public void tearDown() {
        // editor is set only by open, so a test that never opens one would fail here.
        editor.pause().stop().destroy();
        PlayingServiceTestBase.release(service);
    }

    EqualizerActivity open(String preset) {
        Intent intent = new Intent(app, EqualizerActivity.class);
        if (preset != null) {
            intent.putExtra("preset", preset);
        }
        // setup runs create, start, resume and visible, and the idle runs what they posted, such
        // as the service connection.
        editor = Robolectric.buildActivity(EqualizerActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return editor.get();
    }

    SeekBar band(int index) {
        LinearLayout bands = (LinearLayout) editor.get().findViewById(R.id.eqVertLayout);
        // Each band row holds a label, a SeekBar and a value text, so child 1 is the slider.
        return (SeekBar) ((LinearLayout) bands.getChildAt(index)).getChildAt(1);
    }

    void menu(int id) {
        // The assertion fails if the activity did not handle the item.
        assertTrue(shadowOf(editor.get()).clickMenuItem(id));
        shadowOf(Looper.getMainLooper()).idle();
    }

    void answer(int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Clicks a button on the newest alert dialog, then runs what the click posted.
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void newPresetStartsFlatAndSavesUnderItsName() throws Exception {
        eq.setBandGain(3, 50);
        eq.setPreamp(2);
        EqualizerActivity activity = open(null);
        Menu menu = activity.getToolbar().getMenu();
        assertTrue(menu.findItem(R.id.menu_save_as).isVisible());
        assertFalse(menu.findItem(R.id.menu_delete).isVisible());
        // Gains set before the open are gone, since a new preset starts flat.
        assertEquals(0, eq.getBandGain(3));
        assertEquals(0, eq.getPreamp(), 0);
        assertEquals(10, ((LinearLayout) activity.findViewById(R.id.eqVertLayout)).getChildCount());
        assertEquals(1, ((LinearLayout) activity.findViewById(R.id.eqPreRowLayout)).getChildCount());
        EditText name = (EditText) activity.findViewById(R.id.presetNameEditText);
        assertEquals("Preset", name.getText().toString());

        // Progress is the value minus min, so with a min of -120 a progress of 165 gives 45
        // tenths, or +4.5 dB.
        band(0).setProgress(120 + 45);
        // The spaces are trimmed, so the preset is saved as Loud.
        name.setText(" Loud ");
        menu(R.id.menu_save_as);
        assertTrue(activity.isFinishing());
        assertEquals("Loud", eq.getCurrentPreset());
        eq.resetToFlat();
        // Resetting to flat first shows that 45 comes from the saved file and not from what is
        // left in eq.
        eq.loadPreset("Loud");
        assertEquals(45, eq.getBandGain(0));
    }

    @Test
    public void backOnANewPresetGivesTheEarlierSettingsBack() {
        eq.setBandGain(1, -20);
        open(null);
        band(1).setProgress(120 + 60);
        // A band's gain is stored on each move, so eq already holds 60 before any save.
        assertEquals(60, eq.getBandGain(1));
        // Stopped and started again, the editor is handed the service anew: the edits stay.
        editor.pause().stop().restart().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(60, eq.getBandGain(1));
        editor.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Back on a new preset puts the gain from before the open back, -20.
        assertEquals(-20, eq.getBandGain(1));
    }

    @Test
    public void backOnAChangedPresetKeepsItAsUserModified() {
        open("Rock");
        // Progress 0 is the slider's minimum, a change from Rock's stored gain.
        band(2).setProgress(0);
        editor.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Back saves the changed values under User modified settings and makes that the current
        // preset.
        assertTrue(PresetStore.presetExists("User modified settings", 10));
        assertEquals("User modified settings", eq.getCurrentPreset());

        // Back before the service has connected leaves everything as it was.
        editor.pause().stop().destroy();
        // With binding refused, the second editor never reaches eq.
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, MusicService.class));
        open("Rock");
        editor.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("User modified settings", eq.getCurrentPreset());
    }

    @Test
    public void renameAsksBeforeOverwritingAndDropsTheOldFile() {
        EqualizerActivity activity = open("Rock");
        assertTrue(activity.getToolbar().getMenu().findItem(R.id.menu_delete).isVisible());
        EditText name = (EditText) activity.findViewById(R.id.presetNameEditText);
        name.setText("Jazz");
        menu(R.id.menu_save_as);
        // No leaves the editor open and Rock in place.
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(activity.isFinishing());
        assertTrue(PresetStore.presetExists("Rock", 10));

        menu(R.id.menu_save_as);
        // Yes saves under Jazz, removes Rock's file and finishes.
        answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
        assertFalse(PresetStore.presetExists("Rock", 10));
        assertTrue(PresetStore.presetExists("Jazz", 10));

        // A rename whose file can't be written keeps the old preset.
        editor.pause().stop().destroy();
        name = (EditText) open("Dance").findViewById(R.id.presetNameEditText);
        // 300 x characters, too long for a file name, so the save fails and Dance stays.
        name.setText(new String(new char[300]).replace('\0', 'x'));
        menu(R.id.menu_save_as);
        assertTrue(PresetStore.presetExists("Dance", 10));

        editor.pause().stop().destroy();
        name = (EditText) open("Pop").findViewById(R.id.presetNameEditText);
        name.setText("Pop2");
        // Pop2 does not exist, so no question is asked: the save renames at once and finishes.
        menu(R.id.menu_save_as);
        assertTrue(editor.get().isFinishing());
        assertFalse(PresetStore.presetExists("Pop", 10));
        assertTrue(PresetStore.presetExists("Pop2", 10));
    }

    @Test
    public void deleteAsksFirst() {
        EqualizerActivity activity = open("Dance");
        menu(R.id.menu_delete);
        // No keeps the file; only yes deletes it and finishes the editor.
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(PresetStore.presetExists("Dance", 10));
        menu(R.id.menu_delete);
        answer(DialogInterface.BUTTON_POSITIVE);
        assertFalse(PresetStore.presetExists("Dance", 10));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void systemEqPresetsAreDeletedFromTheirOwnFolder() {
        // With this setting false, presets are saved under the path without a band count and the
        // preamp row is left out.
        Preferences.putBoolean(app, "audio_dsp_use_gmmp_eq", false);
        String path = PresetStore.getPresetPathNoBands("Solo");
        new PresetStore(eq).save(path, "Solo");
        EqualizerActivity activity = open("Solo");
        assertEquals(0, ((LinearLayout) activity.findViewById(R.id.eqPreRowLayout)).getChildCount());
        menu(R.id.menu_delete);
        answer(DialogInterface.BUTTON_POSITIVE);
        // Delete removes the file at that path.
        assertFalse(new File(path).exists());
    }
}
