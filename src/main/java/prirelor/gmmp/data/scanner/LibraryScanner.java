package prirelor.gmmp.data.scanner;

import android.content.Context;

/**
 * The library scanner the player service holds for its life; the service only creates and
 * releases it.
 */
public class LibraryScanner
{
    private Context context;

    public LibraryScanner(Context context) {
        this.context = context.getApplicationContext();
    }

    public void release() {
        context = null;
    }
}
