/*
 * Edits an equalizer preset while applying every change live to the playback service's equalizer
 * settings. With a "preset" argument the fragment edits that preset; without one it creates a new
 * preset, named from a default base plus the first free numeric suffix. On each service connect,
 * loadEqualizerState builds band, preamp and balance views bound to the service's settings, and on
 * the first connect only it takes a snapshot. Save and delete go through the options menu and
 * confirmation dialogs. onKeyDown with the back key calls revertChanges, which either restores the
 * snapshot or saves the changed settings.
 */
package prirelor.gmmp.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import butterknife.ButterKnife;
import butterknife.InjectView;

import prirelor.gmmp.R;
import prirelor.gmmp.activities.BaseActivity;
import prirelor.gmmp.audio.EqualizerSettings;
import prirelor.gmmp.audio.PresetStore;
import prirelor.gmmp.core.MusicService;
import prirelor.gmmp.core.MusicServiceBinder;
import prirelor.gmmp.core.MusicServiceListener;
import prirelor.gmmp.core.PlaybackHost;
import prirelor.gmmp.theme.DialogBuilder;
import prirelor.gmmp.theme.ViewInflater;
import prirelor.gmmp.util.Logger;
import prirelor.gmmp.util.Preferences;
import prirelor.gmmp.views.BalanceView;
import prirelor.gmmp.views.EqualizerBandView;
import prirelor.gmmp.views.PreampView;

import java.io.File;

public class EqualizerFragment
        extends Fragment
        implements MusicServiceListener {
    /**
     * Set only in onActivityCreated when there are no arguments. It hides the delete menu item,
     * makes the first connect reset the bands and preamp, and makes revertChanges restore the
     * snapshot instead of saving.
     */
    boolean creatingNewPreset;
    /**
     * Taken from the host activity in onActivityCreated and nulled in onDestroy.
     * getEqualizerEngine dereferences it without a check, so calls that reach it must fall between
     * those two points.
     */
    private MusicServiceBinder serviceBinder;
    /**
     * Taken when the service first connects, before the reset done for a new preset, so it holds
     * the settings the user had before opening the editor.
     */
    private EqualizerSettings originalSettings;
    /**
     * Name the editor opened with. savePresetFromEditor compares it with the typed name to detect
     * a rename, and deletePreset builds the file path from it.
     */
    String presetName;
    @InjectView(R.id.eqBalRowLayout)
    LinearLayout m_BalanceLayout;
    @InjectView(R.id.eqVertLayout)
    LinearLayout m_VertLayout;
    @InjectView(R.id.eqPreRowLayout)
    LinearLayout m_PreampLayout;
    @InjectView(R.id.presetNameEditText)
    EditText m_PresetEditText;
    /**
     * Kept so that onActivityCreated can look up the name field after onCreateView. Cleared in
     * onDestroyView.
     */
    protected View rootView;
    /**
     * Replaced by a fresh view each time updatePreampView runs in multi-band mode.
     */
    protected PreampView preampView;

    /**
     * The yes and no actions live in the listener classes, which receive this fragment and the
     * path.
     */
    private void showDeletePresetDialog(final String path) {
        final DialogBuilder dialogBuilder = new DialogBuilder(this.getActivity());
        dialogBuilder.setMessage(getString(R.string.confirm_delete_preset));
        dialogBuilder.setTitle(2131230814);
        dialogBuilder.setPositiveButton(R.string.yes, new ConfirmDeletePresetListener(this, path));
        dialogBuilder.setNegativeButton(R.string.no, new CancelDeleteListener(this));
        dialogBuilder.show();
    }

    /**
     * Shown only when the target file already exists. The listeners receive the path and the
     * trimmed name, so confirming can save under them.
     */
    private void showOverwriteDialog(final String path, final String name) {
        final DialogBuilder dialogBuilder = new DialogBuilder(this.getActivity());
        dialogBuilder.setMessage(getString(R.string.confirm_overwrite));
        dialogBuilder.setPositiveButton(R.string.yes, new ConfirmOverwriteListener(this, path, name));
        dialogBuilder.setNegativeButton(R.string.no, new CancelOverwriteListener(this));
        dialogBuilder.show();
    }

    /**
     * Saves the current engine settings to path under name, then closes the activity. If the
     * service is gone, nothing is saved and the activity stays open. A failed save is only logged;
     * the activity still closes and the engine keeps its old preset name. Returns whether it saved.
     */
    final boolean writePreset(final String path, final String name) {
        Logger.debug("EqualizerFragment", "Saving EQ Preset: " + name);
        final EqualizerSettings engine = getEqualizerEngine();
        boolean saved = false;
        if (engine != null) {
            saved = new PresetStore(engine).save(path, name);
            if (saved) {
                engine.setCurrentPreset(name);
            } else {
                Logger.error("EqualizerFragment", path + " failed to save");
            }
            this.getActivity().finish();
        }
        return saved;
    }

    /**
     * Runs on every connect and rebuilds all three view groups from the service's current
     * settings, with live set to true.
     */
    private void loadEqualizerState() {
        if (this.serviceBinder.getService() != null) {
            final EqualizerSettings settings = this.serviceBinder.getService().getEqualizerSettings();
            // The snapshot must come before the reset below, or the state that revertChanges
            // restores would already be lost. Both are done on the first connect only, so a
            // reconnect keeps the edits and the snapshot.
            if (this.originalSettings == null) {
                this.originalSettings = settings.snapshot();
                if (this.creatingNewPreset) {
                    // Only a new preset starts from reset bands and a 0.0 preamp. An edited preset
                    // keeps the values it was loaded with.
                    getEqualizerEngine().resetBands();
                    this.resetPreamp();
                }
            }
            // Read after any reset. The band count decides how many band views are made, and the
            // multi-band flag decides whether the preamp and balance rows appear at all.
            final int bandCount = settings.getBandCount();
            final boolean multiBand = settings.isMultiBand();
            this.populateBandViews(bandCount, settings, true);
            this.updatePreampView(settings, multiBand, true);
            this.updateBalanceView(settings, multiBand, true);
        }
    }

    /**
     * Does nothing while the service is unbound. Otherwise it zeroes the preamp and rebuilds the
     * preamp view so the slider shows the new value.
     */
    private void resetPreamp() {
        final EqualizerSettings equalizerEngine = this.getEqualizerEngine();
        if (equalizerEngine != null) {
            equalizerEngine.setPreamp(0.0);
            this.updatePreampView(equalizerEngine, equalizerEngine.isMultiBand(), true);
        }
    }

    /**
     * Uses the name the editor opened with, not the typed one, so a pending rename does not change
     * which file is deleted. Multi-band presets use the band-count path, the others the path
     * without bands.
     */
    private void deletePreset() {
        final EqualizerSettings equalizerEngine = this.getEqualizerEngine();
        if (equalizerEngine != null) {
            this.showDeletePresetDialog(equalizerEngine.isMultiBand() ? PresetStore.getPresetPath(this.presetName, equalizerEngine.getBandCount())
                    : PresetStore.getPresetPathNoBands(this.presetName));
        }
    }

    /**
     * The typed name is trimmed, so "Rock " and "Rock" map to the same file. The user is asked
     * before overwriting when a new preset or a renamed one would land on an existing file. Saving
     * an existing preset under its own name overwrites without asking. After a rename that saved,
     * the old file is deleted, and a failed delete is only logged.
     */
    private void savePresetFromEditor() {
        final String newName = this.m_PresetEditText.getText().toString().trim();
        final boolean renamed = !this.presetName.equals(newName);
        final EqualizerSettings engine = getEqualizerEngine();
        final int bandCount = engine.getBandCount();
        String path;
        if (engine.isMultiBand()) {
            path = PresetStore.getPresetPath(newName, bandCount);
        } else {
            path = PresetStore.getPresetPathNoBands(newName);
        }
        final File file = new File(path);
        if ((this.creatingNewPreset || renamed) && file.exists()) {
            this.showOverwriteDialog(path, newName);
        } else {
            // The old file is removed only after the new one has been saved, so a failed save
            // never loses the old preset. A new preset has no old file, which is why
            // creatingNewPreset excludes this step.
            if (this.writePreset(path, newName) && renamed && !this.creatingNewPreset) {
                String oldPath;
                if (engine.isMultiBand()) {
                    oldPath = PresetStore.getPresetPath(this.presetName, bandCount);
                } else {
                    oldPath = PresetStore.getPresetPathNoBands(this.presetName);
                }
                if (!new File(oldPath).delete()) {
                    Logger.error("EqualizerFragment", "Error deleting preset " + this.presetName);
                }
            }
        }
    }

    /**
     * Returns null while the service is not bound, and most callers check for that before using
     * the result.
     */
    final EqualizerSettings getEqualizerEngine() {
        EqualizerSettings settings = null;
        final MusicService service = this.serviceBinder.getService();
        if (service != null) {
            settings = service.getEqualizerSettings();
        }
        return settings;
    }

    /**
     * The views stay bound to the last settings. originalSettings is kept, so a later connect does
     * not take a new snapshot.
     */
    @Override
    public void onServiceDisconnected() {
    }

    /**
     * Adds one band view per band, each with a slider range of -120 to 120. The flag bandCount == 2 is
     * true only when there are exactly two bands.
     */
    protected void populateBandViews(final int bandCount, final EqualizerSettings equalizerSettings, final boolean live) {
        // Cleared first, so a repeated connect replaces the band views instead of adding a second
        // set.
        this.m_VertLayout.removeAllViews();
        for (int i = 0; i < bandCount; ++i) {
            this.m_VertLayout.addView(new EqualizerBandView(this.getActivity(), i, -120, 120, equalizerSettings, bandCount == 2, live));
        }
    }

    /**
     * serviceBinder is null after onDestroy, so a connect arriving after that point is ignored.
     */
    @Override
    public void onServiceConnected(final MusicService service) {
        if (this.serviceBinder != null) {
            this.loadEqualizerState();
        }
    }

    /**
     * Outside multi-band mode the row is only emptied, so no balance view from an earlier connect
     * stays on screen.
     */
    protected void updateBalanceView(final EqualizerSettings equalizerSettings, final boolean multiBand, final boolean live) {
        if (multiBand) {
            final BalanceView balanceView = new BalanceView(this.getActivity(), equalizerSettings, live);
            this.m_BalanceLayout.removeAllViews();
            this.m_BalanceLayout.addView(balanceView);
        } else {
            this.m_BalanceLayout.removeAllViews();
        }
    }

    /**
     * Always returns false, so the back key is not consumed and the caller still handles it after
     * the revert or save.
     */
    public boolean onKeyDown(final int keyCode) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            this.revertChanges();
        }
        return false;
    }

    /**
     * A new preset is discarded by restoring the snapshot. An edited preset is not restored; if
     * its settings differ from the snapshot, they are saved under the user-modified-settings name.
     * That save goes through writePreset, which also finishes the activity.
     */
    public void revertChanges() {
        final EqualizerSettings engine = this.getEqualizerEngine();
        // Before the service has connected there is nothing to restore or compare.
        if (engine == null || this.originalSettings == null) {
            return;
        }
        if (this.creatingNewPreset) {
            this.getEqualizerEngine().restore(this.originalSettings);
            return;
        }
        final EqualizerSettings snapshot = this.getEqualizerEngine().snapshot();
        // Unchanged settings write nothing, so backing out of an untouched preset leaves the files
        // alone.
        if (!this.originalSettings.equals(snapshot)) {
            final String name = this.getActivity().getString(R.string.user_modified_settings);
            final int bandCount = engine.getBandCount();
            String path;
            if (engine.isMultiBand()) {
                path = PresetStore.getPresetPath(name, bandCount);
            } else {
                path = PresetStore.getPresetPathNoBands(name);
            }
            this.writePreset(path, name);
        }
    }

    /**
     * The preamp slider uses the same -120 to 120 range as the bands.
     */
    protected void updatePreampView(final EqualizerSettings equalizerSettings, final boolean multiBand, final boolean live) {
        if (multiBand) {
            this.preampView = new PreampView(this.getActivity(), -120, 120, equalizerSettings, live);
            this.m_PreampLayout.removeAllViews();
            this.m_PreampLayout.addView(this.preampView);
        } else {
            this.m_PreampLayout.removeAllViews();
        }
    }

    @Override
    public void onActivityCreated(final Bundle bundle) {
        super.onActivityCreated(bundle);
        final FragmentActivity activity = this.getActivity();
        // If the arguments exist but lack "preset", getString returns null. The name is then
        // generated below, but the fragment stays in edit mode.
        if (this.getArguments() != null) {
            this.presetName = this.getArguments().getString("preset");
            ((BaseActivity) activity).setToolbarTitle(this.presetName);
            ((BaseActivity) activity).setToolbarIcon(null);
        } else {
            this.creatingNewPreset = true;
            ((BaseActivity) activity).setToolbarTitle(this.getString(R.string.new_preset));
            ((BaseActivity) activity).setToolbarIcon(ViewInflater.resolveDrawable(activity, 2130771976));
        }
        // The host must be both a BaseActivity and a PlaybackHost, or these casts throw.
        this.serviceBinder = ((PlaybackHost) activity).getServiceBinder();
        // Tries the base name, then appends 1, 2 and so on. For example, if base B and B1 both
        // exist for the configured band count (default 10), the loop stops at suffix 2 and names
        // the preset B2.
        if (this.presetName == null) {
            final int bandCount = Preferences.getStringAsInt(this.getActivity(), "audio_dsp_bands", "10");
            final String baseName = this.getActivity().getString(R.string.preset_default);
            String name = baseName;
            int suffix = 0;
            while (PresetStore.presetExists(name, bandCount)) {
                ++suffix;
                name = baseName + suffix;
            }
            this.presetName = name;
        }
        this.m_PresetEditText = ButterKnife.findById(this.rootView, R.id.presetNameEditText);
        this.m_PresetEditText.setText(this.presetName);
    }

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        // Without this, onCreateOptionsMenu and onOptionsItemSelected are never called for this
        // fragment.
        this.setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater menuInflater) {
        menuInflater.inflate(R.menu.fragment_equalizer, menu);
        // A new preset has no file yet, so delete is hidden.
        if (this.creatingNewPreset) {
            menu.findItem(R.id.menu_delete).setVisible(false);
        }
    }

    @Override
    public View onCreateView(final LayoutInflater layoutInflater, final ViewGroup viewGroup, final Bundle bundle) {
        this.rootView = ViewInflater.inflate(this.getActivity(), R.layout.fragment_equalizer, null, false);
        // Binds the four view fields through the generated injector. onDestroyView undoes this.
        ButterKnife.inject(this, this.rootView);
        return this.rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Nulling the binder is what makes onServiceConnected ignore late callbacks.
        this.serviceBinder = null;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        ButterKnife.reset(this);
        this.preampView = null;
        this.rootView = null;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            default:
                // Unknown items return false so that other handlers can process them.
                return false;
            case R.id.menu_save_as:
                this.savePresetFromEditor();
                return true;
            case R.id.menu_delete:
                this.deletePreset();
                return true;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with the removal in onStop, so service callbacks arrive only while the fragment
        // is started.
        this.serviceBinder.addListener(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        this.serviceBinder.removeListener(this);
    }

    @Override
    public void onViewStateRestored(final Bundle bundle) {
        super.onViewStateRestored(bundle);
    }
}
