/*
 * Handles any editor action from the search box: it hides the keyboard and runs a non-live search
 * over the field's current text.
 */
package prirelor.gmmp.fragments;

import android.view.KeyEvent;
import android.widget.TextView;

/**
 * The keyboard's search (or enter) key: a full search, the keyboard closed.
 */
public class SearchEditorActionListener implements TextView.OnEditorActionListener {
    private final SearchFragment fragment;

    public SearchEditorActionListener(SearchFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        fragment.hideKeyboard();
        fragment.runSearch(v.getText().toString(), false);
        // Returns true for every action id, so the action is always consumed here.
        return true;
    }
}
