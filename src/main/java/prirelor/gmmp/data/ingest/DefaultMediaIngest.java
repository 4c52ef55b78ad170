/*
 * Adds nothing to MediaLibraryIngest; the constructor only passes the context up.
 */
package prirelor.gmmp.data.ingest;

import android.content.Context;

/**
 * The MediaIngest the tag editor uses: the app's own library database.
 */
public class DefaultMediaIngest extends MediaLibraryIngest
{
    public DefaultMediaIngest(Context context) {
        super(context);
    }
}
