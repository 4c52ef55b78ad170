/*
 * Reports a failed tag write using the path carried by the exception. Only on Lollipop or later,
 * and only when that file is not writable, does it also start the storage access request.
 */
package prirelor.gmmp.activities;

import android.os.Build;
import android.widget.Toast;

import prirelor.gmmp.R;
import prirelor.gmmp.errors.TagWriteException;
import prirelor.gmmp.util.StorageAccess;

import java.io.File;

/**
 * Tells the user a file's tags could not be written. When the app may not write the file, it
 * asks for a storage folder that holds it; the answer comes back in onActivityResult.
 */
class TagErrorRunnable implements Runnable {
    private final TagEditorActivity act;
    private final TagWriteException exception;

    TagErrorRunnable(TagEditorActivity act, TagWriteException exception) {
        this.act = act;
        this.exception = exception;
    }

    @Override
    public void run() {
        Toast.makeText(act, act.getString(R.string.tag_write_error, exception.getPath()), Toast.LENGTH_LONG).show();
        // Folder grants through the storage framework exist from Lollipop on; a file that is
        // writable yet still failed gets only the message.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && !new File(exception.getPath()).canWrite()) {
            StorageAccess.requestAccess(act);
        }
    }
}
