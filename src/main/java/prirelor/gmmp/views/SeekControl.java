/*
 * A vertical layout with a centred time label above a SeekBar. The bar's progress is the position
 * in seconds. Every change rewrites the label through FileTypeChecker.formatTime, and getValue
 * returns the progress as the choice.
 */
package prirelor.gmmp.views;

import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import prirelor.gmmp.util.FileTypeChecker;

/**
 * The seek dialog's content: a bar over the track's seconds and the time it points at.
 */
public class SeekControl extends LinearLayout
{
    private final SeekBar seekBar;
    private final TextView timeLabel;

    public SeekControl(Context context, int currentSec, int totalSec) {
        super(context);
        setOrientation(VERTICAL);

        timeLabel = new TextView(context);
        timeLabel.setGravity(Gravity.CENTER);
        addView(timeLabel, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        seekBar = new SeekBar(context);
        // The bar counts whole seconds from 0 to totalSec, so the progress is the position itself.
        seekBar.setMax(totalSec);
        seekBar.setProgress(currentSec);
        addView(seekBar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        // The label is set here because setProgress ran before the listener was attached and
        // reached no listener.
        timeLabel.setText(FileTypeChecker.formatTime(currentSec));
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                // This runs on every change, from code or from the user, so the label always
                // matches the bar.
                timeLabel.setText(FileTypeChecker.formatTime(progress));
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
            }
        });
    }

    /** The chosen position in seconds. */
    public int getValue() {
        return seekBar.getProgress();
    }
}
