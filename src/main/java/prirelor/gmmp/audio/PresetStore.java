/*
 * Saves, loads and writes back the bundled preset files for the EqualizerSettings it is given.
 * save and load use java.util.Properties with the keys name, preamp, balance and band0 up to
 * bandN-1. load passes its values through the settings' setters and leaves the final apply of the
 * bands to the caller. restoreDefaults uses the settings as scratch space: it takes a snapshot,
 * writes each bundled curve into the bands, saves it, and then restores the snapshot.
 */
package prirelor.gmmp.audio;

import android.os.Environment;

import prirelor.gmmp.util.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * Preset files: one properties file a preset, named after it, under gmmp/presets on the external
 * storage. Presets of the app's own EQ sit in a folder per band count, those of the system EQ in
 * the presets folder itself.
 */
public class PresetStore {
    public static final String EXTENSION = ".eqp";
    /**
     * Only regular files pass, so the band-count folders inside the presets root are never listed
     * as presets of the system EQ.
     */
    static final FileFilter FILTER = new FileFilter() {
        @Override
        public boolean accept(File file) {
            return file.isFile() && file.getName().endsWith(EXTENSION);
        }
    };
    /** The bundled presets: gains in tenths of dB at 60, 230, 910, 3600 and 14000 Hz. */
    private static final String[] DEFAULT_NAMES = {"Classical", "Dance", "Jazz", "Pop", "Rock", "Bass"};
    /**
     * Row i belongs to DEFAULT_NAMES[i], and each row needs exactly five values, since
     * restoreDefaults reads indices up to 4.
     */
    private static final int[][] DEFAULT_GAINS = {
            {40, 30, -20, 30, 40}, {50, 20, 0, 30, 10}, {30, 10, -20, 20, 40},
            {-10, 20, 50, 10, -20}, {50, 30, -10, 30, 50}, {60, 30, 0, 0, 0}};

    private final EqualizerSettings settings;

    public PresetStore(EqualizerSettings settings) {
        this.settings = settings;
    }

    static File getPresetDir() {
        return new File(Environment.getExternalStorageDirectory(), "gmmp/presets");
    }

    public static String getPresetPath(String name, int bandCount) {
        // For example, "Rock" with 10 bands gives gmmp/presets/10/Rock.eqp under the external
        // storage.
        return new File(new File(getPresetDir(), String.valueOf(bandCount)), name + EXTENSION).getPath();
    }

    public static String getPresetPathNoBands(String name) {
        return new File(getPresetDir(), name + EXTENSION).getPath();
    }

    public static boolean presetExists(String name, int bandCount) {
        return new File(getPresetPath(name, bandCount)).exists();
    }

    /** Writes the settings' bands, preamp and balance to path under name. */
    public boolean save(String path, String name) {
        Properties preset = new Properties();
        preset.setProperty("name", name);
        preset.setProperty("preamp", String.valueOf(settings.getPreamp()));
        preset.setProperty("balance", String.valueOf(settings.getBalance()));
        // One property is written for every band of the current count, so a preset matches the
        // layout it was saved in.
        for (int band = 0; band < settings.getBandCount(); ++band) {
            preset.setProperty("band" + band, String.valueOf(settings.getBandGain(band)));
        }
        File file = new File(path);
        // The folder is created first; if that fails, opening the file throws and save returns
        // false.
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            preset.store(out, null);
            return true;
        } catch (IOException e) {
            Logger.logException("PresetStore", e);
            return false;
        }
    }

    /** Reads a preset into the settings; bands the file lacks are flat. */
    public void load(String path) throws IOException {
        Properties preset = new Properties();
        // The whole file is read before any setter runs, so a file that is missing or unreadable
        // leaves the settings unchanged.
        try (InputStream in = new FileInputStream(path)) {
            preset.load(in);
        }
        // setPreamp and setBalance each apply on their own; the band gains set below are not
        // applied here.
        settings.setPreamp(Double.parseDouble(preset.getProperty("preamp", "0")));
        settings.setBalance(Double.parseDouble(preset.getProperty("balance", "0")));
        for (int band = 0; band < settings.getBandCount(); ++band) {
            settings.setBandGain(band, Integer.parseInt(preset.getProperty("band" + band, "0")));
        }
    }

    /**
     * Writes the bundled presets again for the current band layout, each curve spread over the
     * bands. The settings themselves are left as they were.
     */
    public void restoreDefaults() {
        EqualizerSettings before = settings.snapshot();
        int bands = settings.getBandCount();
        for (int i = 0; i < DEFAULT_NAMES.length; ++i) {
            for (int band = 0; band < bands; ++band) {
                // Each band is placed on the 0 to 4 scale of the five bundled points and
                // interpolated linearly. With 10 bands, band 4 gives at = 16/9 ≈ 1.78 and low = 1,
                // so Classical becomes 30 + (-20 - 30) * 0.78 ≈ -9. Band 9 gives at = 4; low is
                // capped at 3, so low + 1 stays in range and the result is the last point. A
                // single band takes the middle point.
                double at = bands < 2 ? 2 : band * 4.0 / (bands - 1);
                int low = Math.min(3, (int) at);
                settings.setBandGain(band, (int) Math.round(DEFAULT_GAINS[i][low]
                        + (DEFAULT_GAINS[i][low + 1] - DEFAULT_GAINS[i][low]) * (at - low)));
            }
            // Every bundled preset is saved with a neutral preamp and balance. Each of these
            // setters applies and stores the scratch state until restore below puts the old state
            // back.
            settings.setPreamp(0);
            settings.setBalance(0);
            save(settings.isMultiBand() ? getPresetPath(DEFAULT_NAMES[i], bands) : getPresetPathNoBands(DEFAULT_NAMES[i]),
                    DEFAULT_NAMES[i]);
        }
        settings.restore(before);
    }
}
