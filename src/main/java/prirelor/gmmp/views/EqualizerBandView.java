/*
 * Gives one equalizer band a slider row, with a label made from the band's index or frequency.
 * Every move stores the band's gain, and the gain is applied to the engine when the base class
 * asks for it.
 */
package prirelor.gmmp.views;

import android.content.Context;

import prirelor.gmmp.R;
import prirelor.gmmp.audio.EqualizerSettings;

/**
 * The slider of one band, in tenths of dB. With two bands only, they are named bass and treble
 * instead of by frequency.
 */
public class EqualizerBandView extends EqualizerSliderView {
    private final int band;

    public EqualizerBandView(Context context, int band, int min, int max, EqualizerSettings settings,
            boolean twoBandsOnly, boolean live) {
        // The slider opens on the band's stored gain, in tenths of dB.
        super(context, label(context, band, settings, twoBandsOnly), min, max, settings.getBandGain(band), settings, live);
        this.band = band;
    }

    private static String label(Context context, int band, EqualizerSettings settings, boolean twoBandsOnly) {
        if (twoBandsOnly) {
            // Band 0 is bass, and any other index is treble.
            return context.getString(band == 0 ? R.string.equalizer_band_bass : R.string.equalizer_band_treble);
        }
        int hz = settings.getBandFrequency(band);
        // 1000 Hz and up shows in kHz with one decimal, so 14000 gives 14.0 kHz and 910 stays 910
        // Hz.
        return hz >= 1000 ? String.format("%.1f kHz", hz / 1000d) : hz + " Hz";
    }

    @Override
    String format(int value) {
        return formatDb(value);
    }

    @Override
    void setValue(int value, boolean apply) {
        // The gain is stored on every move; apply only decides whether settings.apply runs, so a
        // non-live slider stores each move and applies once on release.
        settings.setBandGain(band, value);
        if (apply) {
            settings.apply();
        }
    }
}
