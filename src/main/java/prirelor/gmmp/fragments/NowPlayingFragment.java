/*
 * Shows the playing song as album art, up to six configurable metadata rows, a media control bar
 * and an options menu of playback actions. The host activity's binder supplies the music service
 * in onActivityCreated. Between onStart and onStop the fragment listens to the service and to
 * EventBus events, and nearly every change ends in refreshUi. refreshUi reads the tag on the art
 * loader and fills the rows on the UI thread through updateMetadataViews, then looks up artwork on
 * a further thread. When the service is not yet available, needsUiRefresh is set and later retried
 * by onResume or by the polling thread started in onServiceConnected. A shared-preference listener
 * restyles or rebuilds the views when their settings change.
 */
package prirelor.gmmp.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.MediaRouteChooserDialogFragment;
import android.support.v7.app.MediaRouteDialogFactory;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnTouch;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import de.greenrobot.event.EventBus;

import prirelor.gmmp.R;
import prirelor.gmmp.activities.ImageSelectorActivity;
import prirelor.gmmp.activities.LyricsActivity;
import prirelor.gmmp.activities.TagEditorActivity;
import prirelor.gmmp.audio.PlayerCore;
import prirelor.gmmp.audioengine.Tag;
import prirelor.gmmp.core.ArtLoader;
import prirelor.gmmp.core.AudioFormats;
import prirelor.gmmp.core.MusicService;
import prirelor.gmmp.core.MusicServiceBinder;
import prirelor.gmmp.core.MusicServiceListener;
import prirelor.gmmp.core.PlaybackHost;
import prirelor.gmmp.core.PlayerControls;
import prirelor.gmmp.data.DataManager;
import prirelor.gmmp.data.art.ArtFileNamer;
import prirelor.gmmp.data.art.image.AlbumArtImage;
import prirelor.gmmp.data.source.MusicSource;
import prirelor.gmmp.data.track.FileTrack;
import prirelor.gmmp.data.track.LibraryTrack;
import prirelor.gmmp.data.track.Song;
import prirelor.gmmp.events.ArtRefreshEvent;
import prirelor.gmmp.events.FileRatingSetter;
import prirelor.gmmp.events.JumpToPlayingEvent;
import prirelor.gmmp.events.NavigationRequestEvent;
import prirelor.gmmp.events.MetadataChangedEvent;
import prirelor.gmmp.events.PlayStateEvent;
import prirelor.gmmp.events.PlaylistLoadEvent;
import prirelor.gmmp.events.QueueChangedEvent;
import prirelor.gmmp.events.SongChangedEvent;
import prirelor.gmmp.loaders.LoaderHost;
import prirelor.gmmp.theme.DialogBuilder;
import prirelor.gmmp.theme.ViewInflater;
import prirelor.gmmp.ui.gestures.SwipeGestureListener;
import prirelor.gmmp.ui.gestures.SwipeListener;
import prirelor.gmmp.util.ActivityUtils;
import prirelor.gmmp.util.ArtCallback;
import prirelor.gmmp.util.FileTypeChecker;
import prirelor.gmmp.util.Logger;
import prirelor.gmmp.util.MetadataString;
import prirelor.gmmp.util.Preferences;
import prirelor.gmmp.util.TimeFormatter;
import prirelor.gmmp.views.ConfirmDialog;
import prirelor.gmmp.views.MediaControlView;
import prirelor.gmmp.views.MultiSelectListPreference;
import prirelor.gmmp.views.RatingView;
import prirelor.gmmp.views.SeekControl;
import prirelor.gmmp.views.SortDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;

public class NowPlayingFragment extends Fragment implements MusicServiceListener, PagerFragment {
    /**
     * Set in onActivityCreated from the host activity, which must implement PlaybackHost. onStart
     * and onStop use it unchecked, so they rely on that order. onDestroy nulls it.
     */
    protected MusicServiceBinder serviceBinder;

    /**
     * Song passed through the last refreshUi. onServiceConnected compares it by reference with the
     * current song to decide between a full refresh and only re-showing the rating rows.
     */
    private Song currentTrack;

    protected View rootView;
    @InjectView(R.id.m_AlbumArt)
    ImageView m_AlbumArtView;

    @InjectView(R.id.m_AlbumArtCrossfade)
    ImageView m_AlbumArtCrossfadeView;

    @InjectView(R.id.m_AlbumartParent)
    View m_AlbumArtParent;

    /**
     * Set by the pager's activation callbacks and carried across recreation through
     * onSaveInstanceState and onViewStateRestored.
     */
    protected boolean fragmentActive;

    @InjectView(R.id.m_MetadataRoot)
    LinearLayout m_MetadataRoot;

    private ProgressDialog progressDialog;
    /**
     * Set wherever the service is missing or the view is torn down. onResume and the polling
     * thread call refreshUi while it is true, and refreshUi clears it at its start.
     */
    protected boolean needsUiRefresh;

    private GestureDetector gestureDetector;
    private GestureDetector metadataGestureDetector;

    /**
     * One entry per slot index 0 to 5. It holds the row's TextView, or null for an empty slot (-1)
     * and for a rating slot (21); index i always matches slot i.
     */
    private ArrayList metadataViews;
    /**
     * Content kind for each of the six slots, read from preferences: -1 leaves the slot empty, 21
     * is a star rating and other values pick a text in updateMetadataViews. It is nulled in
     * onDestroyView.
     */
    int[] metadataSlotTypes;
    /**
     * Maps slot index to its inflated row layout. Only non-empty slots get an entry, so a lookup
     * is done only for rating slots, which always have one.
     */
    private Hashtable metadataLayouts;

    /**
     * Path of the art last put into the album art view. fetchAlbumArt skips reloading when the new
     * path equals it, and ArtRefreshEvent clears it to force a reload.
     */
    String currentArtPath;
    private MediaControlView mediaControlView;
    /**
     * When true, updateAlbumArt puts the bundled default cover into an album art view that has no
     * drawable.
     */
    boolean showDefaultAlbumCover;

    /**
     * Runs the tag-reading task that refreshUi posts. It is created once in onCreate and its
     * pending work is cancelled in onDestroyView.
     */
    ArtLoader artLoader;
    ArtLoader secondaryArtLoader;

    /**
     * Gates onMetadataTouch: the long press on the metadata rows reaches the gesture detector only
     * while this preference is on.
     */
    boolean longPressJumpToPlaying;

    /**
     * Kept so that onServiceConnected starts its polling thread only once per fragment instance.
     */
    Runnable updateRunnable;

    /**
     * Receives bitmaps from ActivityUtils.loadArtFromFile. The view field is checked because the
     * callback can arrive after ButterKnife.reset has nulled it.
     */
    private ArtCallback artCallback = new ArtCallback() {
        @Override
        public void onArtLoaded(Bitmap image) {
            if (m_AlbumArtView != null)
                ActivityUtils.setImageBitmap(m_AlbumArtView, image);
        }
    };

    /**
     * Only a long press is handled; it posts a JumpToPlayingEvent for other parts of the app to
     * act on.
     */
    private GestureDetector.SimpleOnGestureListener metadataGestureListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public void onLongPress(MotionEvent e) {
            EventBus.getDefault().post(new JumpToPlayingEvent());
        }
    };

    /**
     * Swipes from the gesture area show or hide the control bar. setMediaControlsVisible also
     * stores the choice, so the preference listener applies it a second time with the same result.
     */
    private SwipeListener swipeListener = new SwipeListener() {
        @Override
        public void onSwipeUp() {
            setMediaControlsVisible(true);
        }

        @Override
        public void onSwipeDown() {
            setMediaControlsVisible(false);
        }
    };

    /**
     * Reacts to the now-playing settings while the view exists. It is registered at the end of
     * onActivityCreated and unregistered in onDestroyView.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener preferenceChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
            // A switch on a null String throws NullPointerException, so a null key is dropped
            // before the switch.
            if (key == null) {
                return;
            }
            switch (key) {
                case "np_albumart_scale_type":
                    updateAlbumArtScaleType();
                    break;
                case "np_show_default_album_cover":
                    showDefaultAlbumCover = prefs.getBoolean("np_show_default_album_cover", false);

                    refreshUi();
                    break;
                case "np_show_albumart":
                    // Both the image and its parent are toggled, and a refresh is run only when
                    // art is turned back on, so the hidden view is not loaded.
                    if (Preferences.getBoolean(getActivity(), "np_show_albumart", true)) {
                        m_AlbumArtView.setVisibility(View.VISIBLE);
                        m_AlbumArtParent.setVisibility(View.VISIBLE);

                        refreshUi();
                    } else {
                        m_AlbumArtView.setVisibility(View.GONE);
                        m_AlbumArtParent.setVisibility(View.GONE);
                    }
                    break;
                case "np_long_press_jump_to_playing":
                    longPressJumpToPlaying = Preferences.getBoolean(getActivity(), "np_long_press_jump_to_playing", false);

                    break;
                case "np_media_controls_visible":
                    updateMediaControlsVisibility();
                    break;
                default:
                    // Any other key with this prefix, such as a slot's font size, lines, alignment
                    // or style, rebuilds all six rows and fills them again. metadataSlotTypes is
                    // not re-read here.
                    if (key.startsWith("np_metadata_")) {
                        buildMetadataViews();
                        refreshUi();
                    }
                    break;
            }
        }
    };

    /**
     * Exceptions from dismiss, such as for a window no longer attached, are logged rather than
     * thrown to the event handler.
     */
    private void dismissProgressDialog() {
        try {
            if (progressDialog != null)
                progressDialog.dismiss();

            progressDialog = null;
        } catch (Exception e) {
            Logger.logException("NowPlayingFragment", e);
        }
    }

    /**
     * When the service reports its player as active, this action pauses it. The cast menu item is
     * titled stop casting in that state. Otherwise Google Play services is checked, and then
     * either the route chooser, bound to the service's route selector, or the Play services error
     * dialog is shown.
     */
    private void showCastDialog() {
        if (serviceBinder != null) {
            MusicService s = serviceBinder.getService();
            if (s != null)
                if (!s.isPlayerActive()) {
                    // Let's start the cast process
                    int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity());
                    if (resultCode == ConnectionResult.SUCCESS) {
                        MediaRouteChooserDialogFragment fragment = MediaRouteDialogFactory.getDefault().onCreateChooserDialogFragment();
                        fragment.setRouteSelector(s.getMediaRouteSelector());
                        fragment.show(getFragmentManager(), "CAST");
                    } else {
                        Dialog errorDialog = GooglePlayServicesUtil.getErrorDialog(resultCode, getActivity(), 0);
                        errorDialog.show();
                    }
                } else
                    s.pausePlayer();
        }
    }

    /**
     * The dialog is indeterminate and not cancelable (the last two arguments), so only
     * dismissProgressDialog or onDestroyView closes it. Failures, such as for a finishing
     * activity, are logged.
     */
    private void showProgressDialog() {
        try {
            progressDialog = ProgressDialog.show(getActivity(), getString(R.string.dialog_please_wait),
                    getString(R.string.dialog_loading_playlist), true, false);
        } catch (Exception e) {
            Logger.logException("NowPlayingFragment", e);
        }
    }

    /**
     * Polls the service for a current track, at most 10 times, one second apart, so about ten
     * seconds at most. It writes the loading label into tv on the UI thread before each wait. A
     * non-null starting track returns at once without touching the view. The result is null if no
     * track appeared or if the fragment lost its activity. It blocks, so only background threads
     * call it.
     */
    private Song waitForTrack(Song currentTrack, MusicService s, final TextView tv) throws InterruptedException {
        int loops = 10;

        while ((currentTrack == null) && (loops > 0)) {
            final Activity activity = getActivity();
            if (activity == null)
                break;
            else {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        tv.setText(getString(R.string.np_metadata_loading_music_information_label));
                    }
                });
            }

            // InterruptedException is thrown on to the caller thread, which then stops without
            // updating its view.
            Thread.sleep(1000);

            loops--;

            currentTrack = s.getCurrentTrack();
        }

        return currentTrack;
    }

    /**
     * Applies a newly chosen rating to every rating row. buildMetadataViews always gives a rating
     * row a layout and a RatingView, so neither is null-checked here.
     */
    private void setRatingViews(float rating) {
        for (int i = 0; i < 6; i++)
            if (metadataSlotTypes[i] == 21) {
                LinearLayout ll = (LinearLayout) metadataLayouts.get(i);
                RatingView ratingView = ButterKnife.findById(ll, R.id.ratingView);
                ratingView.setRating(rating);
                ratingView.setVisibility(View.VISIBLE);
            }
    }

    /**
     * Fills each of the six rows for the given track on the UI thread. A null tag clears the rows
     * instead. File tracks take every value from the tag. Library tracks take most values from the
     * library and only the comment and composer from their own tag, if any. Rows that need the
     * service set needsUiRefresh when it is missing, so the next refresh fills them. Some slots
     * start background threads that write their row later.
     */
    final void updateMetadataViews(final Song track, final Tag tag, String defaultTitle, String failureMessage) {
        if (tag == null)
            clearMetadataViews();
        else if ((serviceBinder != null) && (isAdded())) {
            MusicService s = serviceBinder.getService();

            String trackArtist = "";
            String trackAlbumArtist = "";
            String trackName = "";
            Object trackComment = "";
            String trackAlbum = "";
            String trackGenre = "";
            String trackComposer = "";
            int trackYear = 0;
            int trackNumber = 0;
            int duration = 0;

            // File tracks (and the Uri songs built on them) read from the tag; library songs
            // read what the library stores.
            if (track instanceof FileTrack) {
                trackArtist = tag.getArtist();
                trackAlbumArtist = tag.getAlbumArtist();
                trackName = tag.getTrackName();
                trackNumber = tag.getTrackNo();
                duration = tag.getLength();
                trackComment = tag.getComment();
                trackAlbum = tag.getAlbum();
                trackGenre = tag.getGenre();
                trackYear = tag.getYear();
                trackComposer = tag.getComposer();
            } else {
                LibraryTrack lt = (LibraryTrack) track;
                trackArtist = lt.getArtist();
                trackAlbumArtist = lt.getAlbumArtist().getName();
                trackName = lt.getTitle();
                trackNumber = lt.getTrackNo();
                duration = lt.getLength();
                trackAlbum = lt.getAlbum();
                trackGenre = lt.getGenre();
                trackYear = lt.getYear();

                Tag t = lt.getTag();

                if (t != null) {
                    trackComment = t.getComment();
                    trackComposer = t.getComposer();
                }
            }

            // Album artist falls back to the artist when empty or null, for example "" and "Band"
            // gives "Band". The title falls back to defaultTitle, which refreshUi passes as the
            // file name.
            trackAlbumArtist = !"".equals(trackAlbumArtist) && (trackAlbumArtist != null) ? trackAlbumArtist : trackArtist;
            trackName = "".equals(trackName) && (defaultTitle != null) ? defaultTitle : trackName;
            // Only an empty composer is replaced by the artist. A null composer stays null and
            // shows as an empty row in slot 29.
            trackComposer = "".equals(trackComposer) ? trackArtist : trackComposer;

            String trackAlbumArtistBuffered = trackAlbumArtist;

            Activity activity = getActivity();
            // Slots are filled in index order, and a switch value not listed leaves that row
            // untouched.
            for (int i = 0; i < 6; i++) {
                switch (metadataSlotTypes[i]) {
                    case 0:
                        ((TextView) metadataViews.get(i)).setText(trackArtist);

                        break;
                    case 1:
                        ((TextView) metadataViews.get(i)).setText(trackName);
                        break;
                    case 2:
                        ((TextView) metadataViews.get(i)).setText(trackAlbum);

                        break;
                    case 3:
                        ((TextView) metadataViews.get(i)).setText(trackGenre);
                        break;
                    case 4:
                        ((TextView) metadataViews.get(i)).setText(defaultTitle);

                        break;
                    case 5:
                        ((TextView) metadataViews.get(i)).setText(failureMessage);
                        break;
                    case 6:
                        ((TextView) metadataViews.get(i)).setText("" + trackYear);

                        break;
                    // Shows the 1-based position and playlist size. For example, index 2 of 10
                    // gives "3 / 10". A null playlist gives "0 / 0".
                    case 7: {
                        int playlistSize = 0;
                        int currentIndex = 0;

                        if (s != null) {
                            AudioFormats playlist = s.getPlaylist();
                            if (playlist != null) {
                                currentIndex = playlist.getCurrentIndex() + 1;
                                playlistSize = playlist.size();
                            }

                            ((TextView) metadataViews.get(i)).setText("" + currentIndex + " / " + playlistSize);
                        } else
                            needsUiRefresh = true;


                        break;
                    }
                    case 8:
                        ((TextView) metadataViews.get(i)).setText("#" + trackNumber);

                        break;
                    // Prefixes the title with the 1-based playlist position. For example, index 4
                    // gives "5. Title". Without a playlist only the title is shown.
                    case 9: {
                        String numberedTrackName = trackName;
                        if (s != null) {
                            if (s.getPlaylist() != null) {
                                int currentIndex = s.getPlaylist().getCurrentIndex();
                                numberedTrackName = "" + (currentIndex + 1) + ". " + trackName;
                            }
                        } else
                            needsUiRefresh = true;

                        ((TextView) metadataViews.get(i)).setText(numberedTrackName);

                        break;
                    }
                    case 10:
                        ((TextView) metadataViews.get(i)).setText("" + trackNumber + ". " + trackName);

                        break;
                    // The sample rate is shown in kHz, with one decimal only when it is not a
                    // whole number of kHz. For example, bitrate 320 at 48000 gives "320kbps
                    // 48kHz", and 320 at 44100 (44100 % 1000 = 100) gives "320kbps 44.1kHz".
                    case 11:
                        if (tag.getSampleRate() % 1000 == 0)
                            ((TextView) metadataViews.get(i)).setText(String.format("%dkbps %dkHz", tag.getBitrate(), tag.getSampleRate() / 1000));
                        else
                            ((TextView) metadataViews.get(i)).setText(String.format("%dkbps %.1fkHz", tag.getBitrate(), tag.getSampleRate() / 1000.0));

                        break;
                    case 12:
                        trackAlbumArtistBuffered = "".equals(trackAlbumArtistBuffered) ? trackArtist : trackAlbumArtistBuffered;
                        ((TextView) metadataViews.get(i)).setText(trackAlbumArtistBuffered);

                        break;
                    case 13:
                        if (tag.getDiscNumber() != null)
                            ((TextView) metadataViews.get(i)).setText("" + tag.getDiscNumber());
                        else
                            ((TextView) metadataViews.get(i)).setText("");
                        break;
                    // Shows the full URI of the service's current track. If that track is not yet
                    // known, a background thread waits for it through waitForTrack and writes the
                    // text on the UI thread.
                    case 14:
                        if (s != null) {
                            final TextView textView = ((TextView) metadataViews.get(i));
                            final Song startTrack = s.getCurrentTrack();
                            final MusicService service = s;
                            final Activity owner = activity;

                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    final Song result;
                                    try {
                                        result = waitForTrack(startTrack, service, textView);
                                    } catch (InterruptedException e) {
                                        return;
                                    }

                                    if ((result != null) && (owner != null))
                                        owner.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                textView.setText(result.getUri().toString());
                                            }
                                        });
                                }
                            }).start();
                        } else
                            needsUiRefresh = true;
                        break;
                    case 15:
                        ((TextView) metadataViews.get(i)).setText(trackArtist + " - " + trackName);
                        break;
                    case 16:
                        ((TextView) metadataViews.get(i)).setText("");

                        break;
                    case 17:
                        ((TextView) metadataViews.get(i)).setText(TimeFormatter.format(duration));

                        break;
                    case 18:
                        ((TextView) metadataViews.get(i)).setText("" + trackNumber + ". " + trackName + " (" + TimeFormatter.format(duration) + ")");
                        break;
                    // Same wait as slot 14, but it shows only the last path part of the URI
                    // string. For example, ".../Music/a.mp3" gives "a.mp3".
                    case 19:
                        if (s != null) {
                            final TextView textView = ((TextView) metadataViews.get(i));
                            final Song startTrack = s.getCurrentTrack();
                            final MusicService service = s;
                            final Activity owner = activity;

                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    final Song finalSong;
                                    try {
                                        finalSong = waitForTrack(startTrack, service, textView);
                                    } catch (InterruptedException e) {
                                        return;
                                    }

                                    if ((finalSong != null) && (owner != null)) {
                                        owner.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                textView.setText(new File(finalSong.getUri().toString()).getName());
                                            }
                                        });
                                    }
                                }
                            }).start();
                        } else
                            needsUiRefresh = true;
                        break;
                    case 20:
                        ((TextView) metadataViews.get(i)).setText((String) trackComment);

                        break;
                    // The rating lookup in updateRating runs on this UI thread, and the stars are
                    // set through a posted runnable. The row is made visible here because
                    // clearMetadataViews hides it.
                    case 21:

                        if (s != null) {
                            LinearLayout ll = (LinearLayout) metadataLayouts.get(i);
                            RatingView ratingView = ButterKnife.findById(ll, R.id.ratingView);
                            if (ratingView != null) {
                                updateRating(ratingView);

                                ratingView.setVisibility(View.VISIBLE);
                            }
                        } else
                            needsUiRefresh = true;
                        break;
                    case 22:
                        if (s != null)
                            updatePlayCount((TextView) metadataViews.get(i));
                        else
                            needsUiRefresh = true;

                        break;
                    // Slots 23 to 28 each format their own template preference (custom1 to
                    // custom6) with the values gathered above. The album artist passed in is the
                    // buffered copy.
                    case 23:
                        updateCustomMetadataSlot("np_metadata_custom1", s, (TextView) metadataViews.get(i), trackArtist, trackAlbumArtistBuffered, trackName, trackNumber, duration, (String) trackComment, tag, defaultTitle, failureMessage, trackAlbum, trackGenre, trackYear, trackComposer);
                        break;
                    case 24:
                        updateCustomMetadataSlot("np_metadata_custom2", s, (TextView) metadataViews.get(i), trackArtist, trackAlbumArtistBuffered, trackName, trackNumber, duration, (String) trackComment, tag, defaultTitle, failureMessage, trackAlbum, trackGenre, trackYear, trackComposer);
                        break;
                    case 25:
                        updateCustomMetadataSlot("np_metadata_custom3", s, (TextView) metadataViews.get(i), trackArtist, trackAlbumArtistBuffered, trackName, trackNumber, duration, (String) trackComment, tag, defaultTitle, failureMessage, trackAlbum, trackGenre, trackYear, trackComposer);
                        break;
                    case 26:
                        updateCustomMetadataSlot("np_metadata_custom4", s, (TextView) metadataViews.get(i), trackArtist, trackAlbumArtistBuffered, trackName, trackNumber, duration, (String) trackComment, tag, defaultTitle, failureMessage, trackAlbum, trackGenre, trackYear, trackComposer);
                        break;
                    case 27:
                        updateCustomMetadataSlot("np_metadata_custom5", s, (TextView) metadataViews.get(i), trackArtist, trackAlbumArtistBuffered, trackName, trackNumber, duration, (String) trackComment, tag, defaultTitle, failureMessage, trackAlbum, trackGenre, trackYear, trackComposer);
                        break;
                    case 28:
                        updateCustomMetadataSlot("np_metadata_custom6", s, (TextView) metadataViews.get(i), trackArtist, trackAlbumArtistBuffered, trackName, trackNumber, duration, (String) trackComment, tag, defaultTitle, failureMessage, trackAlbum, trackGenre, trackYear, trackComposer);
                        break;
                    case 29:
                        ((TextView) metadataViews.get(i)).setText(trackComposer);
                        break;
                }
            }
        }
    }

    /**
     * Reads the current song's rating from the music source on the calling thread and posts it to
     * the stars on the UI thread. It does nothing without a current song and assumes the fragment
     * is attached, as getActivity is not null-checked.
     */
    private void updateRating(RatingView ratingView) {
        Song currentSong = SongChangedEvent.getCurrentTrack();

        if (currentSong != null) {
            float rating = DataManager.getInstance().getMusicSource().getRating(currentSong.getId());

            final RatingView finalRatingView = ratingView;
            final float finalRating = rating;
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    finalRatingView.setRating(finalRating);
                }
            });
        }
    }

    /**
     * Tapping the stars opens the rate dialog. The given layout params size each star;
     * buildMetadataViews derives them from the slot's font size.
     */
    private void setupRatingView(RatingView ratingView, LinearLayout.LayoutParams params) {
        ratingView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showRateDialog();
            }
        });

        ratingView.setStarLayoutParams(params);
    }

    /**
     * Shows the music source's play count for the current song, posted to the UI thread. It does
     * nothing while no song is current.
     */
    private void updatePlayCount(TextView tv) {
        Song currentSong = SongChangedEvent.getCurrentTrack();

        if (currentSong != null) {
            MusicSource ds = DataManager.getInstance().getMusicSource();

            final TextView finalTextView = tv;
            final String playCountString = "" + ds.getPlayCount(currentSong.getId());
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    finalTextView.setText(playCountString);
                }
            });
        }
    }

    /**
     * Uses the current song from SongChangedEvent when none is given. It fetches art on a new
     * thread, because fetchAlbumArt may read files or download. requiredSize is not used in this
     * method.
     */
    private void loadArtwork(Song currentTrack, int requiredSize) {
        if (currentTrack == null)
            currentTrack = SongChangedEvent.getCurrentTrack();

        MusicSource musicSource = DataManager.getInstance().getMusicSource();

        if ((musicSource != null) && (currentTrack != null)) {
            final MusicSource finalMusicSource = musicSource;
            final Song finalCurrentTrack = currentTrack;

            new Thread(new Runnable() {
                @Override
                public void run() {
                    fetchAlbumArt(finalMusicSource.getArtistName(finalCurrentTrack),
                            finalMusicSource.getAlbumName(finalCurrentTrack), finalCurrentTrack);
                }
            }).start();
        }
    }

    private void setArtFromFile(File file) {
        ActivityUtils.loadArtFromFile(getActivity(), file, artCallback);
    }

    /**
     * Formats the slot's template on the calling thread, then waits on a new thread for the
     * service to report a track. The text is written only if the track the service returns is the
     * same object that was current when the method started. The snapshot is taken here, so a song
     * change during the wait drops the stale text.
     */
    private void updateCustomMetadataSlot(String metadataSlotKey, final MusicService s, final TextView tv, String trackArtist, String trackAlbumArtist, String trackName, int trackNumber, int duration, String trackComment, Tag tag, String defaultTitle, String failureMessage, String trackAlbum, String trackGenre, int trackYear, String trackComposer) {
        if (s == null)
            needsUiRefresh = true;
        else {
            final Song currentSong = SongChangedEvent.getCurrentTrack();
            final Song serviceTrack = s.getCurrentTrack();

            final String text = MetadataString.format(Preferences.getString(s, metadataSlotKey, ""),
                    trackArtist, trackAlbumArtist, trackName, trackNumber, duration,
                    trackComment, tag, defaultTitle, failureMessage, trackAlbum, trackGenre,
                    trackYear, trackComposer);

            new Thread(new Runnable() {
                @Override
                public void run() {
                    final Song song;
                    try {
                        song = waitForTrack(serviceTrack, s, tv);
                    } catch (InterruptedException e) {
                        return;
                    }

                    Activity activity = getActivity();
                    // Only show the text if it still belongs to the playing track
                    if ((song != null) && (song == currentSong) && (activity != null))
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                tv.setText(text);
                            }
                        });
                }
            }).start();
        }
    }

    /**
     * Runs off the UI thread. It looks for a stored art path and, when there is none, first clears
     * the image and then tries a download, subject to the auto-download preference. The resulting
     * AlbumArtImage's path decides whether the view is changed. The bitmap is decoded inside the
     * UI runnable. Exceptions are logged, and the current image is kept.
     */
    private void fetchAlbumArt(String trackArtist, String trackAlbum, final Song currentTrack) {
        final Activity activity = getActivity();

        if (activity != null)
            try {
                String filePath = ArtFileNamer.findArtPath(activity, currentTrack);

                // The clearing runnable is posted before updateAlbumArt posts its own, and both
                // run in post order on the UI thread. So the default cover check sees the cleared
                // view.
                if (filePath == null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (m_AlbumArtView != null)
                                ActivityUtils.setImageBitmap(m_AlbumArtView, null);
                        }
                    });

                    filePath = ArtFileNamer.downloadArt(activity, currentTrack,
                            trackArtist, trackAlbum, Preferences.getBoolean(activity, "gen_albumart_autodownload", true));
                }

                final AlbumArtImage loadTask = new AlbumArtImage(getActivity(), filePath, currentTrack);

                final String newFilePath = loadTask.getPath();

                if (newFilePath == null)
                    updateAlbumArt();

                // Worked cases, as new and current path: null and null returns after the default
                // cover step. null and "a" skips this return, sets currentArtPath to null and
                // returns below. "a" and "a" returns with the image untouched. "b" and "a" records
                // "b" and loads its bitmap.
                if (((newFilePath == null) || (newFilePath.equals(currentArtPath))) &&
                        ((currentArtPath == null) || (newFilePath != null)))
                    return;

                currentArtPath = newFilePath;

                if (currentArtPath == null)
                    return;

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (m_AlbumArtView != null)
                            ActivityUtils.setImageBitmap(m_AlbumArtView, loadTask.loadBitmap());
                    }
                });
            } catch (Exception e) {
                Logger.logException("NowPlayingFragment", e);
            }
    }

    /**
     * Hides, or shows, a menu item only when its action number is absent from the chosen set. An
     * item whose number is in the set keeps the visibility from the menu resource.
     */
    private void setMenuItemVisible(HashSet hs, int compareInt, Menu m, int menuItemToFind, boolean visible) {
        if (!hs.contains(compareInt)) {
            MenuItem item = m.findItem(menuItemToFind);
            if (item != null)
                item.setVisible(visible);
        }
    }

    /**
     * Stores the choice before changing the view, so the setting survives recreation. It does
     * nothing while the control bar does not exist.
     */
    private void setMediaControlsVisible(boolean visible) {
        if (mediaControlView != null) {
            Preferences.putBoolean(getActivity(), "np_media_controls_visible", visible);

            if (!visible)
                mediaControlView.setVisibility(View.GONE);
            else
                mediaControlView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The toast follows the boolean that the service's favorite toggle returns: true selects the
     * favorites-on message.
     */
    private void showFavoriteToast() {
        if (serviceBinder != null) {
            MusicService s = serviceBinder.getService();
            if (s != null) {
                Toast toast;

                if (s.toggleFavorite())
                    toast = Toast.makeText(getActivity(), R.string.toast_favorites_on, Toast.LENGTH_SHORT);
                else
                    toast = Toast.makeText(getActivity(), R.string.toast_favorites_off, Toast.LENGTH_SHORT);

                toast.show();
            }
        }
    }

    final void showOptionsDialog() {
        DialogBuilder db = new DialogBuilder(getActivity());
        db.setTitle(R.string.dialog_options_label);
        db.setMessage(R.string.dialog_options_prompt);
        db.setPositiveButton(R.string.dialog_options_edit_tags, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                openTagEditor();
            }
        });
        db.setNeutralButton(R.string.dialog_options_change_art, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                pickAlbumArt();
            }
        });

        db.show();
    }

    /**
     * The picker works in whole seconds, so positions in milliseconds are divided by 1000 and the
     * result is multiplied back. For example, 125400 ms starts the picker at 125, and choosing 130
     * seeks to 130000 ms. The service is fetched again on submit because the binder may have lost
     * it meanwhile.
     */
    final void showSeekDialog() {
        MusicService s = serviceBinder.getService();

        if (s != null) {
            int currentPosition = s.getCurrentPosition() / 1000;
            int totalDuration = s.getDuration() / 1000;

            final SeekControl sd = new SeekControl(getActivity(), currentPosition, totalDuration);

            DialogBuilder db = new DialogBuilder(getActivity());
            db.setTitle(getString(R.string.dialog_seek_title));
            db.setView(sd);
            db.setPositiveButton(R.string.submit, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    MusicService service = serviceBinder.getService();
                    if (service != null)
                        service.postSeekAction(sd.getValue() * 1000);
                }
            });

            db.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            });
            db.show();
        }
    }

    final void openTagEditor() {
        Song currentSong = SongChangedEvent.getCurrentTrack();

        if (currentSong != null) {
            Intent intent = new Intent(getActivity().getApplicationContext(), TagEditorActivity.class);
            intent.putExtra("editor_type", 3);
            intent.putExtra("item_id", currentSong.getId());
            startActivity(intent);
        }
    }

    private void openEqualizer() {
        PlayerControls.showEqualizer(getActivity());
    }

    /**
     * Finds the current song's album id through the music source and opens the image selector for
     * it with request code 77. Without a matching cursor row nothing is opened.
     */
    final void pickAlbumArt() {
        Song currentSong = SongChangedEvent.getCurrentTrack();

        if (currentSong != null) {
            MusicSource ds = DataManager.getInstance().getMusicSource();

            Cursor c = null;
            long albumId = 0;

            try {
                c = ds.queryTrack(getActivity(), currentSong, new String[]{"album_id"}, false);

                if ((c != null) && (c.moveToFirst())) {
                    albumId = c.getLong(c.getColumnIndex("album_id"));

                    Intent intent = new Intent(getActivity().getApplicationContext(), ImageSelectorActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    intent.putExtra("album_id", albumId);

                    startActivityForResult(intent, 77);
                }
            } finally {
                if (c != null)
                    c.close();
            }
        }
    }

    private void showShuffleModeDialog() {
        SortDialog sd = new SortDialog(getActivity(), "gen_shuffle_mode", "0",
                R.string.dialog_shuffle_mode_prompt, R.array.mode_list, R.array.mode_list_action_values);
        sd.show();
    }

    /**
     * Offers to cancel a running sleep timer, or else picks a new duration in minutes from 5 to
     * 600 in steps of 5. The picker starts at the stored sleep_timer value, default 30 and at
     * least 1. Nothing is shown while the service is unavailable.
     */
    final void showSleepTimerDialog() {
        DialogBuilder db = new DialogBuilder(getActivity());

        MusicService service = serviceBinder.getService();
        if (service != null)
            if (service.isSleepTimerSet()) {
                db.setTitle(R.string.cancel);
                db.setMessage(R.string.cancel_sleep_timer_prompt);
                db.setPositiveButton(R.string.label_yes_capitalized, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        MusicService s = serviceBinder.getService();
                        if (s != null)
                            s.cancelSleepTimer();
                    }
                });
                db.setNegativeButton(R.string.label_no_capitalized, null);
                db.show();
            } else {
                int minutes = Math.max(1, Preferences.getInt(getActivity(), "sleep_timer", 30));

                ActivityUtils.showNumberPicker(getActivity(), new ActivityUtils.NumberPickerListener() {
                    @Override
                    public void onValueSelected(double value) {
                        MusicService s = serviceBinder.getService();
                        if (s != null)
                            s.startSleepTimerMinutes((int) value);
                    }
                }, 5, 600, 5, minutes, R.string.sleep_timer_title, String.format("%d min", minutes));
            }
    }

    /**
     * The toast follows the boolean the service toggle returns: true selects the on message.
     */
    final void showCrossfadeToast() {
        if (serviceBinder != null) {
            MusicService s = serviceBinder.getService();
            if (s != null) {
                Toast toast;

                if (s.toggleRepeat())
                    toast = Toast.makeText(getActivity(), R.string.toast_crossfade_on, Toast.LENGTH_SHORT);
                else {
                    toast = Toast.makeText(getActivity(), R.string.toast_crossfade_off, Toast.LENGTH_SHORT);
                }
                toast.show();
            }
        }
    }

    /**
     * Works in percent. While the service's player core is active, its own volume, a 0 to 1 ratio,
     * is read and set. Otherwise the system music stream is scaled against its maximum. In that
     * branch startVolume is a stream index and is compared only with other stream indexes.
     */
    final void showVolumeDialog() {
        final AudioManager am = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
        final MusicService s = serviceBinder.getService();
        final PlayerCore playerCore;

        float volumeRatio;
        final int startVolume;

        if ((s != null) && (s.getPlayerCore().isActive())) {
            playerCore = s.getPlayerCore();
            volumeRatio = (float) playerCore.getVolume();
            startVolume = (int) (volumeRatio * 100.0F);
        } else {
            playerCore = null;
            startVolume = am.getStreamVolume(AudioManager.STREAM_MUSIC);
            volumeRatio = (float) startVolume / am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        }

        ActivityUtils.showNumberPicker(getActivity(), new ActivityUtils.NumberPickerListener() {
            @Override
            public void onValueSelected(double value) {
                if ((playerCore != null) && (playerCore.isActive()))
                    playerCore.setVolume((float) (value / 100.0));
                else {
                    // For example, on a stream with maximum 15 at level 7, the picker starts at 46
                    // (7 / 15 = 0.466). Choosing 50 gives round(0.5 * 15) = 8, which differs from
                    // 7 and so is applied. Choosing 47 gives 7 and changes nothing.
                    int streamVolume = (int) Math.round(value / 100.0 * am.getStreamMaxVolume(AudioManager.STREAM_MUSIC));

                    if (streamVolume != startVolume)
                        am.setStreamVolume(AudioManager.STREAM_MUSIC, streamVolume, 0);
                }
            }
        }, 0, 100, 1, (int) (volumeRatio * 100.0F), R.string.volume_title, String.format("%d%%", (int) (volumeRatio * 100.0F)));
    }

    /**
     * The track id is captured before the dialog opens, so confirming removes the bookmarks of the
     * song current at that time, even if playback has moved on.
     */
    final void showBookmarkDialog() {
        Song currentSong = SongChangedEvent.getCurrentTrack();

        if (currentSong == null)
            return;

        final long trackId = currentSong.getId();

        ConfirmDialog.ConfirmCallback confirmCallback = new ConfirmDialog.ConfirmCallback() {
            @Override
            public void onConfirm() {
                DataManager.getInstance().getMusicSource().removeBookmarks(trackId);
            }
        };

        ConfirmDialog cd = new ConfirmDialog(getActivity(), confirmCallback);
        cd.setMessage(getString(R.string.remove_all_bookmarked_files_prompt));
        cd.show();
    }

    /**
     * Only flips the stored np_full_screen_enabled flag; this fragment does not apply full screen
     * itself.
     */
    final void toggleFullScreen() {
        Activity activity = getActivity();

        if (activity != null) {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity);
            boolean fullScreenEnabled = !sp.getBoolean("np_full_screen_enabled", false);
            Preferences.putBoolean(activity, "np_full_screen_enabled", fullScreenEnabled);
        }
    }

    /**
     * Shows the control bar unless the preference says otherwise, default visible.
     * mediaControlView must exist, which holds from onActivityCreated until onDestroyView.
     */
    private void updateMediaControlsVisibility() {
        boolean mediaControlsVisible = Preferences.getBoolean(getActivity(), "np_media_controls_visible", true);

        if (mediaControlsVisible)
            mediaControlView.setVisibility(View.VISIBLE);
        else
            mediaControlView.setVisibility(View.GONE);
    }

    /**
     * Makes every rating row visible again without reloading values. onServiceConnected uses it
     * when the displayed song is unchanged.
     */
    private void showRatingViews() {
        for (int i = 0; i < 6; i++)
            if (metadataSlotTypes[i] == 21) {
                LinearLayout ll = (LinearLayout) metadataLayouts.get(i);
                RatingView rv = ButterKnife.findById(ll, R.id.ratingView);
                rv.setVisibility(View.VISIBLE);
            }
    }

    /**
     * Posts to the UI thread, so it may be called from the art thread. The bundled default cover
     * is put in only when that option is on and the view is still empty, so loaded art is never
     * replaced.
     */
    final void updateAlbumArt() {
        Activity activity = getActivity();

        if (activity == null) {
            Logger.error("NowPlayingFragment", "Activity is null, cannot set album art");
            return;
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if ((m_AlbumArtView != null) && showDefaultAlbumCover && (m_AlbumArtView.getDrawable() == null)) {
                    m_AlbumArtView.setImageResource(R.drawable.default_albumart);
                    m_AlbumArtView.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * The stored preference must be the name of an ImageView.ScaleType constant; valueOf throws
     * IllegalArgumentException for any other name. Both album art views get the same type so they
     * line up.
     */
    final void updateAlbumArtScaleType() {
        if (m_AlbumArtView != null) {
            final ImageView.ScaleType scaleType = ImageView.ScaleType.valueOf(Preferences.getString(getActivity(), "np_albumart_scale_type", "FIT_CENTER"));

            m_AlbumArtView.setScaleType(scaleType);
            m_AlbumArtCrossfadeView.setScaleType(scaleType);
        }
    }

    /**
     * Hides rating rows and blanks text rows. Empty slots have a null entry in metadataViews and
     * are skipped by the null check.
     */
    private void clearMetadataViews() {
        for (int i = 0; i < 6; i++)
            if (metadataSlotTypes[i] == 21) {
                LinearLayout ll = (LinearLayout) metadataLayouts.get(i);
                RatingView ratingView = ButterKnife.findById(ll, R.id.ratingView);
                if (ratingView != null)
                    ratingView.setVisibility(View.INVISIBLE);
            } else {
                TextView tv = (TextView) metadataViews.get(i);
                if (tv != null)
                    tv.setText("");
            }
    }

    /**
     * Recreates all six rows from preferences, dropping the old ones from the metadata root. Each
     * non-empty slot gets a text row, or a star row for slot type 21, styled by its font size,
     * maximum lines, alignment and font style settings. Both collections are replaced, so rows
     * from an earlier build are not reused.
     */
    final void buildMetadataViews() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());

        m_MetadataRoot.removeAllViews();

        final float scale = getResources().getDisplayMetrics().density;
        metadataViews = new ArrayList();
        metadataLayouts = new Hashtable();

        final String[] fontSizes = getResources().getStringArray(R.array.np_metadata_font_size_default_list);

        for (int i = 0; i < 6; i++) {
            int metadataSlot = metadataSlotTypes[i];

            if (metadataSlot == -1)
                metadataViews.add(null);
            else {
                // Per-slot keys are 1-based, so index 2 reads np_metadata_slot3_font_size and so
                // on. A stored value that is not a number throws NumberFormatException here.
                float textSize = Float.parseFloat(sp.getString(String.format("np_metadata_slot%d_font_size", i + 1), fontSizes[i]));
                int textLines = Integer.parseInt(sp.getString(String.format("np_metadata_slot%d_max_lines", i + 1), getString(R.string.np_metadata_default_max_lines)));
                int textAlignment = Integer.parseInt(sp.getString(String.format("np_metadata_slot%d_alignment", i + 1), getString(R.string.np_metadata_default_alignment)));
                int typefaceStyle = Integer.parseInt(sp.getString(String.format("np_metadata_slot%d_font_style", i + 1), getString(R.string.np_metadata_default_font_style)));

                int gravity;

                // Alignment 0 is left, 2 is right, and any other value centres the text, each
                // vertically centred.
                if (textAlignment == 0)
                    gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
                else if (textAlignment == 2)
                    gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
                else
                    gravity = Gravity.CENTER;

                LinearLayout ll;
                TextView tv = null;
                if (metadataSlot == 21) {
                    ll = (LinearLayout) ViewInflater.inflate(getActivity(), R.layout.metadata_item_rating, null, false);
                    RatingView rv = ButterKnife.findById(ll, R.id.ratingView);
                    rv.setGravity(gravity);

                    // Stars are square, sized from the font size in density-independent units. For
                    // example, size 18 at density 2.0 gives 36 by 36 pixels.
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int) (scale * textSize), (int) (scale * textSize));

                    setupRatingView(rv, params);

                    metadataViews.add(null);
                } else {
                    ll = (LinearLayout) ViewInflater.inflate(getActivity(), R.layout.metadata_item, null, false);
                    tv = ButterKnife.findById(ll, R.id.metadataItemTextView);
                    tv.setGravity(gravity);

                    tv.setMaxLines(textLines);
                    tv.setTypeface(tv.getTypeface(), typefaceStyle);

                    if (textLines == 1)
                        tv.setSingleLine(true);

                    metadataViews.add(tv);
                }

                m_MetadataRoot.addView(ll);

                metadataLayouts.put(i, ll);

                // setTextSize takes the preference value as scaled pixels, so the text follows the
                // user's font scale.
                if (tv != null)
                    tv.setTextSize(textSize);
            }
        }
    }

    /**
     * Starts the bar at the stored rating of the current song. OK saves the new rating through the
     * music source and copies it into every rating row. With no current song, or no rating bar in
     * the layout, nothing is shown and an error is logged.
     */
    final void showRateDialog() {
        DialogBuilder db = new DialogBuilder(getActivity());
        View layout = ViewInflater.inflate(getActivity(), R.layout.rate_dialog, null, false);
        final RatingBar ratingBar = ButterKnife.findById(layout, R.id.newRatingRatingBar);

        Song s = SongChangedEvent.getCurrentTrack();
        if ((s != null) && (ratingBar != null)) {
            ratingBar.setRating(DataManager.getInstance().getMusicSource().getRating(s.getId()));

            final Song finalSong = s;

            db.setView(layout);
            db.setTitle(R.string.edit_rating_label);
            db.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    float rating = ratingBar.getRating();
                    DataManager.getInstance().getMusicSource().setRating(finalSong.getId(), rating);

                    setRatingViews(rating);
                }
            });
            db.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            });
            db.show();
        } else {
            Logger.error("NowPlayingFragment", "Cannot rate null track");
        }
    }

    /**
     * View setup of a page built on this one; the now-playing page itself needs none.
     */
    protected void setupViews() {
    }

    @Override
    public void onReselected() {

    }

    @Override
    public void onNewIntent(final Intent intent) {
    }

    @Override
    public void onPrepareMenu(Menu menu) {
    }

    /**
     * Resumes playback if the service needs it, then brings the view up to date. It also starts,
     * once per fragment instance, a thread that checks every 500 ms for a pending refresh.
     */
    @Override
    public void onServiceConnected(MusicService s) {
        if ((serviceBinder != null) && (s != null)) {
            s.resumePlayerIfNeeded();

            Song currentSong = SongChangedEvent.getCurrentTrack();

            // A full refresh is skipped only when nothing is pending and the current song is the
            // very object the last refresh used.
            if ((!needsUiRefresh) && (currentSong == this.currentTrack))
                showRatingViews();
            else
                refreshUi();

            // The thread ends when the fragment has no activity or is interrupted. updateRunnable
            // is never reset, so at most one such thread is started per fragment instance.
            if (updateRunnable == null) {
                updateRunnable = new Runnable() {
                    @Override
                    public void run() {
                        while (getActivity() != null) {
                            try {
                                Thread.sleep(500);
                            } catch (InterruptedException e) {
                                return;
                            }

                            final Activity activity = getActivity();
                            if ((activity != null) && (needsUiRefresh))
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        refreshUi();
                                    }
                                });
                        }
                    }
                };
                new Thread(updateRunnable).start();
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return false;
    }

    @Override
    public void attachToLoader(LoaderHost loader) {
        loader.register(this);
    }

    /**
     * A touch counts as an edge touch when it falls in the right tenth of the root view. For
     * example, a width of 1080 gives an edge of 108, so x must exceed 972. Without a view it is
     * never an edge touch.
     */
    @Override
    public boolean isEdgeTouch(MotionEvent ev) {
        if (rootView != null) {
            int edgeWidth = rootView.getWidth() / 10;

            if (ev.getX() > rootView.getWidth() - edgeWidth)
                return true;
        }

        return false;
    }

    /**
     * Lists the static navigation targets. The chosen index and the current song are posted as a
     * NavigationRequestEvent. Nothing opens without a current song or while the fragment is not
     * attached.
     */
    protected void showNavigationDialog() {
        final Song currentSong = SongChangedEvent.getCurrentTrack();

        if ((currentSong == null) || (!isAdded()) || (isDetached())) return;

        DialogBuilder db = new DialogBuilder(getActivity());

        Resources resources = getResources();
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.select_dialog_item, resources.getStringArray(R.array.np_navigation_list_static_entries));

        db.setTitle(getString(R.string.title_navigate));
        db.setAdapter(adapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                EventBus.getDefault().post(new NavigationRequestEvent(which, currentSong));
            }
        });
        db.show();
    }

    @Override
    public String getNavigationTitle() {
        // A user-set name stored under this key replaces the built-in now-playing title.
        return Preferences.getString(getActivity(), "ui_quicknav_name_-1",
                getString(R.string.nav_now_playing));
    }

    /**
     * Hands the current song's URI string, as a File, to FileRatingSetter. It needs a bound
     * service and a current song.
     */
    protected void setRatingFromFile() {
        if ((serviceBinder != null) &&
                (serviceBinder.getService() != null)) {
            Song currentSong = SongChangedEvent.getCurrentTrack();
            if (currentSong != null) {
                FileRatingSetter.setRating(getActivity(), new File(currentSong.getUri().toString()), 0);
            }
        }
    }

    @Override
    public void onFragmentActivated() {
        fragmentActive = true;
    }

    @Override
    public void onFragmentDeactivated() {
        fragmentActive = false;
    }

    /**
     * Entry point for every update. It needs a binder and an attached fragment, and it marks a
     * retry when the service is missing. With a current song, the tag and file name are read on
     * the art loader and the rows are filled on the UI thread, followed by artwork. With none,
     * rows and art are cleared.
     */
    public void refreshUi() {
        if ((serviceBinder != null) && (isAdded())) {
            Logger.debug("NowPlayingFragment", "Updating UI");

            // Cleared first, so any row that lacks the service during this pass can set it again
            // and be retried.
            needsUiRefresh = false;

            final MusicService s = serviceBinder.getService();

            if (s == null) {
                needsUiRefresh = true;
                return;
            }

            final FragmentActivity activity = getActivity();

            final Song currentTrack = SongChangedEvent.getCurrentTrack();

            this.currentTrack = currentTrack;

            if (currentTrack != null) {
                Runnable refreshTask = new Runnable() {
                    @Override
                    public void run() {
                        final Tag tag = currentTrack.readTag();
                        // The file name, the last part of the URI string, becomes
                        // updateMetadataViews' default title for untitled tracks.
                        final String fileName = new File(currentTrack.getUri().toString()).getName();

                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The page may have lost its views while the tag was read.
                                if (getView() != null) {
                                    updateMetadataViews(currentTrack, tag, fileName, null);
                                }
                            }
                        });

                        loadArtwork(currentTrack, 0);
                    }
                };

                // Running on the art loader keeps the tag read off the UI thread. Cancelling the
                // loader in onDestroyView drops tasks still pending.
                artLoader.post(refreshTask);
            } else {
                clearMetadataViews();

                // Forgetting the path lets the next track's art load even if it has the same path
                // as before.
                currentArtPath = null;

                if (m_AlbumArtView != null)
                    ActivityUtils.setImageBitmap(m_AlbumArtView, null);
            }
        }
    }

    /**
     * Runs after onCreateView, so the injected views and rootView exist. It applies the art
     * settings, adds the media control bar, reads the six slot types, builds and blanks the rows,
     * sets up swipe gestures and finally registers the preference listener. A stored slot type
     * that is not a number throws NumberFormatException.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        serviceBinder = ((PlaybackHost) getActivity()).getServiceBinder();

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());

        boolean showAlbumArt = sp.getBoolean("np_show_albumart", true);

        if (!showAlbumArt) {
            m_AlbumArtView.setVisibility(View.GONE);
            m_AlbumArtParent.setVisibility(View.GONE);
        }

        showDefaultAlbumCover = sp.getBoolean("np_show_default_album_cover", false);

        updateAlbumArtScaleType();

        longPressJumpToPlaying = sp.getBoolean("np_long_press_jump_to_playing", false);

        metadataGestureDetector = new GestureDetector(getActivity(), metadataGestureListener);

        mediaControlView = new MediaControlView(getActivity());
        LinearLayout ll = ButterKnife.findById(rootView, R.id.rootHorizontalLayout);
        // The control bar is created here rather than in the layout and is appended to the root
        // horizontal layout at full width.
        ll.addView(mediaControlView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        updateMediaControlsVisibility();

        metadataSlotTypes = new int[6];

        metadataSlotTypes[0] = Integer.parseInt(sp.getString("np_metadata_slot1_2", getString(R.string.np_metadata_slot_1_label_2)));
        metadataSlotTypes[1] = Integer.parseInt(sp.getString("np_metadata_slot2_2", getString(R.string.np_metadata_slot_2_label_2)));
        metadataSlotTypes[2] = Integer.parseInt(sp.getString("np_metadata_slot3_2", getString(R.string.np_metadata_slot_3_label_2)));
        metadataSlotTypes[3] = Integer.parseInt(sp.getString("np_metadata_slot4_2", getString(R.string.np_metadata_slot_4_label_2)));
        metadataSlotTypes[4] = Integer.parseInt(sp.getString("np_metadata_slot5_2", getString(R.string.np_metadata_slot_5_label_2)));
        metadataSlotTypes[5] = Integer.parseInt(sp.getString("np_metadata_slot6_2", getString(R.string.np_metadata_slot_6_label_2)));

        // Rows are blanked right after building, so no stale or default text shows before the
        // first refresh.
        buildMetadataViews();
        clearMetadataViews();

        // The swipe listener is given the control bar and reports up and down swipes, which show
        // and hide that bar.
        SwipeGestureListener sfl = new SwipeGestureListener(getActivity().getApplicationContext(), mediaControlView);

        sfl.setSwipeListener(swipeListener);

        gestureDetector = new GestureDetector(getActivity(), sfl);

        // Registered last, so no callback can arrive before every view it touches exists.
        sp.registerOnSharedPreferenceChangeListener(preferenceChangeListener);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created once per fragment instance; onDestroyView cancels their pending work.
        artLoader = new ArtLoader();
        secondaryArtLoader = new ArtLoader();

        needsUiRefresh = false;
    }

    /**
     * Inflates the menu and hides each action the user has not chosen in np_menu_actions2, a comma
     * list of action numbers, default "0,1,2,5,6,7,8,9,14,11". Some items also depend on service
     * state or resources. It returns at once when detached.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (getActivity() == null) return;
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());

        ViewInflater.inflateMenu(menu, inflater, R.menu.np);

        boolean showCastButton = false;

        HashSet<Integer> menuActions = MultiSelectListPreference.toIntSet(sp.getString("np_menu_actions2",
                "0,1,2,5,6,7,8,9,14,11"));

        setMenuItemVisible(menuActions, 0, menu, R.id.nowPlayingShuffle, false);

        MenuItem equalizerMenuItem = menu.findItem(R.id.nowPlayingEqualizer);

        if (equalizerMenuItem != null) {
            boolean seekButtonsEnabled = sp.getBoolean("np_media_controls_seek_buttons", false);
            boolean repeatShuffleHidden = sp.getBoolean("np_media_controls_hide_shuffle_repeat", false);

            // The equalizer item needs action 1, and it also needs seek buttons or hidden shuffle
            // and repeat controls, so it appears only when those controls leave room on the bar.
            if (((seekButtonsEnabled) || (repeatShuffleHidden)) && (menuActions.contains(1)))
                equalizerMenuItem.setVisible(true);
            else {
                equalizerMenuItem.setVisible(false);
            }
        }

        setMenuItemVisible(menuActions, 2, menu, R.id.nowPlayingSeek, false);
        setMenuItemVisible(menuActions, 3, menu, R.id.nowPlayingSetRating, false);
        setMenuItemVisible(menuActions, 4, menu, R.id.nowPlayingNavigate, false);
        setMenuItemVisible(menuActions, 5, menu, R.id.nowPlayingVolume, false);

        MenuItem repeatMenuItem = menu.findItem(R.id.nowPlayingRepeat);
        // With action 6 chosen, the item stays visible and switches to the remove-from-favorites
        // title when the current track is a favorite. Otherwise it is hidden.
        if (repeatMenuItem != null)
            if (menuActions.contains(6)) {
                MusicService s = serviceBinder.getService();
                if ((s != null) && (s.isCurrentTrackFavorite()))
                    repeatMenuItem.setTitle(R.string.remove_from_favorites);

            } else
                repeatMenuItem.setVisible(false);


        setMenuItemVisible(menuActions, 7, menu, R.id.nowPlayingCrossfade, false);
        setMenuItemVisible(menuActions, 9, menu, R.id.nowPlayingOptions, false);
        setMenuItemVisible(menuActions, 8, menu, R.id.nowPlayingTimer, false);

        setMenuItemVisible(menuActions, 10, menu, R.id.nowPlayingEditTags, false);
        setMenuItemVisible(menuActions, 12, menu, R.id.nowPlayingDisplayFullScreen, false);
        setMenuItemVisible(menuActions, 11, menu, R.id.nowPlayingAlbumArt, false);
        setMenuItemVisible(menuActions, 13, menu, R.id.nowPlayingRate, false);

        setMenuItemVisible(menuActions, 14, menu, R.id.nowPlayingBookmark, false);

        setMenuItemVisible(menuActions, 15, menu, R.id.nowPlayingExit, false);
        MenuItem exitMenuItem = menu.findItem(R.id.nowPlayingExit);
        // Either resource flag can hide the exit item, even when action 15 is chosen.
        if (exitMenuItem != null)
            if ((getResources().getBoolean(R.bool.hide_dismiss_menu_item)) ||
                    (!getResources().getBoolean(R.bool.show_dismiss_menu_item)))
                exitMenuItem.setVisible(false);

        // The cast item is shown when the service allows Wi-Fi playback or its player is active,
        // and in the active case it changes to the stop casting title and icon. Without a service
        // the item keeps its resource visibility.
        if (serviceBinder != null) {
            MusicService s = serviceBinder.getService();
            if (s != null) {
                MenuItem castMenuItem = menu.findItem(R.id.nowPlayingCast);
                if (castMenuItem != null) {
                    boolean castItemEnabled = s.isPlayerActive();

                    if ((s.isWifiPlaybackAllowed()) || (castItemEnabled)) {
                        showCastButton = true;
                    }
                    castMenuItem.setVisible(showCastButton);
                    if (castItemEnabled) {
                        castMenuItem.setTitle(R.string.stop_casting);
                        castMenuItem.setIcon(R.drawable.ic_media_route_on_holo_dark);
                    }
                }
            }
        }
    }

    /**
     * Inflates the layout through the theme-aware inflater and binds the annotated fields and
     * touch handlers onto this instance.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = ViewInflater.inflate(getActivity(), R.layout.np_holo_infopanel_fragment, null, false);
        ButterKnife.inject(this, rootView);

        return rootView;
    }

    /**
     * Drops the listeners, detectors and binder so the destroyed fragment holds no references to
     * them.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        swipeListener = null;
        gestureDetector = null;
        metadataGestureDetector = null;
        metadataGestureListener = null;
        artCallback = null;
        preferenceChangeListener = null;
        serviceBinder = null;
        currentTrack = null;
        metadataGestureDetector = null;
    }

    /**
     * Tears down what onCreateView and onActivityCreated built. It cancels art work, releases the
     * control bar, clears the image and collections, closes a progress dialog and unregisters the
     * preference listener. needsUiRefresh is set so the next view is filled as soon as it can be.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Pending art tasks are cancelled; the loaders serve the next view of this instance.
        artLoader.cancel();
        secondaryArtLoader.cancel();

        mediaControlView.destroyView();
        mediaControlView = null;

        if (m_AlbumArtView != null)
            ActivityUtils.setImageBitmap(m_AlbumArtView, null);

        m_AlbumArtView.setOnTouchListener(null);


        rootView = null;
        needsUiRefresh = true;
        currentArtPath = null;
        metadataViews = null;
        metadataSlotTypes = null;
        metadataLayouts = null;

        try {
            if (progressDialog != null)
                progressDialog.dismiss();
        } catch (Exception e) {
            Logger.logException("NowPlayingFragment", e);
        }

        progressDialog = null;

        // This must run here and not after onDestroy, because onDestroy nulls
        // preferenceChangeListener and the listener could then no longer be unregistered.
        Preferences.unregisterListener(getActivity(), preferenceChangeListener);

        // Unbinding comes last, as the steps above still use m_AlbumArtView.
        ButterKnife.reset(this);
    }

    /**
     * The sticky event is removed so it is not delivered again on the next registration. Clearing
     * a matching currentArtPath makes fetchAlbumArt reload the image rather than skip it as
     * unchanged.
     */
    public void onEventMainThread(ArtRefreshEvent event) {
        EventBus.getDefault().removeStickyEvent(event);

        if ((currentArtPath != null) && (currentArtPath.equals(event.getPath())))
            currentArtPath = null;

        refreshUi();
    }

    /**
     * Shows the progress dialog when loading starts (status 0) and closes it on statuses 1 and 12.
     * For errors, -21 shows a toast and -14, -13, -12 and -2 close the dialog. The options menu is
     * rebuilt afterwards in every case.
     */
    public void onEventMainThread(PlaylistLoadEvent event) {
        if (!event.isError())
            switch (event.getStatus()) {
                case 0:
                    showProgressDialog();
                    break;
                case 1:
                case 12:
                    dismissProgressDialog();
                    break;
            }
        else
            switch (event.getStatus()) {
                case -21:
                    Toast.makeText(getActivity(), R.string.err_cannot_hide, Toast.LENGTH_LONG).show();
                    break;
                case -14:
                case -13:
                case -12:
                case -2:
                    dismissProgressDialog();

                    break;
            }

        getActivity().invalidateOptionsMenu();
    }

    public void onEventMainThread(SongChangedEvent trackChangedEvent) {
        Logger.debug("NowPlayingFragment", "Handling track change");

        refreshUi();
    }

    /**
     * Sticky metadata and queue events are consumed here, so a later registration does not refresh
     * for them again.
     */
    public void onEventMainThread(MetadataChangedEvent e) {
        EventBus.getDefault().removeStickyEvent(e);

        refreshUi();
    }

    public void onEventMainThread(QueueChangedEvent e) {
        EventBus.getDefault().removeStickyEvent(e);

        refreshUi();
    }

    public void onEventMainThread(PlayStateEvent e) {
        refreshUi();
    }

    /**
     * Passes touches to the swipe detector while gesture support is on, which is the default. The
     * touch is consumed only when the detector handles it.
     */
    @OnTouch(R.id.gestureArea)
    public boolean onGestureAreaTouch(View v, MotionEvent event) {
        if ((Preferences.getBoolean(getActivity(), "np_gesture_support", true)) &&
                (gestureDetector != null) &&
                (gestureDetector.onTouchEvent(event))) {
            return true;
        }

        return false;
    }

    /**
     * The long press on the metadata rows is detected only while the jump preference is on; other
     * touches go on to the views below.
     */
    @OnTouch(R.id.m_MetadataRoot)
    public boolean onMetadataTouch(View v, MotionEvent event) {
        if ((metadataGestureDetector != null) &&
                (longPressJumpToPlaying) &&
                (metadataGestureDetector.onTouchEvent(event))) {
            return true;
        }

        return false;
    }

    /**
     * Maps each menu item to its action and consumes it. The lyrics item opens the lyrics screen
     * in now-playing mode with an empty lyrics extra. Unknown items return false so other handlers
     * can take them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Logger.verbose("NowPlayingFragment", "onOptionsItemSelected()");

        switch (item.getItemId()) {
            case R.id.nowPlayingEditTags:
                openTagEditor();
                return true;
            case R.id.nowPlayingAlbumArt:
                pickAlbumArt();
                return true;
            case R.id.nowPlayingRate:
                showRateDialog();
                return true;
            case R.id.nowPlayingVolume:
                showVolumeDialog();
                return true;
            case R.id.nowPlayingNavigate:
                showNavigationDialog();
                return true;
            case R.id.nowPlayingSetRating:
                setRatingFromFile();
                return true;
            case R.id.nowPlayingShuffle:
                showShuffleModeDialog();
                return true;
            case R.id.nowPlayingCast:
                showCastDialog();
                return true;
            case R.id.nowPlayingRepeat:
                showFavoriteToast();
                return true;
            case R.id.nowPlayingCrossfade:
                showCrossfadeToast();
                return true;
            case R.id.nowPlayingOptions:
                showOptionsDialog();
                return true;
            case R.id.nowPlayingTimer:
                showSleepTimerDialog();
                return true;
            case R.id.nowPlayingDisplayFullScreen:
                toggleFullScreen();
                return true;
            case R.id.nowPlayingEqualizer:
                openEqualizer();
                return true;
            case R.id.nowPlayingSeek:
                showSeekDialog();
                return true;
            case R.id.nowPlayingBookmark:
                showBookmarkDialog();
                return true;
            case R.id.nowPlayingLyrics:
                startActivity(new Intent(getActivity(), LyricsActivity.class).putExtra("nowplaying", true)
                        .putExtra("lyrics", ""));
                return true;
        }
        return false;
    }

    /**
     * The control bar is detached while paused and attached again in onResume, which also runs a
     * refresh left pending while the fragment was away.
     */
    @Override
    public void onPause() {
        super.onPause();

        if (mediaControlView != null)
            mediaControlView.onDetach();
    }

    @Override
    public void onResume() {
        super.onResume();

        if (mediaControlView != null)
            mediaControlView.onAttach();

        if (needsUiRefresh)
            refreshUi();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putBoolean("fragment_active", fragmentActive);
    }

    /**
     * Listener, service binding of the control bar and event bus are enabled here and disabled in
     * onStop in reverse, so events reach the fragment only while it is started.
     */
    @Override
    public void onStart() {
        super.onStart();

        serviceBinder.addListener(this);

        if (mediaControlView != null)
            mediaControlView.bindService();

        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();

        EventBus.getDefault().unregister(this);

        serviceBinder.removeListener(this);

        if (mediaControlView != null)
            mediaControlView.unbindService();
    }

    /**
     * Restores the activation flag saved by onSaveInstanceState; without saved state the current
     * value is kept.
     */
    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        if (savedInstanceState != null)
            fragmentActive = savedInstanceState.getBoolean("fragment_active");
    }
}
