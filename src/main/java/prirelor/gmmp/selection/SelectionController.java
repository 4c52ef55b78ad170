/*
 * Implements the list callback for multi-choice mode. onCreateActionMode stores the mode and list
 * and inflates the subclass's menu, and each check change retitles the bar with the checked count.
 * A menu click hands the checked positions to onItemsSelected and ends the mode when that returns
 * true. onDestroyActionMode clears both fields, so isActive and finish only act while a mode is
 * open.
 */
package prirelor.gmmp.selection;

import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.AbsListView;

/**
 * A list's multi-select mode (the contextual action bar). Subclasses give the menu and act on the
 * checked rows; this keeps the mode, its title and the checked positions.
 */
public abstract class SelectionController implements AbsListView.MultiChoiceModeListener {
    private ActionMode actionMode;
    private AbsListView listView;

    protected SelectionController() {
    }

    protected abstract int getMenuResource();

    /**
     * @param positions the checked rows, in list order
     */
    protected abstract boolean onItemsSelected(MenuItem item, int[] positions);

    protected abstract AbsListView getListView();

    public boolean isActive() {
        return actionMode != null;
    }

    public void finish() {
        if (actionMode != null) {
            actionMode.finish();
        }
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        actionMode = mode;
        listView = getListView();
        mode.getMenuInflater().inflate(getMenuResource(), menu);
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // The menu never changes once shown, so false tells the framework there is nothing to
        // update.
        return false;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        boolean handled = onItemsSelected(item, getCheckedPositions());
        if (handled) {
            mode.finish();
        }
        return handled;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        actionMode = null;
        listView = null;
    }

    @Override
    public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
        mode.setTitle(String.valueOf(listView.getCheckedItemCount()));
    }

    /**
     * Makes two passes over the sparse array: the first counts true entries to size the result,
     * the second copies their keys. Entries left false after unchecking are skipped, and keys come
     * out ascending; for example, checked {2, 5} with 3 unchecked gives [2, 5].
     */
    private int[] getCheckedPositions() {
        SparseBooleanArray checked = listView.getCheckedItemPositions();
        int count = 0;
        for (int i = 0; i < checked.size(); i++) {
            if (checked.valueAt(i)) {
                count++;
            }
        }
        int[] positions = new int[count];
        int n = 0;
        for (int i = 0; i < checked.size(); i++) {
            if (checked.valueAt(i)) {
                positions[n++] = checked.keyAt(i);
            }
        }
        return positions;
    }
}
