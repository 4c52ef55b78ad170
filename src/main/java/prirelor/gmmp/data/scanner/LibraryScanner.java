/*
 * Starts the automatic library scan through FileScanService, with no notification, when the
 * scanner_initial_scan preference is true. Otherwise constructing it only keeps the application
 * context.
 */
package prirelor.gmmp.data.scanner;

import android.content.Context;
import android.content.Intent;

import prirelor.gmmp.util.Preferences;

/**
 * The library scanner the player service holds for its life: when the service starts it starts
 * the quiet auto scan of the scan folders, once the first scan has been set.
 */
public class LibraryScanner
{
    private Context context;

    public LibraryScanner(Context context) {
        this.context = context.getApplicationContext();

        if (Preferences.getBoolean(this.context, "scanner_initial_scan", false)) {
            Intent intent = new Intent(this.context, FileScanService.class);
            intent.setAction("prirelor.gmmp.filescanservice.auto_scan");
            intent.putExtra("show_notification", false);
            this.context.startService(intent);
        }
    }

    public void release() {
        // Only drops the context reference; nothing is stopped here.
        context = null;
    }
}
