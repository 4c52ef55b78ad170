/*
 * A timer task that turns each tick into at most one pending main-thread message, using
 * MediaControlView's timerPending flag. UpdateHandler clears that flag.
 */
package prirelor.gmmp.views;

import android.os.Handler;

import java.util.TimerTask;

/**
 * The control bar's timer tick: asks the main thread for one update at a time, none while the
 * seek bar is being dragged.
 */
public class ProgressTask extends TimerTask
{
    private final MediaControlView view;

    public ProgressTask(MediaControlView view) {
        this.view = view;
    }

    @Override
    public void run() {
        Handler handler = view.uiHandler;
        // The handler is read once, so the null check and the send use the same one; a null
        // dragging counts as not dragging.
        if (!view.timerPending && handler != null && !Boolean.TRUE.equals(view.dragging)) {
            // Set before sending, so later ticks send nothing until the handler clears it.
            view.timerPending = true;
            handler.sendEmptyMessage(0);
        }
    }
}
