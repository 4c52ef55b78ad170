/*
 * Audio-effects page that shows switches tied to boolean preferences, tempo and virtualizer values
 * read from integer preferences, and an equalizer preset spinner plus balance label that come from
 * the music service's EqualizerSettings. onCreateView inflates the layout and injects the views.
 * onActivityCreated takes the service binder from MainActivity, fills the controls and registers a
 * preference listener. onStart and onStop add and remove this fragment as a service listener, so
 * onServiceConnected can refresh the equalizer part once the views exist. loadPresetList and
 * onEQPresetSelected share the ignoreNextSelection and flatPresetSelected flags. The edit buttons
 * open number pickers or EqualizerActivity, and their listener objects receive this fragment.
 */
package prirelor.gmmp.fragments;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.InjectViews;
import butterknife.OnClick;
import butterknife.OnItemSelected;

import prirelor.gmmp.R;
import prirelor.gmmp.activities.EqualizerActivity;
import prirelor.gmmp.activities.MainActivity;
import prirelor.gmmp.audio.EqualizerSettings;
import prirelor.gmmp.core.MusicService;
import prirelor.gmmp.core.MusicServiceBinder;
import prirelor.gmmp.core.MusicServiceListener;
import prirelor.gmmp.loaders.LoaderRegistry;
import prirelor.gmmp.theme.ThemeManager;
import prirelor.gmmp.theme.ViewInflater;
import prirelor.gmmp.util.ActivityUtils;
import prirelor.gmmp.util.FileTypeChecker;
import prirelor.gmmp.util.Logger;
import prirelor.gmmp.util.Preferences;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class EffectsFragment extends Fragment implements MusicServiceListener, NavigationFragment {
    /**
     * Applied to m_EQLayouts with View.VISIBLE or View.GONE in refreshEqualizer.
     */
    private static final ButterKnife.Setter layoutVisibilitySetter = new EffectsVisibilitySetter();
    /**
     * Applied to m_EQControls with the equalizer's enabled state. It has package access rather
     * than private.
     */
    static final ButterKnife.Setter enabledSetter = new EffectsEnabledSetter();
    // Cached preset list, only kept on API level 18.
    private static String[] presetNames = null;
    /**
     * Set in onCreateView and nulled in onDestroyView, so onServiceConnected can tell whether
     * views exist.
     */
    protected View rootView;
    private MusicServiceBinder serviceBinder;
    /**
     * Set just before loadPresetList selects the active preset in code. The callback that follows
     * then updates flatPresetSelected without reloading or resetting a preset the settings already
     * hold.
     */
    private boolean ignoreNextSelection;
    /**
     * Records whether the spinner shows the flat entry, so onClickEditPreset sends the flat label
     * instead of the spinner item.
     */
    private boolean flatPresetSelected = false;
    /**
     * Registered in onActivityCreated and unregistered in onDestroyView. onDestroy then drops the
     * reference.
     */
    private OnSharedPreferenceChangeListener preferenceListener = new EffectsPreferenceChangeListener(this);
    /**
     * The fields below are filled by ButterKnife.inject in onCreateView and are null after reset
     * in onDestroyView.
     */
    @InjectView(R.id.switch_force_mono)
    CompoundButton m_ForceMonoSwitch;
    @InjectView(R.id.switch_dsp_limiter)
    CompoundButton m_LimiterSwitch;
    @InjectView(R.id.switch_5band_equalizer)
    CompoundButton m_EqualizerSwitch;
    @InjectView(R.id.switch_auto_pitch_correction)
    CompoundButton m_PitchCorrectionSwitch;
    @InjectView(R.id.switch_bass_boost)
    CompoundButton m_BassBoostSwitch;
    @InjectView(R.id.label_tempo)
    TextView m_TempoTextView;
    @InjectView(R.id.label_balance)
    TextView m_BalanceTextView;
    @InjectView(R.id.label_virtualizer)
    TextView m_VirtualizerTextView;
    @InjectView(R.id.spinner_eq_presets)
    Spinner m_EQPresetSpinner;
    @InjectView(R.id.button_edit_balance)
    ImageButton m_BalanceButton;
    @InjectViews({R.id.layout_first_row, R.id.layout_second_row, R.id.layout_third_row, R.id.layout_fourth_row,
            R.id.layout_fifth_row})
    List m_EQLayouts;
    @InjectViews({R.id.label_balance_title, R.id.switch_dsp_limiter, R.id.label_balance, R.id.button_edit_balance,
            R.id.switch_auto_pitch_correction, R.id.switch_force_mono})
    List m_EQControls;

    /**
     * Treats balance as a fraction of full scale and turns it into a whole percent by truncation.
     * For example, -0.25 becomes -25, which shows as the left label followed by 25%, while 0.004
     * becomes 0 and shows the zero label.
     */
    private String formatBalance(double balance) {
        return formatBalance((int) (balance * 100d));
    }

    /**
     * The sign chooses the left, right or centre label, and the magnitude is printed after it. For
     * example, 40 gives the right label followed by 40%.
     */
    private String formatBalance(int percent) {
        Activity activity = getActivity();

        if (percent == 0) {
            return activity.getString(R.string.equalizer_balance_zero);
        }
        else if (percent < 0) {
            return String.format("%s %d%%", activity.getString(R.string.equalizer_balance_left), Math.abs(percent));
        }
        else {
            return String.format("%s %d%%", activity.getString(R.string.equalizer_balance_right), Math.abs(percent));
        }
    }

    @Override
    public void onPageSelected() {
    }

    @Override
    public void onNewIntent(Intent intent) {

    }

    @Override
    public void onPrepareMenu(Menu menu) {
    }

    /**
     * The stored value is loaded before the listener is attached, so the initial setChecked does
     * not reach the new listener. The listener receives the same key and default that were used
     * for reading.
     */
    private void bindPreference(CompoundButton control, String key, boolean defaultValue) {
        control.setChecked(Preferences.getBoolean(getActivity(), key, defaultValue));
        control.setOnCheckedChangeListener(new EffectsPreferenceSwitchListener(this, key, defaultValue));
    }

    @Override
    public void onPageShown() {

    }

    @Override
    public void onPageHidden() {

    }

    @Override
    public String getTitle() {
        // A stored quick-navigation name overrides the default effects label.
        return Preferences.getString(getActivity(), "ui_quicknav_name_8", getString(R
                .string.label_nav_effects));
    }

    /**
     * Returns null while there is no binder or the binder has no service yet. Every caller here
     * checks for null before using the result.
     */
    final EqualizerSettings getEqualizerSettings() {
        EqualizerSettings settings = null;

        if (serviceBinder != null) {
            MusicService service = serviceBinder.getService();
            if (service != null) {
                settings = service.getEqualizerSettings();
            }
        }

        return settings;
    }

    /**
     * If a static preset list is cached, the spinner is filled right away, before the service is
     * reached. refreshEqualizer later replaces that adapter.
     */
    private void initControls() {
        m_EQPresetSpinner.setPrompt(getString(R.string.label_equalizer_title));
        if (presetNames != null) {
            ArrayAdapter adapter = new ArrayAdapter(getActivity(), R.layout.spinner_item, presetNames);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            m_EQPresetSpinner.setAdapter(adapter);
        }

        // Bind switches to their preferences.
        bindPreference(m_ForceMonoSwitch, "audio_force_mono", false);
        bindPreference(m_LimiterSwitch, "audio_dsp_limiter_enabled", true);
        bindPreference(m_PitchCorrectionSwitch, "audio_auto_pitch_correction", false);
        bindPreference(m_BassBoostSwitch, "audio_bass_boost", false);

        // Load tempo and virtualizer.
        int tempo =
                Preferences.getInt(getActivity(), "audio_playback_tempo", 100);
        // Virtualizer strength is stored from 0 to 1000 and shown divided by 10. For example, 750
        // shows as "75%", while tempo 100 shows as "100%".
        short strength = (short) Preferences.getInt(getActivity(), "audio_virtualizer", 0);

        m_TempoTextView.setText(String.format("%d%%", tempo));
        m_VirtualizerTextView.setText(String.format("%d%%", strength / 10));

        // Without service settings the equalizer part stays as inflated until onServiceConnected
        // calls refreshEqualizer.
        if (getEqualizerSettings() != null) {
            refreshEqualizer();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The host must be MainActivity, or this cast throws. The binder has to be set here
        // because onStart uses it right after this callback.
        serviceBinder = ((MainActivity) getActivity()).getServiceBinder();

        initControls();

        Preferences.registerListener(getActivity(), preferenceListener);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @OnClick(R.id.button_save_preset)
    protected void onClickAddPreset() {
        Intent showEQ = new Intent(getActivity(), EqualizerActivity.class);
        // With FLAG_ACTIVITY_NO_HISTORY the equalizer screen is not kept on the back stack once
        // the user leaves it. This launch carries no preset extra.
        showEQ.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        startActivity(showEQ);
    }

    @OnClick(R.id.button_edit_preset)
    protected void onClickEditPreset() {
        String currentPreset;

        if (flatPresetSelected) {
            // The flat entry is named from the string resource, matching what loadPresetList put
            // at index 0.
            currentPreset = getActivity().getString(R.string.label_equalizer_flat);
        }
        else {
            currentPreset = (String) m_EQPresetSpinner.getSelectedItem();
        }

        Intent showEq = new Intent(getActivity(), EqualizerActivity.class);
        showEq.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        showEq.putExtra("preset", currentPreset);
        startActivity(showEq);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated with no parent, so the container argument is not used.
        rootView = ViewInflater.inflate(getActivity(), R.layout.fragment_effects, null, false);
        ButterKnife.inject(this, rootView);

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        serviceBinder = null;
        preferenceListener = null;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        ButterKnife.reset(this);
        rootView = null;

        // Unregistering happens here, before onDestroy nulls preferenceListener.
        Preferences.unregisterListener(getActivity(), preferenceListener);
    }

    @OnItemSelected(R.id.spinner_eq_presets)
    protected void onEQPresetSelected(AdapterView<?> adapter, View view, int position, long id) {
        // When the service is not yet connected, selections are dropped and flatPresetSelected
        // keeps its old value.
        EqualizerSettings settings = getEqualizerSettings();

        if (settings != null) {
            try {
                String preset = (String) adapter.getItemAtPosition(position);
                // This name must match the first entry that loadPresetList adds. Otherwise the
                // flat entry would be loaded as a preset file.
                flatPresetSelected = preset.equals(getString(R.string.label_equalizer_flat));

                // For example, if loadPresetList selected index 2 with the flag set, this call
                // records flatPresetSelected as false, clears the flag and returns without calling
                // loadPreset.
                if (ignoreNextSelection) {
                    ignoreNextSelection = false;
                    return;
                }

                if (flatPresetSelected) {
                    settings.resetToFlat();
                }
                else {
                    settings.loadPreset(preset);
                    settings.setCurrentPreset(preset);
                }

                // The balance is read again after the preset change, so the label shows the
                // balance the settings now hold.
                m_BalanceTextView.setText(formatBalance(settings.getBalance()));
            }
            catch (Exception e) {
                // Any failure while reading the item or loading the preset is logged, and the
                // selection is left as it is.
                Logger.logException("EffectsFragment", e);
            }
        }
    }

    @OnClick(R.id.button_edit_balance)
    protected void onEditBalance() {
        final EqualizerSettings settings = getEqualizerSettings();

        if (settings != null) {
            double balance = settings.getBalance();
            // The picker works in percent from -100 to 100 in steps of 5. For example, balance 0.3
            // opens at 30 with the right label and 30% as its subtitle. The listener also receives
            // the settings and the starting balance.
            ActivityUtils.showNumberPicker(getActivity(), new EffectsBalanceDialogListener(this, settings, balance), -100,
                    100, 5, (int) (balance
                    * 100), R.string.label_equalizer_balance, formatBalance(balance));
        }
    }

    @OnClick(R.id.button_edit_tempo)
    protected void onEditTempo() {
        int tempo =
                Preferences.getInt(getActivity(), "audio_playback_tempo", 100);
        // Tempo is a percentage from 50 to 200 in steps of 5, and the subtitle shows it as a speed
        // factor. For example, 125 shows "1.25x".
        ActivityUtils.showNumberPicker(getActivity(), new EffectsTempoDialogListener(this, tempo), 50, 200, 5, tempo,
                R.string
                        .label_equalizer_playback_tempo,
                String.format("%.2fx", tempo / 100d));
    }

    @OnClick(R.id.button_edit_virtualizer)
    protected void onEditVirtualizer() {
        int strength =
                Preferences.getInt(getActivity(), "audio_virtualizer", 0);
        // Strength ranges from 0 to 1000 in steps of 50, and the subtitle shows a tenth of it. For
        // example, 500 shows "50%".
        ActivityUtils.showNumberPicker(getActivity(), new EffectsVirtualizerDialogListener(this, strength), 0, 1000,
                50, strength, R.string
                        .label_equalizer_virtualizer,
                String.format("%d%%", strength / 10));

        ActivityUtils.onSliderDialogShown(getActivity());
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning false leaves every key event unconsumed.
        return false;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * The switch state is set before its listener is attached, so refreshing does not fire the
     * listener. The rows are visible only when the settings report themselves available. The DSP
     * and balance controls, and the balance button, follow the enabled state.
     */
    private void refreshEqualizer() {
        EqualizerSettings settings = getEqualizerSettings();

        if (settings != null) {
            m_EqualizerSwitch.setChecked(settings.isEnabled());
            m_EqualizerSwitch.setOnCheckedChangeListener(new EffectsEqualizerSwitchListener(this));

            loadPresetList();

            m_BalanceTextView.setText(formatBalance(settings.getBalance()));

            if (settings.isAvailable()) {
                ButterKnife.apply(m_EQLayouts, layoutVisibilitySetter, View.VISIBLE);
            }
            else {
                ButterKnife.apply(m_EQLayouts, layoutVisibilitySetter, View.GONE);
            }

            boolean enabled = settings.isEnabled();
            ButterKnife.apply(m_EQControls, enabledSetter, enabled);
            ViewInflater.setButtonEnabled(m_BalanceButton, enabled);
        }
    }

    @Override
    public void onServiceConnected(MusicService service) {
        // The service can connect before the views exist or after they are reset. In those cases
        // initControls performs the refresh once the views are injected.
        if ((serviceBinder == null) || (rootView == null) || (m_EqualizerSwitch == null)) {
            return;
        }

        refreshEqualizer();
    }

    @Override
    public void registerLoaders(LoaderRegistry registry) {
        registry.register(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Depends on onActivityCreated having already set serviceBinder. onStop removes the same
        // listener.
        serviceBinder.addListener(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        serviceBinder.removeListener(this);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every touch event is reported as handled.
        return true;
    }

    /**
     * Builds the spinner list with the flat label at index 0 and preset file names, without
     * extensions, from index 1 on. For example, if the files are Rock and Jazz and the current
     * preset is Jazz, the list is flat, Rock, Jazz and the selection is 2. With no match the
     * selection stays at 0, and with duplicate names the last match wins.
     */
    private void loadPresetList() {
        EqualizerSettings settings = getEqualizerSettings();
        if (settings == null) {
            return;
        }

        try {
            String activePreset = settings.getCurrentPreset();
            File[] presets = settings.getPresetFiles();
            String[] values;
            int presetIndex = 0;
            int activePresetIndex = 0;

            List<String> presetNames = new ArrayList<>();
            presetNames.add(getString(R.string.label_equalizer_flat));

            if (presets != null) {
                presetIndex = 1;
                for (File preset : presets) {
                    String presetName = FileTypeChecker.removeExtension(preset.getName());

                    if (presetName.equals(activePreset)) {
                        activePresetIndex = presetIndex;
                    }
                    presetNames.add(presetName);
                    ++presetIndex;
                }
            }
            else {
                // A null file array leaves only the flat entry in the list.
                Logger.error("EffectsFragment", "Cannot find any equalizer presets");
            }

            values = presetNames.toArray(new String[presetNames.size()]);

            // The adapter uses the theme manager's context rather than the activity, so its items
            // follow the current theme.
            ArrayAdapter adapter = new ArrayAdapter(ThemeManager.getInstance().getThemedContext(), R.layout.spinner_item,
                    values);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            m_EQPresetSpinner.setAdapter(adapter);

            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN_MR2) {
                // Keeping these values in a static field lets a later instance's initControls fill
                // the spinner before the service is reached.
                EffectsFragment.presetNames = values;
            }

            if (activePresetIndex < 0) {
                return;
            }
            // setSelection fires onEQPresetSelected, and the flag makes that callback skip
            // reloading a preset that is already current.
            ignoreNextSelection = true;
            m_EQPresetSpinner.setSelection(activePresetIndex, true);
        }
        catch (Exception e) {
            Logger.logException("EffectsFragment", e);
        }
    }
}
