/*
 * Runs when the number picker returns a value. The engine gets the new balance only if it differs
 * from the one the dialog opened with, and then the label is rewritten.
 */
package prirelor.gmmp.fragments;

import prirelor.gmmp.R;
import prirelor.gmmp.audio.EqualizerSettings;
import prirelor.gmmp.util.ActivityUtils;

/**
 * The balance picked in percent (-100 left to 100 right) goes to the engine as -1 to 1, and the
 * label shows it as the page does.
 */
class EffectsBalanceDialogListener implements ActivityUtils.NumberPickerListener {
    private final EffectsFragment fragment;
    private final EqualizerSettings settings;
    private final double oldBalance;

    EffectsBalanceDialogListener(EffectsFragment fragment, EqualizerSettings settings, double oldBalance) {
        this.fragment = fragment;
        this.settings = settings;
        this.oldBalance = oldBalance;
    }

    @Override
    public void onValueSelected(double value) {
        // For example, 25 gives 0.25; if oldBalance is already 0.25, nothing is set.
        if (value / 100.0 != oldBalance) {
            settings.setBalance(value / 100.0);
        }
        // When the page has no views left, the balance has already been applied and only the label
        // is skipped.
        if (fragment.m_BalanceTextView == null) {
            return;
        }
        // The cast truncates toward zero, so 12.7 gives 12.
        int percent = (int) value;
        String text = fragment.getString(R.string.equalizer_balance_zero);
        // For example, -40 shows the left label followed by 40%, 40 shows the right label, and 0
        // shows only the zero label.
        if (percent != 0) {
            text = String.format("%s %d%%", fragment.getString(percent < 0 ? R.string.equalizer_balance_left
                    : R.string.equalizer_balance_right), Math.abs(percent));
        }
        fragment.m_BalanceTextView.setText(text);
    }
}
