/*
 * Uses the art-loaded callback as a signal: the browser's current adapter drops its cache and
 * redraws. Nothing happens when no adapter is shown.
 */
package prirelor.gmmp.ui.presenter;

import android.graphics.Bitmap;

import prirelor.gmmp.adapters.BrowserListAdapter;
import prirelor.gmmp.util.ArtCallback;

/**
 * After the file-info dialog, the browser's rows are read again.
 */
public class ReloadListener implements ArtCallback {
    private final BrowserPresenter presenter;

    public ReloadListener(BrowserPresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public void onArtLoaded(Bitmap bitmap) {
        BrowserListAdapter adapter = presenter.getCurrentAdapter();
        if (adapter != null) {
            // The cache is cleared first; otherwise the redraw would show the old cached rows.
            adapter.clearCache();
            adapter.notifyDataSetChanged();
        }
    }
}
