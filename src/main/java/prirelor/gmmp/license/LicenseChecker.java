package prirelor.gmmp.license;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Checks the copy's licence with the licence server. Status 256 means licensed, 0 not yet known or
 * refused. The server is not reachable from here: its stand-in always refuses (status 0x123,
 * not licensed), so the app runs as the unlicensed copy.
 */
public class LicenseChecker
{
    public static final int LICENSED = 256;
    public static final int NOT_LICENSED = 0x123;

    private int status = 0;

    public int getStatus() {
        return status;
    }

    /** Asks the server and reports on the main thread. */
    public void check(Context context, final LicenseCheckListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                status = 0;
                listener.onResult(false, status, NOT_LICENSED);
            }
        });
    }

    public void destroy(Context context) {
        status = 0;
    }
}
