/*
 * Loads the stored folder list once in onCreate into a set of absolute paths. Every adapter built
 * while browsing gets that same set, so the checks carry over from folder to folder. Each
 * showFolder call swaps in a new adapter: a go-up placeholder row first, then the folder's sorted
 * visible subfolders. onPause writes the set back as one sorted string.
 */
package prirelor.gmmp.fragments;

import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import prirelor.gmmp.R;
import prirelor.gmmp.adapters.FolderSelectAdapter;
import prirelor.gmmp.util.FileSorter;
import prirelor.gmmp.util.FileUtils;
import prirelor.gmmp.util.Preferences;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

/**
 * The folder picker: the subfolders of one folder with a check box each, starting at the external
 * storage. A row opens its folder, the top row goes up. The checked folders are stored in the
 * "pref" argument, '|'-separated (its "pref_default" until then), when the screen is left.
 */
public class FolderSelectFragment extends ListFragment {
    private String prefKey;
    private HashSet<String> selectedPaths;
    private File currentFolder;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefKey = getArguments().getString("pref");
        String defaultValue = getArguments().getString("pref_default", "");
        String stored = Preferences.getString(getActivity(), prefKey, defaultValue);
        // A stored value that is present but empty also falls back to the default. So unchecking
        // every folder and leaving the screen brings the default list back the next time.
        if (stored.equals("")) {
            stored = defaultValue;
        }
        selectedPaths = new HashSet<>();
        // Each folder is stored by its absolute path, so a path listed twice in the stored string
        // becomes one set entry.
        for (File folder : FileUtils.parseFolders(stored)) {
            selectedPaths.add(folder.getAbsolutePath());
        }
        // Browsing always starts at the external storage root, whatever folders are checked. A
        // re-created fragment starts there again as well.
        currentFolder = Environment.getExternalStorageDirectory();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_folder_select, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        showFolder(currentFolder);
    }

    private void showFolder(File folder) {
        currentFolder = folder;
        ArrayList<File> folders = new ArrayList<>();
        // Position 0 is a placeholder File with an empty path that stands for the go-up row.
        // onListItemClick recognises it by its position, not by its value.
        folders.add(new File(""));
        // listFiles returns null for an unreadable folder or on an I/O error. Only the go-up row
        // shows then.
        File[] children = folder.listFiles();
        if (children != null) {
            ArrayList<File> subfolders = new ArrayList<>();
            for (File child : children) {
                if (child.isDirectory() && !child.isHidden()) {
                    subfolders.add(child);
                }
            }
            // Only the subfolders are sorted, so the go-up row stays first. FileSorter.release is
            // called right after the sort.
            Collections.sort(subfolders, FileSorter.getComparator());
            FileSorter.release();
            folders.addAll(subfolders);
        }
        // Each folder gets a new adapter, and all of them share the one selectedPaths set.
        setListAdapter(new FolderSelectAdapter(getActivity(), folders, selectedPaths));
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        if (position == 0) {
            // At the file system root getParentFile is null, so the go-up row does nothing there.
            if (currentFolder.getParentFile() != null) {
                showFolder(currentFolder.getParentFile());
            }
        } else {
            // Any other row holds a subfolder File. Opening it does not change its check state.
            showFolder((File) l.getItemAtPosition(position));
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saving on every pause covers leaving the screen by back, home or another screen.
        save();
    }

    /**
     * The checked folders in path order.
     */
    void save() {
        String[] paths = selectedPaths.toArray(new String[0]);
        // Sorting gives a fixed order: checking /b and then /a still stores "/a|/b".
        Arrays.sort(paths);
        StringBuilder value = new StringBuilder();
        for (String path : paths) {
            // The separator goes before every path except the first, so an empty set stores an
            // empty string.
            if (value.length() > 0) {
                value.append('|');
            }
            value.append(path);
        }
        Preferences.putString(getActivity(), prefKey, value.toString());
    }
}
