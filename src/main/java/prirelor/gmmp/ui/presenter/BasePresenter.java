/*
 * Holds the activity for the presenter's lifetime and clears it on release. After release,
 * getString throws and getMusicService returns null. The service is reached only through an
 * activity that is a PlaybackHost with a binder. register and release must be paired so the bus
 * stops calling the presenter.
 */
package prirelor.gmmp.ui.presenter;

import android.app.Activity;

import de.greenrobot.event.EventBus;

import prirelor.gmmp.core.MusicService;
import prirelor.gmmp.core.PlaybackHost;

/**
 * What a screen's presenter shares: its activity, the music service through the host's binder,
 * and its place on the event bus (sticky events included), left on release.
 */
public abstract class BasePresenter {
    private Activity activity;

    public BasePresenter(Activity activity) {
        this.activity = activity;
    }

    public Activity getActivity() {
        return activity;
    }

    /**
     * Null while the host has no bound service, or when the host plays nothing.
     */
    public MusicService getMusicService() {
        // An activity that is not a PlaybackHost always gets null; the binder is checked before
        // getService is called on it.
        if (activity instanceof PlaybackHost && ((PlaybackHost) activity).getServiceBinder() != null) {
            return ((PlaybackHost) activity).getServiceBinder().getService();
        }
        return null;
    }

    public String getString(int resId) {
        return activity.getString(resId);
    }

    /**
     * Starts the presenter's event handlers; sticky events posted before are delivered at once.
     */
    public void register() {
        EventBus.getDefault().registerSticky(this);
    }

    public void release() {
        // Unregistering before the activity is dropped means no handler runs with a null activity.
        EventBus.getDefault().unregister(this);
        activity = null;
    }
}
