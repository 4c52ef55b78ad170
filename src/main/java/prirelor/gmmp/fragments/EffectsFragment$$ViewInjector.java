/*
 * Connects the views of the effects fragment's layout to its fields and handlers with ButterKnife.
 * inject looks up each required view by resource ID, casts it to the field's type and stores it on
 * the fragment. It also attaches listener objects to the preset spinner and the five edit buttons.
 * reset clears the stored references. EffectsFragment calls inject after inflating its layout in
 * onCreateView and calls reset in onDestroyView.
 */
package prirelor.gmmp.fragments;

import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.ButterKnife.Finder;
import butterknife.ButterKnife.Injector;

import prirelor.gmmp.R;

public class EffectsFragment$$ViewInjector implements Injector<EffectsFragment>
{
    @Override
    public void inject(Finder finder, final EffectsFragment target, Object source)
    {
        // One local holds each looked-up view in turn, because a view that gets both a field and a
        // listener must be looked up only once. Each description string names the field or method,
        // so the error for a missing or wrongly typed view says which member needed it.
        View view;
        view = (View) finder.findRequiredView(source, R.id.switch_force_mono, "field 'm_ForceMonoSwitch'");
        target.m_ForceMonoSwitch = (CompoundButton) finder.castView(view, R.id.switch_force_mono, "field 'm_ForceMonoSwitch'");
        view = (View) finder.findRequiredView(source, R.id.switch_dsp_limiter, "field 'm_LimiterSwitch'");
        target.m_LimiterSwitch = (CompoundButton) finder.castView(view, R.id.switch_dsp_limiter, "field 'm_LimiterSwitch'");
        view = (View) finder.findRequiredView(source, R.id.switch_5band_equalizer, "field 'm_EqualizerSwitch'");
        target.m_EqualizerSwitch = (CompoundButton) finder.castView(view, R.id.switch_5band_equalizer, "field 'm_EqualizerSwitch'");
        view = (View) finder.findRequiredView(source, R.id.switch_auto_pitch_correction, "field 'm_PitchCorrectionSwitch'");
        target.m_PitchCorrectionSwitch = (CompoundButton) finder.castView(view, R.id.switch_auto_pitch_correction, "field 'm_PitchCorrectionSwitch'");
        view = (View) finder.findRequiredView(source, R.id.switch_bass_boost, "field 'm_BassBoostSwitch'");
        target.m_BassBoostSwitch = (CompoundButton) finder.castView(view, R.id.switch_bass_boost, "field 'm_BassBoostSwitch'");
        view = (View) finder.findRequiredView(source, R.id.label_tempo, "field 'm_TempoTextView'");
        target.m_TempoTextView = (TextView) finder.castView(view, R.id.label_tempo, "field 'm_TempoTextView'");
        view = (View) finder.findRequiredView(source, R.id.label_balance, "field 'm_BalanceTextView'");
        target.m_BalanceTextView = (TextView) finder.castView(view, R.id.label_balance, "field 'm_BalanceTextView'");
        view = (View) finder.findRequiredView(source, R.id.label_virtualizer, "field 'm_VirtualizerTextView'");
        target.m_VirtualizerTextView = (TextView) finder.castView(view, R.id.label_virtualizer, "field 'm_VirtualizerTextView'");
        view = (View) finder.findRequiredView(source, R.id.spinner_eq_presets, "field 'm_EQPresetSpinner' and method 'onEQPresetSelected'");
        // The spinner serves both the m_EQPresetSpinner field and onEQPresetSelected. The same
        // view therefore gets a field assignment and an item-selected listener that holds both
        // this injector and the target fragment.
        target.m_EQPresetSpinner = (Spinner) finder.castView(view, R.id.spinner_eq_presets, "field 'm_EQPresetSpinner'");
        ((AdapterView<?>) view).setOnItemSelectedListener(new EffectsPresetSelectedListener(this, target));
        // The balance button gets both a field and a click listener, like the spinner. The
        // listener is set on the uncast view, which works because setOnClickListener belongs to
        // View.
        view = (View) finder.findRequiredView(source, R.id.button_edit_balance, "field 'm_BalanceButton' and method 'onEditBalance'");
        target.m_BalanceButton = (ImageButton) finder.castView(view, R.id.button_edit_balance, "field 'm_BalanceButton'");
        view.setOnClickListener(new EffectsEditBalanceClickListener(this, target));
        // The save, edit-preset, tempo and virtualizer buttons have only click handlers. They are
        // found and given listeners, but no fragment field keeps them.
        view = (View) finder.findRequiredView(source, R.id.button_save_preset, "method 'onClickAddPreset'");
        view.setOnClickListener(new EffectsAddPresetClickListener(this, target));
        view = (View) finder.findRequiredView(source, R.id.button_edit_preset, "method 'onClickEditPreset'");
        view.setOnClickListener(new EffectsEditPresetClickListener(this, target));
        view = (View) finder.findRequiredView(source, R.id.button_edit_tempo, "method 'onEditTempo'");
        view.setOnClickListener(new EffectsEditTempoClickListener(this, target));
        view = (View) finder.findRequiredView(source, R.id.button_edit_virtualizer, "method 'onEditVirtualizer'");
        view.setOnClickListener(new EffectsEditVirtualizerClickListener(this, target));
        // The five equalizer rows are collected in declaration order into one list.
        // refreshEqualizer later shows or hides all of them together, depending on whether
        // equalizer settings are available.
        target.m_EQLayouts = ButterKnife.Finder.listOf(
            (View) finder.findRequiredView(source, R.id.layout_first_row, "field 'm_EQLayouts'"),
            (View) finder.findRequiredView(source, R.id.layout_second_row, "field 'm_EQLayouts'"),
            (View) finder.findRequiredView(source, R.id.layout_third_row, "field 'm_EQLayouts'"),
            (View) finder.findRequiredView(source, R.id.layout_fourth_row, "field 'm_EQLayouts'"),
            (View) finder.findRequiredView(source, R.id.layout_fifth_row, "field 'm_EQLayouts'")
        );
        // Five of these six views were already stored in their own fields above, so the list holds
        // the same view objects a second time. This lets refreshEqualizer enable or disable the
        // balance and DSP controls in one call.
        target.m_EQControls = ButterKnife.Finder.listOf(
            (View) finder.findRequiredView(source, R.id.label_balance_title, "field 'm_EQControls'"),
            (View) finder.findRequiredView(source, R.id.switch_dsp_limiter, "field 'm_EQControls'"),
            (View) finder.findRequiredView(source, R.id.label_balance, "field 'm_EQControls'"),
            (View) finder.findRequiredView(source, R.id.button_edit_balance, "field 'm_EQControls'"),
            (View) finder.findRequiredView(source, R.id.switch_auto_pitch_correction, "field 'm_EQControls'"),
            (View) finder.findRequiredView(source, R.id.switch_force_mono, "field 'm_EQControls'")
        );
    }

    @Override
    public void reset(EffectsFragment target) {
        // Only the field references are cleared here. Listeners attached by inject stay on the
        // views themselves, and the fragment must not touch these fields again until the next
        // inject.
        target.m_ForceMonoSwitch = null;
        target.m_LimiterSwitch = null;
        target.m_EqualizerSwitch = null;
        target.m_PitchCorrectionSwitch = null;
        target.m_BassBoostSwitch = null;
        target.m_TempoTextView = null;
        target.m_BalanceTextView = null;
        target.m_VirtualizerTextView = null;
        target.m_EQPresetSpinner = null;
        target.m_BalanceButton = null;
        target.m_EQLayouts = null;
        target.m_EQControls = null;
    }
}
