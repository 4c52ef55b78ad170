/*
 * Clears the view's timerPending flag and runs its progress update on the main looper for each
 * message sent by ProgressTask.
 */
package prirelor.gmmp.views;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Runs the control bar's progress update on the main thread when ProgressTask asks for it.
 */
public class UpdateHandler extends Handler
{
    private final MediaControlView view;

    public UpdateHandler(MediaControlView view) {
        // Bound to the main looper, so the update runs on the UI thread whichever thread sends.
        super(Looper.getMainLooper());
        this.view = view;
    }

    @Override
    public void handleMessage(Message msg) {
        // The flag is cleared before the update, so the next timer tick may ask again.
        view.timerPending = false;
        view.updateProgress();
    }
}
