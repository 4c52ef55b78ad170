/*
 * Shows a track's lyrics in a web view. onCreate takes the lyrics, artist and track name from the
 * intent and renders them. When the screen was opened for the now-playing track, it also listens
 * for song changes on an EventBus background thread, reads the new song's tags or searches for its
 * lyrics, and posts the redraw to the UI thread.
 */
package prirelor.gmmp.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebSettings;
import android.webkit.WebView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.obrelor.fetch.LyricsHelper;
import com.obrelor.fetch.LyricsResult;

import de.greenrobot.event.EventBus;

import prirelor.gmmp.R;
import prirelor.gmmp.audioengine.Tag;
import prirelor.gmmp.data.LyricsManager;
import prirelor.gmmp.data.track.Song;
import prirelor.gmmp.events.SongChangedEvent;

public class LyricsActivity extends BaseActivity
{
    private String lyrics;
    private String artist;
    private String trackName;
    private boolean nowPlaying;
    private LyricsManager lyricsManager;
    private Song song;

    @InjectView(R.id.lyricsText) WebView m_WebView;

    /**
     * Expects lyrics to be non-null. Bracketed tags are removed only when the text starts with
     * "[". Example: "[ar:X]\r\nHello\nWorld" becomes "\r\nHello\nWorld", then "Hello\nWorld", then
     * "Hello<br>World". The title and artist are escaped as well, and String.valueOf turns a null
     * into the text null.
     */
    final void updateLyricsView()
    {
        if (lyrics.startsWith("["))
        {
            // Remove the metatags:
            lyrics = lyrics.replaceAll("\\[.*?\\]", "");
        }
        // Remove leading line breaks
        lyrics = lyrics.replaceAll("^[\\r\\n]+", "");

        // The text is shown as written, not read as markup
        lyrics = TextUtils.htmlEncode(lyrics);

        // Make windows line breaks compatible with HTML
        lyrics = lyrics.replaceAll("\\r\\n", "<br>");

        // Make other line breaks compatible with HTML
        lyrics = lyrics.replaceAll("\\n", "<br>");
        // These run after the \r\n pass because, run first, they would turn one Windows break into
        // two <br>.
        lyrics = lyrics.replaceAll("\\r", "<br>");
        lyrics = lyrics.trim();

        String lyricsText =
                "<body bgcolor=\"#000000\">"
                        + "<font size=\"5\" color=\"#EBEBEB\" ><b>" + TextUtils.htmlEncode(String.valueOf(trackName))
                        + "</b></font><br>"
                        + "<font size=\"4\" color=\"#9B9B9B\" >" + TextUtils.htmlEncode(String.valueOf(artist))
                        + "</font><br><br>"
                        + "<font size=\"3\" color=\"#9B9B9B\" >" + lyrics + "</font>"
                        + "</body>";
        if (m_WebView != null)
        {
            // A null MIME type is treated as text/html, so the page is read as HTML decoded as
            // UTF-8.
            m_WebView.loadDataWithBaseURL(null, lyricsText, null, "utf-8", null);
        }
    }

    @Override
    public boolean navigateUpTo(Intent upIntent)
    {
        finish();
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // An absent extra leaves its string null, and nowPlaying false.
        lyrics = getIntent().getStringExtra("lyrics");
        artist = getIntent().getStringExtra("artist");
        trackName = getIntent().getStringExtra("trackname");
        nowPlaying = getIntent().getBooleanExtra("nowplaying", false);

        lyricsManager = LyricsManager.getInstance();

        setContentView(2130903072);
        ButterKnife.inject(this);

        setToolbarTitle(getString(2131231058));
        setToolbarIcon(null);

        // Pinch zoom is turned on while the on-screen zoom buttons stay hidden.
        WebSettings webSettings = m_WebView.getSettings();
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);

        // Runs after inject so that m_WebView is set when the page loads.
        updateLyricsView();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        ButterKnife.reset(this);
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // Song-change events are received only for the now-playing track, starting with the last
        // one posted (the playing song); registration is paired with onStop.
        if (nowPlaying)
            EventBus.getDefault().registerSticky(this);
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        if (nowPlaying)
            EventBus.getDefault().unregister(this);
    }

    /**
     * Runs on an EventBus background thread, so the tag read, the lyrics search and the fetch stay
     * off the UI thread.
     */
    @SuppressWarnings("unused")
    public void onEventBackgroundThread(SongChangedEvent songChanged)
    {
        Song newSong = songChanged.getSong();

        // Runs only for a non-null song: the first one, or one that differs from the current one.
        if ((song == null && newSong != null) || (song != null && newSong != null && !song.isSameAs(newSong)))
        {
            song = newSong;

            Tag tag = new Tag(song.toString());
            // An invalid tag empties the lyrics but keeps the previous artist and track name.
            if (tag.isValid())
            {
                lyrics = tag.getLyrics();
                artist = tag.getArtist();
                trackName = tag.getTrackName();
            }
            else
            {
                lyrics = "";
            }

            if ("".equals(lyrics))
            {
                // The search runs only when the helper reports the lyrics app as installed. It
                // uses the song title and the current artist, and a null result or null lyrics
                // leaves the text empty.
                if (LyricsHelper.isLyricsAppInstalled(this))
                {
                    LyricsResult result = lyricsManager
                            .searchLyrics(this, newSong.getTitle(), artist);
                    result = lyricsManager.fetchLyrics(this, result);
                    if (result != null && result.getLyrics() != null) lyrics = result.getLyrics();
                }

                // Show a placeholder if nothing was found
                if ("".equals(lyrics))
                    lyrics = getString(2131231097);
            }

            // Views may only be touched on the UI thread, so the redraw is posted there after song
            // and the text fields are set on this thread.
            runOnUiThread(new LyricsUpdateTask(this));
        }
    }
}
