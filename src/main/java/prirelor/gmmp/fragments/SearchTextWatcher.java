/*
 * Runs a live search on every edit of the search box, after the text has changed.
 */
package prirelor.gmmp.fragments;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Searches as the user types (a live search).
 */
public class SearchTextWatcher implements TextWatcher {
    private final SearchFragment fragment;

    public SearchTextWatcher(SearchFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // True marks the search as live. The editor action's full search passes false.
        fragment.runSearch(s.toString(), true);
    }
}
