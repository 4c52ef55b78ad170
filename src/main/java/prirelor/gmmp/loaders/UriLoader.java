/*
 * Base for cursor-backed loaders that must close their data. result holds the last delivered
 * value. deliverResult closes whatever it replaces, and cancel and reset close what they drop. The
 * observer, registered for the uri and its descendants, marks content changed or forces a load.
 */
package prirelor.gmmp.loaders;

import android.content.Context;
import android.net.Uri;
import android.support.v4.content.AsyncTaskLoader;

/**
 * What the library and playlist loaders share: they keep the last result, hand it back when
 * started again, load again whenever their uri (or one under it) is notified, and close a result
 * once it is replaced, cancelled or reset.
 */
abstract class UriLoader<T> extends AsyncTaskLoader<T> {
    private final Uri uri;
    private final ForceLoadContentObserver observer = new ForceLoadContentObserver();
    private T result;

    UriLoader(Context context, Uri uri) {
        super(context);
        this.uri = uri;
    }

    /** Frees what a result holds; data may be null. */
    abstract void close(T data);

    @Override
    public void deliverResult(T data) {
        // Data that arrives after reset has no receiver, so it is closed at once.
        if (isReset()) {
            close(data);
            return;
        }
        T old = this.result;
        this.result = data;
        if (isStarted()) {
            super.deliverResult(data);
        }
        // The identity check matters because onStartLoading delivers the kept result again.
        // Closing it there would close data the screen is still showing.
        if (old != null && old != data) {
            close(old);
        }
    }

    @Override
    protected void onStartLoading() {
        getContext().getContentResolver().registerContentObserver(this.uri, true, this.observer);
        if (this.result != null) {
            deliverResult(this.result);
        }
        // A notification received while stopped, or the lack of a result, triggers a fresh load
        // after any kept result has been shown.
        if (takeContentChanged() || this.result == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    /**
     * A load that was cancelled still produced data, which no one will receive, so it is closed
     * here.
     */
    @Override
    public void onCanceled(T data) {
        close(data);
    }

    @Override
    protected void onReset() {
        onStopLoading();
        getContext().getContentResolver().unregisterContentObserver(this.observer);
        // close receives null when nothing was loaded; subclasses must accept that.
        close(this.result);
        this.result = null;
    }
}
