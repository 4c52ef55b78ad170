/*
 * A playback control bar. It polls the bound MusicService for position and duration and shows
 * elapsed, remaining and total times, plus a seek bar scaled 0 to 1000. refreshSettings builds the
 * views from preferences and theme colors and starts a 500 ms timer that runs a ProgressTask. A
 * PlayStateEvent from EventBus swaps the play/pause icon. Button presses post numeric commands
 * through EventPoster or change repeat and shuffle through PlayerControls. Callers pair
 * bindService with unbindService and onAttach with onDetach, and call destroyView last to drop
 * views, listeners and the preference registration.
 */
package prirelor.gmmp.views;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;
import butterknife.OnLongClick;
import butterknife.Optional;

import de.greenrobot.event.EventBus;

import prirelor.gmmp.R;
import prirelor.gmmp.core.MusicService;
import prirelor.gmmp.core.MusicServiceBinder;
import prirelor.gmmp.core.PlayerControls;
import prirelor.gmmp.events.EventPoster;
import prirelor.gmmp.events.PlayStateEvent;
import prirelor.gmmp.theme.ThemeColors;
import prirelor.gmmp.theme.ThemeManager;
import prirelor.gmmp.theme.ViewInflater;
import prirelor.gmmp.util.ActivityUtils;
import prirelor.gmmp.util.FileTypeChecker;
import prirelor.gmmp.util.Logger;
import prirelor.gmmp.util.Preferences;

import java.util.Timer;

public class MediaControlView  extends FrameLayout {

    /**
     * updateProgress reads the service from this helper, and when it gets null it resets the
     * labels and bar to zero.
     */
    MusicServiceBinder serviceHelper;

    Timer updateTimer;
    Handler uiHandler;
    boolean timerPending;

    boolean visible;
    boolean showTimes;
    boolean seekButtonsEnabled;
    boolean hideShuffleRepeat;
    int accentTint;
    int iconTint;
    int dimmedAccentTint;
    int timeDisplayMode;

    /**
     * State from the last PlayStateEvent. In updateProgress, 0 forces the shown time to zero, 2
     * relaxes several updates, and 2 also picks the pause icon.
     */
    int playState;
    /**
     * While pendingSeekFrames is positive, updateProgress shows seekTarget instead of the reported
     * position. lastProgress skips setProgress calls that would change nothing.
     */
    int seekTarget;
    int pendingSeekFrames;
    int lastProgress;

    Boolean dragging;

    @InjectView(R.id.mediaRemainingTime) TextView m_CurrentTime;
    @InjectView(R.id.mediaTotalTime) TextView m_TotalTime;
    @InjectView(R.id.mediaPlayPause) ImageButton m_PlayPauseButton;
    @InjectView(R.id.mediaRepeat) ImageButton m_RepeatButton;
    @InjectView(R.id.mediaShuffle) ImageButton m_ShuffleButton;
    @InjectView(R.id.mediaSeeker) SeekBar m_SeekBar;

    private SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBarListener(this);

    private SharedPreferences.OnSharedPreferenceChangeListener preferenceListener = new PreferenceListener(this);

    public MediaControlView(Context context) {
        super(context);
        initialize(context);
    }

    private void initialize(Context context) {
        serviceHelper = new MusicServiceBinder(getContext().getApplicationContext());

        timeDisplayMode = Preferences.getStringAsInt(context, "np_show_time_remaining2", "0");
        Preferences.registerListener(context, preferenceListener);

        // -1 never equals a computed progress, so the first eligible tick always writes the bar.
        lastProgress = -1;
        seekTarget = -1;
        pendingSeekFrames = 0;

        refreshSettings();
    }

    final void refreshSettings() {
        seekButtonsEnabled = Preferences.getBoolean(getContext(), "np_media_controls_seek_buttons", false);
        hideShuffleRepeat = Preferences.getBoolean(getContext(), "np_media_controls_hide_shuffle_repeat", false);

        ThemeColors themeColors = ThemeManager.getInstance().getThemeColors();
        // Without theme colors the method returns before inflating, injecting or starting the
        // timer.
        if (themeColors == null)
            return;

        iconTint = themeColors.getIconColor();
        accentTint = themeColors.getAccentColor();
        // Takes the accent's red, green and blue with the line color's alpha; it is the tint for
        // shuffle and repeat mode 0.
        dimmedAccentTint = Color.argb(
                Color.alpha(themeColors.getLineColor()),
                Color.red(accentTint),
                Color.green(accentTint),
                Color.blue(accentTint));

        // This choice decides whether the optional seek views exist for the injector to bind.
        if (seekButtonsEnabled)
            ViewInflater.inflate(getContext(), R.layout.media_control_view, this, true);
        else
            ViewInflater.inflate(getContext(), R.layout.media_control_view_no_seek, this, true);

        // Injection must come after inflation, because the injector searches this frame's
        // children.
        ButterKnife.inject(this);

        if (hideShuffleRepeat) {
            m_ShuffleButton.setVisibility(View.GONE);
            m_RepeatButton.setVisibility(View.GONE);

            // With shuffle and repeat hidden, the time labels get the preference margin on their
            // outer edges instead.
            m_CurrentTime.setPadding(
                    getResources().getDimensionPixelSize(R.dimen.pref_horizontal_margin),
                    m_CurrentTime.getPaddingTop(),
                    m_CurrentTime.getPaddingRight(),
                    m_CurrentTime.getPaddingBottom()
            );

            m_TotalTime.setPadding(
                    m_TotalTime.getPaddingLeft(),
                    m_TotalTime.getPaddingTop(),
                    getResources().getDimensionPixelSize(R.dimen.pref_horizontal_margin),
                    m_TotalTime.getPaddingBottom()
            );
        }

        uiHandler = new UpdateHandler(this);

        updateShuffleIcon();
        updateRepeatIcon();

        // Max 1000 matches the per-mille scale that updateProgress computes.
        m_SeekBar.setMax(1000);

        visible = true;
        showTimes = true;
        playState = 0;
        dragging = false;

        // startTimer does nothing if a timer already exists.
        startTimer();
        m_SeekBar.setOnSeekBarChangeListener(seekBarListener);
        ViewInflater.applySeekBarStyle(m_SeekBar);
    }

    final void releaseViews() {
        visible = false;
        if(updateTimer != null) {
            updateTimer.cancel();
            // After cancelling the timer, clearing uiHandler and the seek listener drops
            // references into this view. The children are then removed, and ButterKnife nulls the
            // fields.
            updateTimer.purge();
            updateTimer = null;
        }
        uiHandler = null;
        m_SeekBar.setOnSeekBarChangeListener(null);
        removeAllViews();
        ButterKnife.reset(this);
    }

    /**
     * Stops only the timer and leaves the views in place, so onAttach can start it again.
     */
    private void cancelTimer() {
        if (updateTimer != null) {
            updateTimer.cancel();
            updateTimer = null;
        }
    }

    final void startTimer() {
        try {
            if (updateTimer == null) {
                timerPending = false;
                updateTimer = new Timer();
                // The first tick runs at once, then one every 500 ms at a fixed rate on the
                // Timer's own thread.
                updateTimer.scheduleAtFixedRate(new ProgressTask(this), 0, 500);
            }
        } catch (Throwable ex) {
            Logger.logException("MediaControlView", ex);
        }
    }

    final void updateProgress() {
        if (visible) {
            MusicService service = serviceHelper.getService();

            if (service != null) {
                // Positions are divided by 1000 into whole seconds for display.
                int position = service.getCurrentPosition();
                // while a seek is pending, show the seek target until playback gets close to it
                if (pendingSeekFrames-- > 0) {
                    // For example, target 60000 and reported 5000 differ by more than 1000, so
                    // 60000 is shown; within 1000 the countdown is cleared. Each call uses up one
                    // frame either way.
                    if (Math.abs(position - seekTarget) > 1000)
                        position = seekTarget;
                    else
                        pendingSeekFrames = 0;
                }

                int seconds = position / 1000;

                int duration = service.getDuration() / 1000;

                if(playState == 0) {
                    seconds = 0;
                    position = 0;
                }
                int progress = 0;
                // A zero duration leaves progress at 0 and avoids dividing by zero; 30 s of 120 s
                // gives 0.25 × 1000 = 250.
                if(duration != 0)
                    progress = (int)(((float)seconds / (float)duration) * (float)1000);

                // In state 2, a zero duration leaves the earlier total text in place.
                if(playState != 2 || duration != 0)
                    m_TotalTime.setText(FileTypeChecker.formatTime(duration));

                if (showTimes) {
                    // Clamped at 0 so a position past the end never shows negative remaining time;
                    // zero remaining is shown without the minus sign.
                    int timeRemaining = Math.max(duration - seconds, 0);
                    // Mode 1 puts remaining time in the current-time label. Mode 2 puts it in the
                    // total label and keeps elapsed time on the left. Any other mode shows elapsed
                    // time only; e.g. 200 s total and 50 s in shows "-" plus 150 s.
                    if(timeDisplayMode == 1) {
                        if(timeRemaining != 0)
                            m_CurrentTime.setText("-" + FileTypeChecker.formatTime(timeRemaining));
                        else
                            m_CurrentTime.setText(FileTypeChecker.formatTime(timeRemaining));
                    } else if(timeDisplayMode == 2) {
                        if(timeRemaining != 0)
                            m_TotalTime.setText("-" + FileTypeChecker.formatTime(timeRemaining));
                        else
                            m_TotalTime.setText(FileTypeChecker.formatTime(timeRemaining));
                        if(playState != 2 || position != 0)
                            m_CurrentTime.setText(FileTypeChecker.formatTime(seconds));
                    } else {
                        if(playState != 2 || position != 0)
                            m_CurrentTime.setText(FileTypeChecker.formatTime(seconds));
                    }
                    // In state 2, ticks with a zero position or duration don't move the bar.
                    if((playState != 2 || (position != 0 && duration != 0)) && progress != lastProgress) {
                        m_SeekBar.setProgress(progress);
                        lastProgress = progress;
                    }
                }
            }
            else
            {
                // The fields are null when no layout has been injected, so each one is checked.
                if(m_CurrentTime != null)
                    m_CurrentTime.setText(FileTypeChecker.formatTime(0));
                if(m_TotalTime != null)
                    m_TotalTime.setText(FileTypeChecker.formatTime(0));
                if(m_SeekBar != null && lastProgress != 0) {
                    m_SeekBar.setProgress(0);
                    lastProgress = 0;
                }
            }
        }
    }

    final void updateShuffleIcon() {
        if(m_ShuffleButton != null) {
            // Parses the stored shuffle mode, falling back to the default string resource, then
            // tints the button's own drawable in place and sets it back. Values other than 0, 1
            // and 2 leave its tint as it was.
            int shuffleMode = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(getContext()).getString("gen_shuffle_mode", getContext().getString(R.string.default_shuffle_mode)));
            Drawable drawable = m_ShuffleButton.getDrawable();
            switch (shuffleMode) {
                case 0:
                    ViewInflater.tint(drawable, dimmedAccentTint);
                    break;
                case 1:
                    ViewInflater.tint(drawable, accentTint);
                    break;
                case 2:
                    ViewInflater.tint(drawable, iconTint);
                    break;
            }
            m_ShuffleButton.setImageDrawable(drawable);
        }
    }

    final void updateRepeatIcon() {
        if(m_RepeatButton != null) {
            Drawable drawable = null;
            // Modes 0 and 1 both use the repeat-all icon, dimmed or in the accent color. Mode 2
            // uses the untinted no-repeat icon, and any other value sets a null image.
            switch (Preferences.getStringAsInt(getContext(), "gen_repeat_mode", "0")) {
                case 0:
                    drawable = ViewInflater.resolveDrawable(getContext(), R.attr.ic_action_repeat_all);
                    ViewInflater.tint(drawable, dimmedAccentTint);
                    break;
                case 1:
                    drawable = ViewInflater.resolveDrawable(getContext(), R.attr.ic_action_repeat_all);
                    ViewInflater.tint(drawable, accentTint);
                    break;
                case 2:
                    drawable = ViewInflater.resolveDrawable(getContext(), R.attr.ic_action_no_repeat);
                    break;
            }
            m_RepeatButton.setImageDrawable(drawable);
        }
    }

    public void bindService() {
        serviceHelper.bind();
    }

    public void unbindService() {
        serviceHelper.unbind();
    }

    public void onAttach() {
        startTimer();
        // Sticky registration delivers the last posted PlayStateEvent at once, so the play/pause
        // icon is correct right after attach.
        EventBus.getDefault().registerSticky(this);
    }

    public void onDetach() {
        EventBus.getDefault().unregister(this);
        cancelTimer();
    }

    public void destroyView() {
        try {
            // Failures while releasing views are logged so the listener cleanup below still runs.
            releaseViews();
        } catch (Throwable ex) {
            Logger.logException("MediaControlView", ex);
        }
        seekBarListener = null;
        Preferences.unregisterListener(getContext(), preferenceListener);
        preferenceListener = null;
    }

    @OnClick(R.id.mediaPlayPause)
    protected void onClickPlayPause() {
        EventPoster.post(3);
    }

    @OnClick(R.id.mediaRepeat)
    protected void onClickRepeat() {
        PlayerControls.cycleRepeatMode(getContext());
    }

    @Optional
    @OnClick(R.id.mediaSeekBack)
    protected void onClickSeekBack() {
        EventPoster.post(7);
    }

    @Optional
    @OnClick(R.id.mediaSeekForward)
    protected void onClickSeekForward() {
        EventPoster.post(6);
    }

    @OnClick(R.id.mediaShuffle)
    protected void onClickShuffle() {
        PlayerControls.changeShuffleMode(getContext(), 0);
    }

    @OnClick(R.id.mediaSkipBack)
    protected void onClickSkipBack() {
        EventPoster.post(5);
    }

    @OnClick(R.id.mediaSkipForward)
    protected void onClickSkipForward() {
        EventPoster.post(4);
    }

    public void onEventMainThread(PlayStateEvent evt) {
        int newPlayState = evt.getState();
        // Icons change only when the state differs; state 2 shows the pause icon and every other
        // state shows the play icon.
        if (newPlayState != playState) {
            this.playState = newPlayState;
            if (newPlayState != 2) {
                ActivityUtils.setButtonDrawable(m_PlayPauseButton, ViewInflater.resolveDrawable(getContext(), R.attr.ic_action_play));
            } else {
                ActivityUtils.setButtonDrawable(
                        m_PlayPauseButton,
                        ViewInflater.resolveDrawable(getContext(), R.attr.ic_action_pause));
            }
        }
    }

    @OnLongClick(R.id.mediaPlayPause)
    protected boolean onLongClickPlayPause() {
        EventPoster.post(0);
        return true;
    }

    @OnLongClick(R.id.mediaShuffle)
    protected boolean onLongClickShuffle() {
        // Action 0 posts one event and forces shuffle mode 2 if it isn't set already. Action 1
        // posts a different event. Any other action does nothing, and the press is consumed in
        // every case.
        int longPressAction = Preferences.getStringAsInt(getContext(), "np_long_press_shuffle", "1");
        if (longPressAction == 0) {
            EventPoster.post(51);
            if (Preferences.getStringAsInt(getContext(), "gen_shuffle_mode", "0") != 2) {
                PlayerControls.changeShuffleMode(getContext(), 2);
            }
            return true;
        }
        else if (longPressAction == 1) {
            EventPoster.post(50);
            return true;
        }
        return true;
    }

    @OnLongClick(R.id.mediaSkipBack)
    protected boolean onLongClickSkipBack() {
        // The folder-skip preference defaults to true; when it is off, the long press posts the
        // same event as a plain click.
        if(Preferences.getBoolean(getContext(), "np_long_press_skip_folder", true))
            EventPoster.post(13);
        else
            EventPoster.post(5);
        return true;
    }

    @OnLongClick(R.id.mediaSkipForward)
    protected boolean onLongClickSkipForward() {
        if(Preferences.getBoolean(getContext(), "np_long_press_skip_folder", true))
            EventPoster.post(11);
        else
            EventPoster.post(4);
        return true;
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        // Becoming visible refreshes the display at once instead of waiting for the next tick. Any
        // other visibility makes updateProgress leave the views alone.
        if (visibility == View.VISIBLE) {
            visible = true;
            updateProgress();
        }
        else
            visible = false;
    }
}
