/*
 * Forwards a finished drag from the drag-sort list to the queue fragment's moveItem, passing the
 * row's old and new positions.
 */
package prirelor.gmmp.fragments;

import com.mobeta.android.dslv.DragSortListView;

/**
 * A row dragged to another place moves there in the queue.
 */
public class QueueDropListener implements DragSortListView.DropListener {
    private final QueueFragment fragment;

    public QueueDropListener(QueueFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void drop(int from, int to) {
        fragment.moveItem(from, to);
    }
}
