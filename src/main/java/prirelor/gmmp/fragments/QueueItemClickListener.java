/*
 * Handles a click on a queue row's remove button by passing the position stored in the view's tag
 * to a new QueueRemoveListener.
 */
package prirelor.gmmp.fragments;

import android.view.View;

/**
 * A row's remove button (the row position is its tag): the row leaves the queue.
 */
public class QueueItemClickListener implements View.OnClickListener {
    private final QueueFragment fragment;

    public QueueItemClickListener(QueueFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        // The tag must hold an Integer; the cast and unboxing need it to be set on every row's
        // button.
        new QueueRemoveListener(fragment).remove((Integer) v.getTag());
    }
}
