/*
 * Removes a queue row from the music service's queue and from the fragment's adapter. It does
 * nothing while no service is bound.
 */
package prirelor.gmmp.fragments;

import com.mobeta.android.dslv.DragSortListView;

import prirelor.gmmp.core.MusicService;

/**
 * A row flung aside leaves the queue, in the service and in the list.
 */
public class QueueRemoveListener implements DragSortListView.RemoveListener {
    private final QueueFragment fragment;

    public QueueRemoveListener(QueueFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void remove(int which) {
        MusicService service = fragment.serviceBinder != null ? fragment.serviceBinder.getService() : null;
        // Without a service or an adapter, nothing is removed, so the list and the service's queue
        // stay alike.
        if (service == null || fragment.queueAdapter == null) {
            return;
        }
        service.postRemoveAt(which);
        // The item is looked up by position before it is removed, so which must index the same row
        // in both places.
        fragment.queueAdapter.remove(fragment.queueAdapter.getItem(which));
    }
}
