/*
 * Reloads the queue fragment whenever a setting that affects how the queue is drawn changes.
 */
package prirelor.gmmp.fragments;

import android.content.SharedPreferences;

/**
 * The queue's display settings redraw it.
 */
public class QueuePreferenceListener implements SharedPreferences.OnSharedPreferenceChangeListener {
    private final QueueFragment fragment;

    public QueuePreferenceListener(QueueFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Matches any key that begins with playlist_, plus the summary-bar key. A null key is
        // skipped.
        if (key != null && (key.startsWith("playlist_") || key.equals("queue_show_summary_bar"))) {
            fragment.reloadQueue();
        }
    }
}
