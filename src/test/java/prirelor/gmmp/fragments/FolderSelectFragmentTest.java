/*
 * Opens the folder picker in the fragment holder activity, on a small folder tree made under
 * external storage, and checks where the checked folders end up. The preference is seeded with one
 * folder so that folder starts checked. Rows are read straight from the list adapter, the test
 * unchecks that folder, descends into Music and checks Rock. Pausing the activity then makes the
 * picker write its selection to the preference named in the launch intent.
 */
package prirelor.gmmp.fragments;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

import prirelor.gmmp.R;
import prirelor.gmmp.activities.FragmentHolderActivity;
import prirelor.gmmp.theme.ThemeManager;
import prirelor.gmmp.util.Preferences;

/**
 * The folder picker as the settings open it, on folders of the external storage the test makes.
 */
@RunWith(RobolectricTestRunner.class)
public class FolderSelectFragmentTest {

    /**
     * Builds a fresh row view from the adapter instead of reading a laid-out child, so the list
     * needs no measure or layout.
     */
    static android.view.View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    @Test
    public void checkedFoldersAreStoredInThePreferenceItWasOpenedFor() {
        ThemeManager.getInstance().reset();
        Application app = RuntimeEnvironment.getApplication();
        File storage = Environment.getExternalStorageDirectory();
        // Music holds a single subfolder, Rock, and Podcasts is empty; the assertions expect Music
        // at row 1 and Podcasts at row 2.
        File music = new File(storage, "Music");
        new File(music, "Rock").mkdirs();
        File podcasts = new File(storage, "Podcasts");
        podcasts.mkdirs();
        // Podcasts starts checked because this preference already lists its path.
        Preferences.putString(app, "file_scan_folders_string", podcasts.getAbsolutePath());

        // The extras name the fragment to show, the preference key it saves into and the default
        // used when that key is unset.
        Intent intent = new Intent(app, FragmentHolderActivity.class)
                .putExtra("fragment_type", "FolderSelectFragment")
                .putExtra("pref", "file_scan_folders_string")
                .putExtra("pref_default", "");
        ActivityController<FragmentHolderActivity> host = Robolectric.buildActivity(FragmentHolderActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = (ListView) host.get().findViewById(android.R.id.list);

        assertEquals("Music", ((TextView) row(list, 1).findViewById(R.id.SelectFolderName)).getText().toString());
        CheckBox podcastsBox = (CheckBox) row(list, 2).findViewById(R.id.SelectedBox);
        assertEquals(true, podcastsBox.isChecked());
        podcastsBox.setChecked(false);
        // Tapping row 1 opens Music, after which row 1 is its only subfolder, Rock.
        list.performItemClick(null, 1, 0);
        assertEquals("Rock", ((TextView) row(list, 1).findViewById(R.id.SelectFolderName)).getText().toString());
        ((CheckBox) row(list, 1).findViewById(R.id.SelectedBox)).setChecked(true);

        // Pausing is what triggers the save; the preference then holds only Rock's path, because
        // Podcasts was unchecked.
        host.pause();
        assertEquals(new File(music, "Rock").getAbsolutePath(), Preferences.getString(app, "file_scan_folders_string", null));
        host.stop().destroy();
    }
}
