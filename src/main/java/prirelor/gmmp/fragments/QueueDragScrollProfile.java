/*
 * Gives the drag-sort list its auto-scroll speed while a queue row is dragged near an edge, using
 * the queue adapter's row count.
 */
package prirelor.gmmp.fragments;

import com.mobeta.android.dslv.DragSortListView;

/**
 * While a row is dragged near an edge the list scrolls, faster the nearer the edge (w from 0 to 1).
 */
public class QueueDragScrollProfile implements DragSortListView.DragScrollProfile {
    private final QueueFragment fragment;

    public QueueDragScrollProfile(QueueFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public float getSpeed(float w, long t) {
        // Above w 0.8 the speed grows with queue length: w 0.9 with 500 rows gives 4 × 0.9 × 500 /
        // 1000 = 1.8. Below that, w 0.5 gives 5.
        return w > 0.8f ? 4.0f * w * fragment.queueAdapter.getCount() / 1000.0f : 10.0f * w;
    }
}
