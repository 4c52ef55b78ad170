/*
 * Runs a licence check as a task posted to the main thread's queue, keeps the outcome in status,
 * and hands it to the listener. The call returns before the check runs. Until the check runs, and
 * again after destroy, getStatus reports 0.
 */
package prirelor.gmmp.license;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import prirelor.gmmp.licensing.LicenseServer;

/**
 * Checks the copy's licence with the licence server. Status 256 means licensed, 0 not yet known or
 * refused; the reason reported is the server's answer. The server is not reachable from here: its
 * stand-in always refuses, so the app runs as the unlicensed copy.
 */
public class LicenseChecker
{
    public static final int LICENSED = 256;

    private int status = 0;

    public int getStatus() {
        return status;
    }

    /** Asks the server and reports on the main thread. */
    public void check(final Context context, final LicenseCheckListener listener) {
        // The check runs later, on the main looper. The listener is therefore always called on the
        // main thread, even when check is called from a worker.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                int answer = LicenseServer.check(context.getPackageName());
                // Any answer other than LicenseServer.LICENSED leaves status at 0, so onResult's
                // allowed flag is true only for a LICENSED answer.
                status = (answer == LicenseServer.LICENSED) ? LICENSED : 0;
                listener.onResult(status == LICENSED, status, answer);
            }
        });
    }

    public void destroy(Context context) {
        status = 0;
    }
}
