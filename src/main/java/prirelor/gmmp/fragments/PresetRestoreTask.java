/*
 * Runs when the restore prompt is confirmed. It wraps the service's equalizer settings in a
 * PresetStore, restores the defaults there and confirms with a toast.
 */
package prirelor.gmmp.fragments;

import android.widget.Toast;

import prirelor.gmmp.R;
import prirelor.gmmp.audio.PresetStore;
import prirelor.gmmp.core.MusicService;
import prirelor.gmmp.views.ConfirmDialog;

/**
 * Writes the bundled equalizer presets again through the service's equalizer.
 */
class PresetRestoreTask implements ConfirmDialog.ConfirmCallback {
    private final PrefsFragment fragment;
    private final MusicService service;

    PresetRestoreTask(PrefsFragment fragment, MusicService service) {
        this.fragment = fragment;
        this.service = service;
    }

    @Override
    public void onConfirm() {
        // The service was captured at construction and must still be non-null here, or this line
        // throws.
        new PresetStore(service.getEqualizerSettings()).restoreDefaults();
        Toast.makeText(fragment.getActivity(), R.string.prefs_presets_restored, Toast.LENGTH_SHORT).show();
    }
}
