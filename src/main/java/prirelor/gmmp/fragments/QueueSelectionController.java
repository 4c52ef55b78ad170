/*
 * Supplies the queue's multi-select mode: its action menu, the queue list view, and a remove
 * action that asks the music service to drop every checked position.
 */
package prirelor.gmmp.fragments;

import android.view.MenuItem;
import android.widget.AbsListView;

import prirelor.gmmp.R;
import prirelor.gmmp.core.MusicService;
import prirelor.gmmp.selection.SelectionController;

/**
 * Multi-select in the queue: the checked rows leave it.
 */
public class QueueSelectionController extends SelectionController {
    private final QueueFragment fragment;

    public QueueSelectionController(QueueFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    protected int getMenuResource() {
        return R.menu.queue_selection;
    }

    @Override
    protected boolean onItemsSelected(MenuItem item, int[] positions) {
        // Any other menu item is reported as unhandled, so the caller can process it.
        if (item.getItemId() != R.id.menu_queue_remove) {
            return false;
        }
        // Only the service is told here; the adapter is not changed by this path.
        MusicService service = fragment.serviceBinder.getService();
        if (service != null) {
            // Last first, so the earlier positions still point at their rows.
            for (int i = positions.length - 1; i >= 0; i--) {
                service.postRemoveAt(positions[i]);
            }
        }
        // Returns true even when no service was bound, so the remove item always counts as
        // handled.
        return true;
    }

    @Override
    protected AbsListView getListView() {
        return fragment.getListView();
    }
}
