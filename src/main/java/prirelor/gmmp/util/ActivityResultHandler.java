/*
 * Gives the default folder list for scanning: only the external storage root's absolute path, so
 * the list has one entry and no separator.
 */
package prirelor.gmmp.util;

import android.content.Context;
import android.os.Environment;

public class ActivityResultHandler
{
    /** The folders scanned when none are set, "|"-separated: the external storage. */
    public static String getDefaultFolders(Context context) {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }
}
