/*
 * Maps the stored balance of -1..1 to a whole-percent slider and back, and shows the value with a
 * percent sign.
 */
package prirelor.gmmp.views;

import android.content.Context;

import prirelor.gmmp.R;
import prirelor.gmmp.audio.EqualizerSettings;

/**
 * The balance slider, from -100 (left) to 100 (right) percent; the engine takes -1 to 1.
 */
public class BalanceView extends EqualizerSliderView {
    public BalanceView(Context context, EqualizerSettings settings, boolean live) {
        // The stored balance is scaled to whole percent, so -0.5 opens the slider at -50.
        super(context, context.getString(R.string.label_equalizer_balance), -100, 100,
                (int) Math.round(settings.getBalance() * 100), settings, live);
    }

    @Override
    String format(int value) {
        return value + "%";
    }

    @Override
    void setValue(int value, boolean apply) {
        // Only an applied value reaches the engine: a move on a non-live slider changes only the
        // shown text, and the release then stores it, 37 as 0.37.
        if (apply) {
            settings.setBalance(value / 100d);
        }
    }
}
