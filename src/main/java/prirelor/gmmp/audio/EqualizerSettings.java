/*
 * Keeps the equalizer state in preferences and puts it on audio effects. The public constructor
 * reads enabled, preset, preamp, balance and gains from preferences, writes the bundled presets
 * when their folder is missing, and then listens for preference changes. Every setter except
 * setBandGain calls apply, which writes the whole state back and then reconfigures whichever
 * effects attach managed to create. The band count depends on isMultiBand and, for the system EQ,
 * on the bands the Equalizer reports, so gains is resized whenever attach or a layout change can
 * alter it. A snapshot has no context, so apply does nothing for it and getBandCount falls back to
 * its array length.
 */
package prirelor.gmmp.audio;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.BassBoost;
import android.media.audiofx.DynamicsProcessing;
import android.media.audiofx.Equalizer;
import android.media.audiofx.Virtualizer;
import android.os.Build;

import prirelor.gmmp.util.Logger;
import prirelor.gmmp.util.Preferences;

import java.io.File;
import java.util.Arrays;

/**
 * The equalizer and effects state the service owns, and, once attach gives it the player, the
 * android.media.audiofx effects that apply it: DynamicsProcessing for the app's own EQ (any band
 * count, preamp, balance, limiter), the system Equalizer for its fixed bands, Virtualizer and
 * BassBoost, and the player's playback params for tempo. A snapshot is a detached copy that only
 * holds values. Band gains are in tenths of dB, the preamp in dB, the balance from -1 (left) to 1.
 * The mono setting has no audiofx effect to go through, so it is only stored.
 */
public class EqualizerSettings implements SharedPreferences.OnSharedPreferenceChangeListener {
    private final Context context;
    private int[] gains;
    private double preamp;
    private double balance;
    private boolean enabled;
    private String currentPreset;
    /**
     * Band count of the system EQ until attach reads the real one from the Equalizer.
     */
    private int systemBands = 5;
    private MediaPlayer player;
    /**
     * True only while attach is switching to a different player, so applyEffects sets the tempo
     * even when that player is not playing yet.
     */
    private boolean attaching;
    /**
     * The effects are null before attach, after release, and for any effect whose creation failed.
     */
    DynamicsProcessing dynamics;
    Equalizer equalizer;
    Virtualizer virtualizer;
    BassBoost bassBoost;

    public EqualizerSettings(Context context) {
        this.context = context;
        SharedPreferences prefs = Preferences.get(context);
        enabled = prefs.getBoolean("audio_eq_enabled", false);
        currentPreset = prefs.getString("audio_eq_preset", null);
        preamp = Double.parseDouble(prefs.getString("audio_eq_preamp", "0"));
        balance = Double.parseDouble(prefs.getString("audio_eq_balance", "0"));
        // The context is already set, so isMultiBand and the band count here come from
        // preferences.
        gains = new int[getBandCount()];
        // An empty stored string splits into one empty element, which the stored[0] check catches;
        // a stored list of another length leaves every band flat, so "10,20" read with 10 bands
        // gives all zeros.
        String[] stored = prefs.getString("audio_eq_gains", "").split(",");
        for (int i = 0; i < gains.length && stored.length == gains.length && !stored[0].isEmpty(); ++i) {
            gains[i] = Integer.parseInt(stored[i]);
        }
        // restoreDefaults takes a snapshot and restores it, so writing the bundled presets leaves
        // the values just loaded as they were.
        if (!getPresetDir().exists()) {
            new PresetStore(this).restoreDefaults();
        }
        // The listener is registered last, once every field has been read.
        prefs.registerOnSharedPreferenceChangeListener(this);
    }

    /**
     * The context is set to null before restore runs, so the apply that restore calls returns at
     * once and neither stores nor touches any effect.
     */
    private EqualizerSettings(EqualizerSettings other) {
        context = null;
        restore(other);
        enabled = other.enabled;
        currentPreset = other.currentPreset;
    }

    /** The app's own EQ: here DynamicsProcessing, which takes any number of bands. */
    public static boolean isNativeEqSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P;
    }

    public static boolean isSystemEqSupported() {
        // Searches every effect installed on the device and is true if any of them has the
        // equalizer type.
        for (AudioEffect.Descriptor descriptor : AudioEffect.queryEffects()) {
            if (AudioEffect.EFFECT_TYPE_EQUALIZER.equals(descriptor.type)) {
                return true;
            }
        }
        return false;
    }

    public boolean isAvailable() {
        return isNativeEqSupported() || isSystemEqSupported();
    }

    /** The app's own EQ is in use: band count from the settings, with preamp and balance. */
    public boolean isMultiBand() {
        // A snapshot has no context, so it counts as multi-band whenever DynamicsProcessing
        // exists; a live object reads the setting, which defaults to true.
        return isNativeEqSupported() && (context == null || Preferences.getBoolean(context, "audio_dsp_use_gmmp_eq", true));
    }

    public int getBandCount() {
        // A snapshot's band count is simply the length of its copied array.
        if (context == null) {
            return gains.length;
        }
        return isMultiBand() ? Preferences.getStringAsInt(context, "audio_dsp_bands", "10") : systemBands;
    }

    /** Centre of band i in Hz, spread evenly over the octaves from 31 Hz to 16 kHz. */
    public int getBandFrequency(int band) {
        // The system Equalizer reports centres in milliHertz, hence the division by 1000.
        if (!isMultiBand() && equalizer != null) {
            return equalizer.getCenterFreq((short) band) / 1000;
        }
        // For n bands this is 31.25 * 512^(i/(n-1)): with 10 bands, band 0 is 31 Hz, band 3 is
        // 31.25 * 8 = 250 Hz and band 9 is 16000 Hz; a single band sits at 512^0.5, which gives
        // 707 Hz.
        return (int) (31.25 * Math.pow(512, gains.length < 2 ? 0.5 : band / (double) (gains.length - 1)));
    }

    public int getBandGain(int band) {
        return gains[band];
    }

    public void setBandGain(int band, int gain) {
        // Does not call apply, so a caller can set many bands and apply once; a band outside gains
        // throws ArrayIndexOutOfBoundsException.
        gains[band] = gain;
    }

    public double getPreamp() {
        return preamp;
    }

    public void setPreamp(double preamp) {
        this.preamp = preamp;
        apply();
    }

    public double getBalance() {
        return balance;
    }

    public void setBalance(double balance) {
        this.balance = balance;
        apply();
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        apply();
    }

    public String getCurrentPreset() {
        return currentPreset;
    }

    public void setCurrentPreset(String name) {
        currentPreset = name;
        apply();
    }

    public void resetBands() {
        Arrays.fill(gains, 0);
        apply();
    }

    public void resetToFlat() {
        // resetBands already applies once; the balance is kept.
        resetBands();
        preamp = 0;
        currentPreset = null;
        apply();
    }

    /** Loads a preset file of the current band layout by its name. */
    public void loadPreset(String name) throws Exception {
        // The file is chosen from the band-count folder or from the presets root. PresetStore.load
        // applies the preamp and balance itself, but not the band gains, so the apply below is
        // what pushes them.
        new PresetStore(this).load(isMultiBand() ? PresetStore.getPresetPath(name, getBandCount())
                : PresetStore.getPresetPathNoBands(name));
        apply();
    }

    /** The presets of the current band layout, or null if there are none. */
    public File[] getPresetFiles() {
        // listFiles gives null when the folder is missing; the files are sorted by path, which
        // within one folder means by name.
        File[] files = getPresetDir().listFiles(PresetStore.FILTER);
        if (files != null) {
            Arrays.sort(files);
        }
        return files == null || files.length == 0 ? null : files;
    }

    private File getPresetDir() {
        // The path of an empty name is built only to take its parent folder.
        return new File(isMultiBand() ? PresetStore.getPresetPath("", getBandCount())
                : PresetStore.getPresetPathNoBands("")).getParentFile();
    }

    public EqualizerSettings snapshot() {
        return new EqualizerSettings(this);
    }

    /** Takes back the bands, preamp and balance of a snapshot. */
    public void restore(EqualizerSettings other) {
        // The array is cloned so that the snapshot and the live object never share band gains.
        gains = other.gains.clone();
        preamp = other.preamp;
        balance = other.balance;
        apply();
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof EqualizerSettings)) {
            return false;
        }
        EqualizerSettings other = (EqualizerSettings) o;
        // Only gains, preamp and balance are compared, so two states that differ only in enabled
        // or preset are equal; hashCode uses the same three fields.
        return Arrays.equals(gains, other.gains) && preamp == other.preamp && balance == other.balance;
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(gains) + Double.valueOf(preamp).hashCode() * 31 + Double.valueOf(balance).hashCode();
    }

    /** Puts the effects on the player's audio session; null takes them off. */
    public void attach(MediaPlayer player) {
        // This must be worked out before release, which clears this.player. Passing null while a
        // player is attached also counts as a switch.
        attaching = player != this.player;
        release();
        this.player = player;
        if (player != null) {
            int session = player.getAudioSessionId();
            try {
                if (isNativeEqSupported()) {
                    // Stereo, with a pre-EQ of gains.length bands, no multiband compressor, no
                    // post-EQ, and the limiter in use. The pre-EQ band count is fixed when the
                    // effect is created, which is why a change of band layout builds the effects
                    // again.
                    dynamics = new DynamicsProcessing(0, session, new DynamicsProcessing.Config.Builder(
                            DynamicsProcessing.VARIANT_FAVOR_FREQUENCY_RESOLUTION, 2, true, gains.length,
                            false, 0, false, 0, true).build());
                }
                if (isSystemEqSupported()) {
                    equalizer = new Equalizer(0, session);
                    // Arrays.copyOf truncates gains or pads them with flat bands to match. In
                    // multi-band mode getBandCount ignores systemBands, so the length stays the
                    // same.
                    systemBands = equalizer.getNumberOfBands();
                    gains = Arrays.copyOf(gains, getBandCount());
                }
                virtualizer = new Virtualizer(0, session);
                bassBoost = new BassBoost(0, session);
            } catch (RuntimeException e) {
                Logger.logException("EqualizerSettings", e);
            }
        }
        // The new effects start with the current state, and only after that is the attaching flag
        // cleared.
        apply();
        attaching = false;
    }

    public void release() {
        // Releases each effect that exists and also forgets the player, so a later apply changes
        // no tempo.
        for (AudioEffect effect : new AudioEffect[] {dynamics, equalizer, virtualizer, bassBoost}) {
            if (effect != null) {
                effect.release();
            }
        }
        dynamics = null;
        equalizer = null;
        virtualizer = null;
        bassBoost = null;
        player = null;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        // A new band count or EQ mode flattens every band at the new size and rebuilds the effects
        // on the same player; attaching stays false because the player is unchanged.
        if ("audio_dsp_bands".equals(key) || "audio_dsp_use_gmmp_eq".equals(key)) {
            gains = new int[getBandCount()];
            attach(player);
        } else if (key != null && key.startsWith("audio_") && !key.startsWith("audio_eq_")) {
            apply();
        }
    }

    /** Stores the state and puts it on the attached effects and player. */
    public void apply() {
        // Snapshots end here, so they neither store preferences nor touch effects.
        if (context == null) {
            return;
        }
        StringBuilder stored = new StringBuilder();
        // Gains are joined with commas, for example "35,0,-20"; no bands give "", which the
        // constructor treats as no stored list.
        for (int gain : gains) {
            stored.append(stored.length() > 0 ? "," : "").append(gain);
        }
        Preferences.get(context).edit().putBoolean("audio_eq_enabled", enabled).putString("audio_eq_preset", currentPreset)
                .putString("audio_eq_preamp", String.valueOf(preamp)).putString("audio_eq_balance", String.valueOf(balance))
                .putString("audio_eq_gains", stored.toString()).apply();
        // The state is already stored by now, so a failure from an effect is only logged.
        try {
            applyEffects();
        } catch (RuntimeException e) {
            Logger.logException("EqualizerSettings", e);
        }
    }

    private void applyEffects() {
        boolean multiBand = isMultiBand();
        if (dynamics != null) {
            dynamics.setEnabled(enabled);
            for (int channel = 0; channel < 2; ++channel) {
                // The far side of the balance is turned down; preamp is added to both sides.
                double side = channel == 0 ? Math.min(1, 1 - balance) : Math.min(1, 1 + balance);
                // Balance 0.5 gives the left channel a factor of 0.5, which is about -6 dB, and
                // the right channel 0 dB. Balance -1 gives the right channel a factor of 0, which
                // maps to -96 dB instead of log10(0). The preamp in dB is added on top of both.
                dynamics.setInputGainbyChannel(channel, (float) (preamp + (side <= 0 ? -96 : 20 * Math.log10(side))));
                if (multiBand) {
                    DynamicsProcessing.Eq eq = dynamics.getPreEqByChannelIndex(channel);
                    eq.setEnabled(true);
                    for (int band = 0; band < gains.length; ++band) {
                        DynamicsProcessing.EqBand eqBand = eq.getBand(band);
                        eqBand.setEnabled(true);
                        eqBand.setCutoffFrequency((float) (getBandFrequency(band) * Math.sqrt(512.0 / Math.max(1, gains.length - 1))));
                        // Tenths of dB become dB, so 35 becomes 3.5 dB.
                        eqBand.setGain(gains[band] / 10f);
                        eq.setBand(band, eqBand);
                    }
                    dynamics.setPreEqByChannelIndex(channel, eq);
                }
                // The limiter is always in use, and the setting only enables it. Attack and
                // release come from the settings, defaulting to 0 and 500. The ratio is 10 to 1,
                // the threshold 0 dB, and there is no post gain.
                dynamics.setLimiterByChannelIndex(channel, new DynamicsProcessing.Limiter(true,
                        Preferences.getBoolean(context, "audio_dsp_limiter_enabled", true), 0,
                        Preferences.getInt(context, "audio_dsp_limiter_attack", 0),
                        Preferences.getInt(context, "audio_dsp_limiter_release", 500), 10f, 0f, 0f));
            }
        }
        if (equalizer != null) {
            // The system EQ is on only when the app's own EQ is not in use, so the two never
            // stack.
            equalizer.setEnabled(enabled && !multiBand);
            // The system EQ takes millibels, so tenths of dB are multiplied by 10: 35 becomes 350
            // mB, which is 3.5 dB. The loop is skipped entirely in multi-band mode.
            for (int band = 0; band < Math.min(gains.length, equalizer.getNumberOfBands()) && !multiBand; ++band) {
                equalizer.setBandLevel((short) band, (short) (gains[band] * 10));
            }
        }
        if (virtualizer != null) {
            int strength = Preferences.getInt(context, "audio_virtualizer", 0);
            // A strength of 0 turns the virtualizer off.
            virtualizer.setEnabled(strength > 0);
            virtualizer.setStrength((short) strength);
        }
        if (bassBoost != null) {
            bassBoost.setEnabled(Preferences.getBoolean(context, "audio_bass_boost", false));
            // The strength is always the full 1000; the setting only switches bass boost on or
            // off.
            bassBoost.setStrength((short) 1000);
        }
        // A prepared player starts playing when given a speed, so a paused one keeps its tempo
        // until the next track.
        if (player != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && (attaching || player.isPlaying())) {
            // The tempo is stored as a percent, so 125 gives a speed of 1.25. PlaybackParams needs
            // API 23, which the condition above checks.
            float speed = Preferences.getInt(context, "audio_playback_tempo", 100) / 100f;
            // Without pitch correction the pitch follows the speed, as on a tape.
            boolean keepPitch = Preferences.getBoolean(context, "audio_auto_pitch_correction", false);
            // With pitch correction the pitch stays at 1; without it a speed of 1.25 also raises
            // the pitch by 1.25.
            player.setPlaybackParams(new PlaybackParams().setSpeed(speed).setPitch(keepPitch ? 1f : speed));
        }
    }
}
