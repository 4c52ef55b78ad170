/*
 * Round-trips the default shared preferences through PreferencesBackup, which works against
 * external storage that setUp marks as mounted. The tests check that every value type comes back
 * and that keys added after the backup are dropped. They check that a restore works while the main
 * screen is open, and that a backup file holding a map of non-setting values is refused without
 * touching current settings. Restore with no backup, and backup with storage removed, both return
 * false.
 */
package prirelor.gmmp.data.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;

import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;

import prirelor.gmmp.MainHost;

@RunWith(RobolectricTestRunner.class)
public class PreferencesBackupTest {

    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // Backup and restore both work on external storage, so it starts mounted here. The last
        // test switches it to removed to see backup refuse.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @Test
    public void backupThenRestoreBringsEverySettingBack() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // There is one key for each type SharedPreferences can hold: boolean, string, int, long,
        // float and string set. Restore has to rebuild each of them with its own type.
        prefs.edit().putBoolean("scanner_new_files", false).putString("gen_theme", "dark")
                .putInt("np_slot", 3).putLong("scanner_last_scan_time", 42L).putFloat("eq_preamp", 1.5f)
                .putStringSet("np_menu_actions2", Collections.singleton("rate")).commit();
        assertTrue(PreferencesBackup.backupPreferences(context));

        prefs.edit().clear().putString("added_after", "x").commit();
        assertTrue(PreferencesBackup.restorePreferences(context));

        assertFalse(prefs.getBoolean("scanner_new_files", true));
        assertEquals("dark", prefs.getString("gen_theme", null));
        assertEquals(3, prefs.getInt("np_slot", 0));
        assertEquals(42L, prefs.getLong("scanner_last_scan_time", 0));
        // The delta is 0 because 1.5 must come back exactly.
        assertEquals(1.5f, prefs.getFloat("eq_preamp", 0), 0);
        assertEquals(Collections.singleton("rate"), prefs.getStringSet("np_menu_actions2", null));
        assertFalse(prefs.contains("added_after"));
    }

    @Test
    public void restoreWorksWhileTheMainScreenIsOpen() throws Exception {
        assertTrue(PreferencesBackup.backupPreferences(context));
        // The main screen is started from the launcher intent and stopped in finally, so a failing
        // restore does not leave it running.
        MainHost host = MainHost.start(MainHost.launcherIntent());
        try {
            assertTrue(PreferencesBackup.restorePreferences(context));
        } finally {
            host.stop();
        }
    }

    @Test
    public void restoreTakesNothingFromAFileHoldingOtherThanSettings() throws Exception {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putString("gen_theme", "dark").commit();
        HashMap<String, Object> other = new HashMap<>();
        // The value is a Date, which is not a type SharedPreferences can hold.
        other.put("when", new Date(0));
        // The file goes where this test expects the backup to live, so restore reads it in place
        // of a real backup.
        File file = new File(Environment.getExternalStorageDirectory(), "gmmp/prefs.bak");
        file.getParentFile().mkdirs();
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
            out.writeObject(other);
        }

        assertFalse(PreferencesBackup.restorePreferences(context));
        // The theme is still "dark", so a refused file leaves the existing settings as they were.
        assertEquals("dark", prefs.getString("gen_theme", null));
    }

    @Test
    public void nothingHappensWithoutBackupOrStorage() {
        // No backup has been made in this test, so restore has nothing to read and returns false.
        assertFalse(PreferencesBackup.restorePreferences(context));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        assertFalse(PreferencesBackup.backupPreferences(context));
    }
}
