/*
 * Checks EqualizerSettings three ways: the effects and playback parameters on an attached
 * MediaPlayer, state saved through Preferences, and the preset folder chosen by the band count.
 * External storage is marked mounted before the settings are built in every test.
 */
package prirelor.gmmp.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.media.audiofx.DynamicsProcessing;
import android.os.Environment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import prirelor.gmmp.util.Preferences;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class EqualizerSettingsTest {
    private Context context;
    private EqualizerSettings settings;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        settings = new EqualizerSettings(context);
    }

    @Test
    public void effectsFollowTheSettingsOnThePlayersSession() {
        final PlaybackParams[] params = new PlaybackParams[1];
        // The player keeps the last PlaybackParams it is given in params[0] and always reports
        // itself as playing.
        MediaPlayer player = new MediaPlayer() {
            @Override
            public void setPlaybackParams(PlaybackParams p) {
                params[0] = p;
            }

            @Override
            public boolean isPlaying() {
                return true;
            }
        };
        settings.attach(player);
        DynamicsProcessing dynamics = settings.dynamics;
        assertNotNull(dynamics);
        // Right after attach, the dynamics effect exists but is off.
        assertFalse(dynamics.getEnabled());

        settings.setEnabled(true);
        settings.setBandGain(0, 60);
        // The enabled flag and the band gain reach the effect only once apply runs.
        settings.apply();
        assertTrue(dynamics.getEnabled());

        // Writing these preferences alone turns the virtualizer and bass boost on, so the settings
        // follow preference changes directly.
        Preferences.putInt(context, "audio_virtualizer", 500);
        Preferences.putBoolean(context, "audio_bass_boost", true);
        assertTrue(settings.virtualizer.getEnabled());
        assertTrue(settings.bassBoost.getEnabled());

        // A tempo of 150 gives speed 1.5, and the pitch goes along with it until auto pitch
        // correction holds it at 1.
        Preferences.putInt(context, "audio_playback_tempo", 150);
        assertEquals(1.5f, params[0].getSpeed(), 0.001f);
        assertEquals(1.5f, params[0].getPitch(), 0.001f);
        Preferences.putBoolean(context, "audio_auto_pitch_correction", true);
        assertEquals(1f, params[0].getPitch(), 0.001f);
    }

    @Test
    public void stateOutlivesTheServiceAndSnapshotsCompareByValue() {
        settings.setBandGain(2, -30);
        settings.setPreamp(1.5);
        settings.setCurrentPreset("Rock");
        // The snapshot is compared by value, so it equals the live settings until one of them
        // changes.
        EqualizerSettings snapshot = settings.snapshot();
        assertEquals(snapshot, settings);
        assertEquals(10, settings.getBandCount());

        // A new instance on the same context reads back the same state and preset name.
        EqualizerSettings again = new EqualizerSettings(context);
        assertEquals(snapshot, again);
        assertEquals("Rock", again.getCurrentPreset());

        again.resetToFlat();
        assertFalse(snapshot.equals(again));
        again.restore(snapshot);
        assertEquals(-30, again.getBandGain(2));
    }

    @Test
    public void bandCountSettingPicksThePresetFolder() throws Exception {
        File[] tenBand = settings.getPresetFiles();
        // Ten bands come with six preset files, "Bass" first.
        assertEquals(6, tenBand.length);
        assertEquals(new File(PresetStore.getPresetPath("Bass", 10)), tenBand[0]);

        Preferences.putString(context, "audio_dsp_bands", "5");
        assertEquals(5, settings.getBandCount());
        // The five-band folder has no presets until restoreDefaults writes them.
        assertEquals(null, settings.getPresetFiles());
        new PresetStore(settings).restoreDefaults();
        settings.loadPreset("Bass");
        assertEquals(60, settings.getBandGain(0));
        // After loading, band 0 is 60 and band 4 is 0.
        assertEquals(0, settings.getBandGain(4));
    }
}
