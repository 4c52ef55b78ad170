/*
 * Captures which row is first on screen and how far it sits from the list's padded top, and later
 * scrolls a list back to that spot with setSelectionFromTop.
 */
package prirelor.gmmp.views;

import android.view.View;
import android.widget.ListView;

/**
 * A list's scroll position: the first visible row and its top offset.
 */
public class ListViewState {
    private final int index;
    private final int top;

    public ListViewState(int index, int top) {
        this.index = index;
        this.top = top;
    }

    public ListViewState(ListView listView) {
        this.index = listView.getFirstVisiblePosition();
        View first = listView.getChildAt(0);
        // The offset is measured from the padded top, so a row scrolled partly off gives a
        // negative value; an empty list has no child 0 and gets 0.
        this.top = (first == null) ? 0 : first.getTop() - listView.getPaddingTop();
    }

    public int getIndex() {
        return index;
    }

    public int getTop() {
        return top;
    }

    public void restore(ListView listView) {
        listView.setSelectionFromTop(index, top);
    }
}
