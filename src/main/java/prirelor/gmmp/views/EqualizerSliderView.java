/*
 * Lays out a label, a SeekBar and a value text side by side with weights 1:3:1. Every progress
 * change passes through onProgressChanged to the subclass's format and setValue, offset by min. A
 * subclass decides what storing and applying mean. apply is the live flag during a move and always
 * true on release.
 */
package prirelor.gmmp.views;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import prirelor.gmmp.audio.EqualizerSettings;

/**
 * One labelled slider row of the equalizer editor, from min to max. A live row puts each move on
 * the engine at once; otherwise the engine gets the value when the slider is let go.
 */
abstract class EqualizerSliderView extends LinearLayout implements SeekBar.OnSeekBarChangeListener {
    protected final EqualizerSettings settings;
    private final int min;
    private final boolean live;
    private final TextView valueView;
    final SeekBar seekBar;

    EqualizerSliderView(Context context, String label, int min, int max, int value, EqualizerSettings settings, boolean live) {
        super(context);
        this.settings = settings;
        this.min = min;
        this.live = live;
        TextView labelView = new TextView(context);
        labelView.setText(label);
        addView(labelView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        seekBar = new SeekBar(context);
        // SeekBar progress starts at 0, so the range is shifted: a min of -120 and a max of 120
        // give progress 0..240, and a value of 45 becomes progress 165.
        seekBar.setMax(max - min);
        seekBar.setProgress(value - min);
        addView(seekBar, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 3));
        valueView = new TextView(context);
        // format is called here, before the subclass constructor has set its own fields, so a
        // subclass's format must not depend on them.
        valueView.setText(format(value));
        addView(valueView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        // The listener is attached after the initial progress is set, so building the row calls
        // setValue on nothing.
        seekBar.setOnSeekBarChangeListener(this);
    }

    abstract String format(int value);

    /** Stores the value on the engine, and applies it when apply is set. */
    abstract void setValue(int value, boolean apply);

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // This runs for code changes as well as user moves, since fromUser is not checked.
        valueView.setText(format(progress + min));
        setValue(progress + min, live);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // The release always applies, so a live slider applies its final value a second time here.
        setValue(seekBar.getProgress() + min, true);
    }

    static String formatDb(int tenths) {
        // The sign is always shown: 45 tenths prints +4.5 dB, and 0 prints +0.0 dB.
        return String.format("%+.1f dB", tenths / 10d);
    }
}
