/*
 * Lazily created, process-wide logger of screen views and events, reached through a synchronized
 * get that ignores the context it is given.
 */
package prirelor.gmmp.data;

import android.app.Activity;
import android.content.Context;

import prirelor.gmmp.util.Logger;

/**
 * Usage tracking. Nothing is sent anywhere: each screen and event is only written to the log.
 */
public class Analytics
{
    private static Analytics instance;

    public static synchronized Analytics get(Context context)
    {
        if (instance == null) {
            instance = new Analytics();
        }
        return instance;
    }

    public void trackActivity(Activity activity)
    {
        Logger.debug("Analytics", "screen " + activity.getClass().getSimpleName());
    }

    public void trackEvent(String category, String action)
    {
        // Category and action are joined by a slash, so "player" and "skip" are logged as "event
        // player/skip".
        Logger.debug("Analytics", "event " + category + "/" + action);
    }
}
