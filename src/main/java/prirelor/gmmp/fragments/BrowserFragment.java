/*
 * Shows a stack of folder levels, each the result of one BrowseLoader whose args bundle names a
 * folder or a scan string. Opening a level saves the scroll position under the current loader id,
 * moves the presenter to the next id and records the bundle there. Results return through
 * onLoadFinished to the presenter, which holds the adapters and level state. The presenter exists
 * from onActivityCreated to onDestroyView, and callbacks that can run outside that span check it
 * for null.
 */
package prirelor.gmmp.fragments;

import android.content.Intent;
import android.content.SharedPreferences;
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
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import prirelor.gmmp.R;
import prirelor.gmmp.adapters.BrowserListAdapter;
import prirelor.gmmp.loaders.BrowseLoader;
import prirelor.gmmp.loaders.PendingLoader;
import prirelor.gmmp.selection.SelectionController;
import prirelor.gmmp.ui.presenter.BrowserPresenter;
import prirelor.gmmp.util.Preferences;

import java.io.File;
import java.util.ArrayList;

/**
 * The file browser (drawer slot 2). Each folder level is one loader, whose id the presenter keeps;
 * this fragment starts the loaders and hands lists, clicks, keys, menus and settings to the
 * presenter.
 */
public class BrowserFragment extends ListFragment
        implements LoaderCallbacks<ArrayList<File>>, AdapterView.OnItemClickListener,
        SharedPreferences.OnSharedPreferenceChangeListener, FragmentHooks {
    /**
     * Package-private so the selection controller can reach the batch actions. It is null before
     * onActivityCreated and after onDestroyView.
     */
    BrowserPresenter presenter;
    private TextView locationView;
    /**
     * True only until the first onResume, so the presenter can tell the first activation from
     * later ones.
     */
    private boolean firstActivation = true;
    /**
     * Built with the fragment, before any view exists, so onKeyDown and onTouchEvent can consult
     * it at any time.
     */
    private SelectionController multiChoiceListener = new BrowserSelectionController(this);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_browser, container, false);
        locationView = rootView.findViewById(R.id.browser_location);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        presenter = new BrowserPresenter(this);
        ListView listView = getListView();
        listView.setOnItemClickListener(this);
        listView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
        listView.setMultiChoiceModeListener(multiChoiceListener);
        Preferences.registerListener(getActivity(), this);
        // savedInstanceState is null on a first start; the presenter receives it either way,
        // before register.
        presenter.initialize(savedInstanceState);
        presenter.register();
    }

    @Override
    public void onResume() {
        super.onResume();
        presenter.onActivate(firstActivation);
        firstActivation = false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // onSaveInstanceState can arrive after onDestroyView, when presenter is null. isFinishing
        // tells the presenter whether the activity is going away for good.
        if (presenter != null) {
            presenter.saveState(outState, getActivity().isFinishing());
        }
    }

    @Override
    public void onDestroyView() {
        // Unregistered before presenter is nulled, because onSharedPreferenceChanged uses
        // presenter without a check.
        Preferences.unregisterListener(getActivity(), this);
        // The presenter saves the list position, so it goes while the list is still there.
        presenter.release();
        // The null checks in onSaveInstanceState, onKeyDown and onShown rely on this.
        presenter = null;
        locationView = null;
        super.onDestroyView();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (hidden) {
            onHidden();
        } else {
            onShown();
        }
    }

    public void openFolder(File folder) {
        Bundle bundle = new Bundle();
        // BrowseLoader receives this bundle as its args through onCreateLoader.
        bundle.putString("loader_filename", folder.getAbsolutePath());
        openLevel(bundle);
    }

    public void openFolders(String folders) {
        Bundle bundle = new Bundle();
        bundle.putString("loader_scan_string", folders);
        openLevel(bundle);
    }

    /**
     * A new level below the current one; the current one keeps its scroll position for goUp.
     */
    private void openLevel(Bundle bundle) {
        // The position is saved under the current id before the increment; in the other order it
        // would be filed under the new level's id.
        presenter.saveListViewPosition(presenter.getLoaderId());
        presenter.incrementLoaderId();
        startLoader(presenter.getLoaderId(), bundle);
    }

    public void startLoader(int id, Bundle bundle) {
        // The bundle is recorded under its id first, so the same args can be used again for this
        // level. restartLoader drops any loader already using this id.
        presenter.putLoaderBundle(id, bundle);
        getLoaderManager().restartLoader(id, bundle, this);
    }

    /**
     * Unlike startLoader, this does not record the bundle with the presenter.
     */
    public void restartLoader(int id, Bundle bundle) {
        getLoaderManager().restartLoader(id, bundle, this);
    }

    /**
     * A level above: its loader still holding its list gives it again, else it loads anew.
     */
    public void resumeLoader(int id, Bundle bundle) {
        // initLoader uses the bundle only when no loader with this id exists yet.
        getLoaderManager().initLoader(id, bundle, this);
    }

    public void updateCurrentLocation() {
        // This can be called while no view exists, and then there is no label to update.
        if (locationView == null) {
            return;
        }
        // The setting defaults to true, so the label shows unless it has been switched off.
        if (!Preferences.getBoolean(getActivity(), "browser_show_current_location", true)) {
            locationView.setVisibility(View.GONE);
            return;
        }
        BrowserListAdapter adapter = presenter.getCurrentAdapter();
        File root = adapter != null ? adapter.getRootFolder() : null;
        locationView.setVisibility(View.VISIBLE);
        // The text is empty when no adapter or root folder is known yet.
        locationView.setText(root != null ? presenter.getFolderLabel(root) : "");
    }

    @Override
    public Loader<ArrayList<File>> onCreateLoader(int id, Bundle args) {
        return new BrowseLoader(getActivity(), args);
    }

    @Override
    public void onLoadFinished(Loader<ArrayList<File>> loader, ArrayList<File> data) {
        presenter.onLoadFinished(loader, data);
    }

    @Override
    public void onLoaderReset(Loader<ArrayList<File>> loader) {
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        presenter.onItemClick(parent, position);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.browser_fragment_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return presenter.onOptionsItemSelected(item);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        presenter.onPreferenceChanged(sharedPreferences, key);
    }

    /**
     * Back ends the selection first, then goes up while below the top level.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode != KeyEvent.KEYCODE_BACK) {
            return false;
        }
        if (multiChoiceListener.isActive()) {
            multiChoiceListener.finish();
            return true;
        }
        // At an id of 1000000 or less, back falls through with false.
        if (presenter != null && presenter.getLoaderId() > 1000000) {
            presenter.goUp();
            return true;
        }
        return false;
    }

    @Override
    public void handleIntent(Intent intent) {
        // presenter is used without a check, so this must run between onActivityCreated and
        // onDestroyView.
        presenter.handleIntent(intent);
    }

    @Override
    public void prepareMenu(Menu menu) {
    }

    @Override
    public void onHidden() {
    }

    @Override
    public void onShown() {
        // onShown can be reached through onHiddenChanged while the view is gone.
        if (presenter != null) {
            presenter.onBrowserShown();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return !multiChoiceListener.isActive();
    }

    @Override
    public String getTitle() {
        return getString(R.string.action_browser);
    }

    @Override
    public void setPendingLoader(PendingLoader pendingLoader) {
        pendingLoader.execute(this);
    }
}
