/*
 * Registered as a SharedPreferences listener, it maps each changed key to an update on its
 * MediaControlView. Icon keys only redraw an icon. The time key reloads timeDisplayMode. The two
 * layout keys release the views, refresh the settings and then replay the last sticky
 * PlayStateEvent so the new controls match playback. Any other key is ignored.
 */
package prirelor.gmmp.views;

import android.content.SharedPreferences;

import de.greenrobot.event.EventBus;

import prirelor.gmmp.events.PlayStateEvent;
import prirelor.gmmp.util.Preferences;

/**
 * Keeps the control bar in step with its settings: the shuffle and repeat icons, the time display
 * and, for the seek-button and shuffle/repeat switches, a rebuilt bar.
 */
public class PreferenceListener implements SharedPreferences.OnSharedPreferenceChangeListener
{
    private final MediaControlView view;

    public PreferenceListener(MediaControlView view) {
        this.view = view;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        // A null key names no setting, and a switch on a null string would throw.
        if (key == null) {
            return;
        }

        switch (key) {
            case "gen_shuffle_mode":
                view.updateShuffleIcon();
                break;
            case "gen_repeat_mode":
                view.updateRepeatIcon();
                break;
            case "np_show_time_remaining2":
                // The value is read again from the preferences as an int, with a default of "0".
                view.timeDisplayMode = Preferences.getStringAsInt(view.getContext(), "np_show_time_remaining2", "0");
                break;
            case "np_media_controls_seek_buttons":
            case "np_media_controls_hide_shuffle_repeat":
                // The old views are released before refreshSettings runs, and the state is
                // replayed only after both.
                view.releaseViews();
                view.refreshSettings();
                // The new buttons and labels start from the stopped state; show the current one.
                PlayStateEvent state = EventBus.getDefault().getStickyEvent(PlayStateEvent.class);
                // With no sticky event, nothing has been posted yet, so the controls keep their
                // stopped look.
                if (state != null) {
                    view.onEventMainThread(state);
                }
                break;
        }
    }
}
