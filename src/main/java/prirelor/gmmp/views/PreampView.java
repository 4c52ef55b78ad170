package prirelor.gmmp.views;

import android.content.Context;

import prirelor.gmmp.R;
import prirelor.gmmp.audio.EqualizerSettings;

/**
 * The preamp slider, in tenths of dB; the engine takes dB.
 */
public class PreampView extends EqualizerSliderView {
    /**
     * Maps the stored preamp in dB to a slider in tenths of dB, and writes it back only when the
     * value is applied.
     */
    public PreampView(Context context, int min, int max, EqualizerSettings settings, boolean live) {
        // Stored dB is scaled to tenths and rounded, so 2.0 dB opens the slider at 20.
        super(context, context.getString(R.string.equalizer_preamp), min, max,
                (int) Math.round(settings.getPreamp() * 10), settings, live);
    }

    @Override
    String format(int value) {
        return formatDb(value);
    }

    @Override
    void setValue(int value, boolean apply) {
        // Moves that are not applied only change the text; an applied value is divided back, so 35
        // stores 3.5 dB.
        if (apply) {
            settings.setPreamp(value / 10d);
        }
    }
}
