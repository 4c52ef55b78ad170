/*
 * Adds nothing to its parent; a click runs confirmDelete with the tracks and label it was built
 * with.
 */
package prirelor.gmmp.ui.presenter;

import java.util.ArrayList;

/**
 * Confirm button of the "delete the selected rows" dialog: goes on to the final delete prompt, as
 * the one-row dialog's does.
 */
public class DeleteItemsCallback extends DeleteItemCallback {

    public DeleteItemsCallback(LibraryPresenter presenter, ArrayList tracks, String label) {
        super(presenter, tracks, label);
    }
}
