/*
 * Drives a hidden PreferenceManager by reflection, inflating preference XML into one screen that
 * is bound to a plain ListView.
 */
package com.preference.support.compat;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

/**
 * Stand-in for the preference-fragment backport the app ships (a PreferenceFragment on the
 * support-library Fragment; no registry serves it). Only the members the app calls: it keeps a
 * PreferenceManager for its activity, inflates preference XML into one screen shown in a ListView,
 * finds preferences, and passes tree clicks and activity results to the manager. The manager's
 * hidden members are reached by reflection, as such backports do.
 */
public abstract class PreferenceFragmentBase extends Fragment
        implements PreferenceManager.OnPreferenceTreeClickListener {
    private static final int FIRST_REQUEST_CODE = 100;

    private PreferenceManager preferenceManager;
    private ListView list;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            Constructor<PreferenceManager> c = PreferenceManager.class.getDeclaredConstructor(Activity.class, int.class);
            c.setAccessible(true);
            preferenceManager = c.newInstance(getActivity(), FIRST_REQUEST_CODE);
            call("setOnPreferenceTreeClickListener",
                    new Class[]{PreferenceManager.OnPreferenceTreeClickListener.class}, this);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        list = new ListView(getActivity());
        list.setId(android.R.id.list);
        return list;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Ignores savedInstanceState, whereas the platform PreferenceFragment restores the saved
        // preference hierarchy state here.
        bindPreferences();
    }

    @Override
    public void onStop() {
        super.onStop();
        call("dispatchActivityStop", new Class[0]);
    }

    @Override
    public void onDestroyView() {
        list = null;
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        call("dispatchActivityDestroy", new Class[0]);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        call("dispatchActivityResult", new Class[]{int.class, int.class, Intent.class}, requestCode, resultCode, data);
    }

    public PreferenceScreen getPreferenceScreen() {
        return (PreferenceScreen) call("getPreferenceScreen", new Class[0]);
    }

    public void addPreferencesFromResource(int preferencesResId) {
        PreferenceScreen screen = preferenceManager.inflateFromResource(getActivity(), preferencesResId, getPreferenceScreen());
        if ((Boolean) call("setPreferences", new Class[]{PreferenceScreen.class}, screen) && screen != null) {
            // Binds at once, whereas the platform fragment posts the bind through a handler.
            bindPreferences();
        }
    }

    public Preference findPreference(CharSequence key) {
        return preferenceManager == null ? null : preferenceManager.findPreference(key);
    }

    public ListView getListView() {
        return list;
    }

    /** Nothing of its own: the app's fragment decides; a nested screen opens in its dialog. */
    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        // Always false, whereas the platform fragment hands a preference that has a fragment set
        // to the activity's OnPreferenceStartFragmentCallback.
        return false;
    }

    private void bindPreferences() {
        PreferenceScreen screen = getPreferenceScreen();
        if (screen != null && list != null) {
            screen.bind(list);
        }
    }

    private Object call(String name, Class[] types, Object... args) {
        try {
            Method m = PreferenceManager.class.getDeclaredMethod(name, types);
            m.setAccessible(true);
            return m.invoke(preferenceManager, args);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
