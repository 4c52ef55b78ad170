package prirelor.gmmp.data.scanner;

import android.app.IntentService;
import android.content.Intent;

/**
 * Placeholder for the first-commit FileScanService (branch data brings it into the build): only
 * the class MusicService sends its quick-scan intent to. Delete this file when that branch lands.
 */
public class FileScanService extends IntentService {
    public FileScanService() {
        super("FileScanService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }
}
