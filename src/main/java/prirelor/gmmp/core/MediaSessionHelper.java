/*
 * register creates and activates a session with this object as its callback, and release frees it.
 * Each transport callback does nothing but post a command number through CommandEvent.
 */
package prirelor.gmmp.core;

import android.content.Context;
import android.media.session.MediaSession;

import prirelor.gmmp.events.CommandEvent;

/**
 * The player's media session: media buttons and system controls reach the service through it as
 * command events.
 */
public class MediaSessionHelper extends MediaSession.Callback
{
    private MediaSession session;

    public void register(Context context) {
        session = new MediaSession(context, "MusicService");
        session.setCallback(this);
        session.setActive(true);
    }

    public void release() {
        if (session != null) {
            session.release();
            // Cleared so that a repeated release does nothing.
            session = null;
        }
    }

    @Override
    public void onPlay() {
        CommandEvent.post(1);
    }

    @Override
    public void onPause() {
        // Posts the same command that AudioFocusHelper posts when focus is lost.
        CommandEvent.post(2);
    }

    @Override
    public void onStop() {
        CommandEvent.post(0);
    }

    @Override
    public void onSkipToNext() {
        CommandEvent.post(4);
    }

    @Override
    public void onSkipToPrevious() {
        CommandEvent.post(5);
    }

    @Override
    public void onFastForward() {
        CommandEvent.post(6);
    }

    @Override
    public void onRewind() {
        CommandEvent.post(7);
    }
}
