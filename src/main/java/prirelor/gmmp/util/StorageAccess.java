/*
 * Writes go either to a directly writable file or through a document tree the user granted. The
 * tree's Uri is kept in a preference and mapped to files by volume name.
 */
package prirelor.gmmp.util;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Opens files for writing. A file the app may write is opened directly; one on a removable
 * volume goes through the storage folder the user granted (Storage Access Framework), which
 * requestAccess asks for and handleActivityResult keeps.
 */
public class StorageAccess {
    static final int REQUEST_TREE = 4200;
    private static final String PREF_TREE = "storage_access_tree";

    /**
     * Null when the file can't be written directly and no granted folder holds it.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static ParcelFileDescriptor openFileDescriptor(Context context, File file, String mode) throws FileNotFoundException {
        // A file the app can write is opened directly, with the mode string parsed, for example
        // "rw".
        if (file.canWrite()) {
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
        }
        String tree = Preferences.getString(context, PREF_TREE, null);
        if (tree == null) return null;
        Uri treeUri = Uri.parse(tree);
        String treeId = DocumentsContract.getTreeDocumentId(treeUri);
        // Tree ids have the form volume:path, and the volume keeps its colon, so "ABCD-1234:Music"
        // gives "ABCD-1234:". Without a colon the volume is empty.
        String volume = treeId.substring(0, treeId.indexOf(':') + 1);
        // The volume is taken to be mounted at /storage/ABCD-1234/, so only files under that root
        // are reachable this way.
        String root = "/storage/" + volume.replace(":", "/");
        if (!file.getAbsolutePath().startsWith(root)) return null;
        Uri document = DocumentsContract.buildDocumentUriUsingTree(treeUri,
                volume + file.getAbsolutePath().substring(root.length()));
        return context.getContentResolver().openFileDescriptor(document, mode);
    }

    /** Asks the user for a storage folder the app may write. */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static void requestAccess(Activity activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) return;
        // The result comes back to the activity's onActivityResult under REQUEST_TREE, to be
        // passed on to handleActivityResult.
        activity.startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), REQUEST_TREE);
    }

    /**
     * Keeps the folder the user granted. Returns true when the result was the answer to
     * requestAccess.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static boolean handleActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_TREE) return false;
        if (resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
            // A persistable read and write grant keeps access across restarts, and a new grant
            // replaces the stored tree.
            activity.getContentResolver().takePersistableUriPermission(data.getData(),
                    Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            Preferences.putString(activity, PREF_TREE, data.getData().toString());
        }
        // Returns true even when the user cancels, so the caller knows the result was consumed.
        return true;
    }
}
