/*
 * Sets the view's dragging flag while a finger is on the bar. On release it turns the bar's
 * progress into milliseconds, asks the service to seek, and records the target and a frame count
 * on the view.
 */
package prirelor.gmmp.views;

import android.widget.SeekBar;

import prirelor.gmmp.core.MusicService;

/**
 * Seeks when the user lets go of the control bar's seek bar. While the finger is down the bar is
 * left alone by the update timer; after the seek the target shows until playback reaches it.
 */
public class SeekBarListener implements SeekBar.OnSeekBarChangeListener
{
    private final MediaControlView view;

    public SeekBarListener(MediaControlView view) {
        this.view = view;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        view.dragging = true;
    }

    /** Progress is in thousandths of the track: 500 of a 240 s track seeks to 120000 ms. */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        view.dragging = false;

        MusicService service = view.serviceHelper.getService();
        // With no service, the release seeks nothing and leaves seekTarget and pendingSeekFrames
        // as they were.
        if (service != null) {
            // The product is cut to an int, so any fraction of a millisecond is dropped.
            int target = (int) (seekBar.getProgress() / 1000.0 * service.getDuration());
            service.postSeekAction(target);
            view.seekTarget = target;
            // The frame count is set together with the target, and the view reads both.
            view.pendingSeekFrames = 4;
        }
    }
}
