/*
 * Runs a text search and shows the results in a multi-select list. Typing and editor actions go
 * through helper classes given this fragment, while the search button and refresh call runSearch.
 * runSearch restarts loader 6000 with the term and a live flag, and the finished SearchResults go
 * to SearchPresenter, which also handles row clicks and menu items. Keyboard display follows
 * onShown, onHidden and onPause.
 */
package prirelor.gmmp.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager.LoaderCallbacks;
import android.support.v4.content.Loader;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.ListView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;
import butterknife.Optional;

import prirelor.gmmp.R;
import prirelor.gmmp.core.ArtLoader;
import prirelor.gmmp.data.SearchResults;
import prirelor.gmmp.selection.SelectionController;
import prirelor.gmmp.util.ActivityUtils;
import prirelor.gmmp.util.Logger;
import prirelor.gmmp.util.Preferences;
import prirelor.gmmp.loaders.PendingLoader;
import prirelor.gmmp.loaders.SearchLoader;
import prirelor.gmmp.ui.presenter.SearchPresenter;
import prirelor.gmmp.theme.ViewInflater;

public class SearchFragment extends ListFragment
        implements LoaderCallbacks, OnScrollListener, OnItemClickListener, FragmentHooks {

    /**
     * Created in onCreate and quit in onDestroy, so it spans the fragment's whole lifetime rather
     * than its view's.
     */
    private ArtLoader workQueue;
    /**
     * True while the list is not idle; onTouchEvent returns false while it is set.
     */
    private boolean scrolling;
    SearchPresenter presenter;
    protected View rootView;

    @InjectView(R.id.searchQuery) EditText m_SearchEditText;

    @OnClick(R.id.searchButton)
    @Optional
    protected void onClickSearch() {
        // Hides the keyboard before searching and clears focus afterwards; this path runs a
        // non-live search.
        hideKeyboard();
        runSearch(m_SearchEditText.getText().toString(), false);
        m_SearchEditText.clearFocus();
    }

    @OnClick(R.id.clearButton)
    @Optional
    protected void onClickClear() {
        // Only empties the field; this method starts no search itself.
        m_SearchEditText.setText("");
        m_SearchEditText.clearFocus();
    }

    private SelectionController multiChoiceListener = new SearchSelectionController(this);

    public boolean isSelectionActive() {
        return multiChoiceListener.isActive();
    }

    public void clearSelection() {
        multiChoiceListener.finish();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        presenter = new SearchPresenter(this);

        setupListView();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        workQueue = new ArtLoader();

        scrolling = false;
    }

    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        String searchString = args.getString("search_string");
        boolean live = args.getBoolean("live");
        return new SearchLoader(getActivity().getApplicationContext(), searchString, live);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        ViewInflater.inflateMenu(menu, inflater, R.menu.search_fragment_menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = ViewInflater.inflate(getActivity(), R.layout.fragment_search, null, false);
        ButterKnife.inject(this, rootView);
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Stops the ArtLoader made in onCreate.
        workQueue.quit();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Releases the presenter before the views are unbound.
        presenter.release();
        presenter = null;
        ButterKnife.reset(this);
        rootView = null;
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {
        presenter.onItemClick(position);
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        // The loader's result must be a SearchResults, or this cast throws.
        onSearchFinished(loader, (SearchResults) data);
    }

    @Override
    public void onLoaderReset(Loader loader) {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return presenter.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

        // The keyboard is hidden whenever the fragment pauses.
        hideKeyboard();
    }

    @Override
    public void onResume() {
        super.onResume();

        m_SearchEditText.clearFocus();
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
    }

    private void setupListView() {
        ListView searchListView = getListView();
        // Enables fast scroll and multi-choice mode. Both listeners attached to the query field
        // are given this fragment.
        searchListView.setFastScrollEnabled(true);
        searchListView.setOnItemClickListener(this);
        searchListView.setOnScrollListener(this);
        searchListView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
        searchListView.setMultiChoiceModeListener(multiChoiceListener);

        m_SearchEditText.addTextChangedListener(new SearchTextWatcher(this));

        m_SearchEditText.setOnEditorActionListener(new SearchEditorActionListener(this));
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                         int totalItemCount) {
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        scrolling = (scrollState != OnScrollListener.SCROLL_STATE_IDLE);
    }

    /**
     * A null term is ignored, but an empty string still starts a search. restartLoader drops any
     * unfinished load for id 6000, so only the latest term's results reach onSearchFinished.
     */
    public void runSearch(String term, boolean live) {
        if (term != null) {
            Bundle args = new Bundle();
            args.putString("search_string", term);
            args.putBoolean("live", live);

            getLoaderManager().restartLoader(6000, args, this);
        }
    }

    private void showKeyboard() {
        // Failures getting the input service or showing the keyboard are logged, not thrown.
        try {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.showSoftInput(m_SearchEditText, 0);
        } catch (Exception ex) {
            Logger.logException("SearchFragment", ex);
        }
    }

    public void hideKeyboard() {
        ActivityUtils.hideKeyboard(getActivity(), m_SearchEditText);
    }

    public void onSearchFinished(Loader loader, SearchResults results) {
        // Results are passed to the presenter without any check here.
        presenter.onSearchResults(results);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && isSelectionActive()) {
            clearSelection();
            return true;
        }
        return false;
    }

    @Override
    public void handleIntent(Intent intent) {
    }

    @Override
    public void prepareMenu(Menu menu) {
    }

    @Override
    public void onHidden() {
        if (m_SearchEditText != null) {
            hideKeyboard();
            m_SearchEditText.clearFocus();
        }
    }

    @Override
    public void onShown() {
        // Skipped when the view is not bound. Defaults to false, in which case focus is only cleared.
        if (m_SearchEditText != null && Preferences.getBoolean(getActivity(), "search_open_keyboard", false)) {
            m_SearchEditText.requestFocus();
            showKeyboard();
        } else if (m_SearchEditText != null) {
            m_SearchEditText.clearFocus();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches are accepted only when the list is idle and no selection is active.
        return !scrolling && !isSelectionActive();
    }

    @Override
    public String getTitle() {
        return Preferences.getString(getActivity(), "ui_quicknav_name_9", getString(R.string.action_search));
    }

    @Override
    public void setPendingLoader(PendingLoader loader) {
        // The work runs at once against this fragment instead of after a load; loader must be
        // non-null.
        loader.execute(this);
    }

    /**
     * The drawer shows this screen again: the current search runs anew.
     */
    public void refresh() {
        // Reruns the current text as a non-live search while the view is bound.
        if (m_SearchEditText != null) {
            runSearch(m_SearchEditText.getText().toString(), false);
        }
    }

    public EditText getSearchEditText() {
        // Null before onCreateView and after onDestroyView.
        return m_SearchEditText;
    }
}
