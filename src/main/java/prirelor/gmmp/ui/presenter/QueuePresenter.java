/*
 * Turns queue taps and the clear menu item into music service calls, and does nothing while no
 * service is bound. The fragment is used only for its activity.
 */
package prirelor.gmmp.ui.presenter;

import android.view.MenuItem;

import prirelor.gmmp.R;
import prirelor.gmmp.core.MusicService;
import prirelor.gmmp.fragments.QueueFragment;

/**
 * The queue's taps and menu: a row plays, the menu clears the queue.
 */
public class QueuePresenter extends BasePresenter {

    public QueuePresenter(QueueFragment fragment) {
        super(fragment.getActivity());
    }

    public void onItemClick(int position) {
        MusicService service = getMusicService();
        if (service != null) {
            // The list position goes straight in as the queue index, so rows must be in queue
            // order.
            service.postPlayIndex(position);
        }
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        MusicService service = getMusicService();
        // Without a service the clear item returns false, the same as an unhandled item.
        if (item.getItemId() == R.id.menu_queue_clear && service != null) {
            service.clearQueue();
            return true;
        }
        return false;
    }
}
