/*
 * Maps each changed key to the service call or field that applies it; keys not listed are ignored.
 * Shuffle and repeat changes also reset the track queued to follow, so it is chosen again under
 * the new mode. Keys about notification style or contents rebuild the notification.
 */
package prirelor.gmmp.core;

import android.content.SharedPreferences;

import prirelor.gmmp.util.Preferences;

/**
 * Applies the player settings as they change.
 */
public class PreferenceChangeCallback implements SharedPreferences.OnSharedPreferenceChangeListener
{
    private final MusicService service;

    public PreferenceChangeCallback(MusicService service) {
        this.service = service;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences settings, String key) {
        // Android passes a null key when all preferences are cleared; nothing is applied then.
        if (key == null) {
            return;
        }

        switch (key) {
            case "gen_shuffle_mode":
                // The new mode is set before the queued track is reset, so the reset sees it; the
                // default "0" means off.
                service.setShuffleMode(Preferences.getStringAsInt(settings, key, "0"));
                service.resetQueuedTrack();
                break;

            case "gen_repeat_mode":
                service.resetQueuedTrack();
                break;

            case "gen_headset_plug_pauseplay3":
                // The receiver stays on unless the stored value is empty. The non-empty default
                // means an unset key counts as on.
                service.setHeadsetReceiver(!"".equals(settings.getString(key, "0,1,2")));
                break;

            case "gen_bluetooth_controls_enabled":
                service.setBluetoothReceiver(settings.getBoolean(key, true));
                break;

            case "gen_lockscreen_player":
                service.setLockscreenPlayer(settings.getBoolean(key, false));
                break;

            case "gen_display_wake_mode":
                // The new flags take effect by acquiring the wake lock again right away.
                service.wakeLockFlags = Preferences.getStringAsInt(settings, key, "1");
                service.acquireWakeLock();
                break;

            case "gen_display_on_during_playback":
                // Only the field is stored; no call applies it here.
                service.keepScreenOn = settings.getBoolean(key, false);
                break;

            case "audio_obey_audiofocus_requests":
                if (settings.getBoolean(key, true)) {
                    service.startAudioFocus();
                } else {
                    service.stopAudioFocus();
                }
                break;

            case "gen_music_service_timeout":
                // True starts the idle countdown, and false cancels any pending shutdown.
                if (settings.getBoolean(key, false)) {
                    service.scheduleIdleTimeout();
                } else {
                    service.cancelShutdownCountdown();
                }
                break;

            case "gen_notification_style":
                // Style "0" means compact, and any other value means not compact.
                service.compactNotification = "0".equals(settings.getString(key, "0"));
                service.updateNotificationInfo(true);
                break;

            // These keys only change how the notification looks, so rebuilding it is all they
            // need.
            case "gen_notifications_invert_colors":
            case "gen_notification_show_album_art":
            case "gen_expanded_notifications":
            case "gen_notification_show_status_bar":
                service.updateNotificationInfo(true);
                break;

            default:
                break;
        }
    }
}
