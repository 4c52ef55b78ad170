/*
 * Saves a preset with a changed band, preamp and balance, loads it back after resetting, and
 * checks the two failure cases. Loading a missing name throws IOException, and saving under an
 * existing file returns false.
 */
package prirelor.gmmp.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class PresetStoreTest {
    @Test
    public void presetFilesRoundTripAndMissingOnesFail() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        EqualizerSettings settings = new EqualizerSettings(RuntimeEnvironment.getApplication());
        settings.setBandGain(9, 45);
        settings.setPreamp(-2.5);
        settings.setBalance(0.25);
        String path = PresetStore.getPresetPath("Mine", 10);
        // Whether a preset exists is keyed by its name together with the band count.
        assertFalse(PresetStore.presetExists("Mine", 10));
        assertTrue(new PresetStore(settings).save(path, "Mine"));
        assertTrue(PresetStore.presetExists("Mine", 10));
        // A save is written only to the band-specific path, never to the path without bands.
        assertFalse(new File(PresetStore.getPresetPathNoBands("Mine")).exists());

        settings.resetToFlat();
        // Balance is set back to 0 on its own, apart from resetToFlat, so the load has to restore
        // it.
        settings.setBalance(0);
        settings.loadPreset("Mine");
        assertEquals(45, settings.getBandGain(9));
        assertEquals(-2.5, settings.getPreamp(), 0);
        assertEquals(0.25, settings.getBalance(), 0);

        try {
            settings.loadPreset("Nothing");
            fail();
        } catch (IOException expected) {
        }
        // This path puts a folder under the preset file just saved, so save returns false instead
        // of throwing.
        assertFalse(new PresetStore(settings).save(new File(path, "under-a-file").getPath(), "Bad"));
    }
}
