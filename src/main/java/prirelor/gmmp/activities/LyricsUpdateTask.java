/*
 * Carries no data of its own. The lookup stores the lyrics on the activity, and this task only
 * makes the view read them on the UI thread.
 */
package prirelor.gmmp.activities;

/**
 * Shows the lyrics the activity holds; posted to the UI thread after a lookup.
 */
class LyricsUpdateTask implements Runnable {
    private final LyricsActivity act;

    LyricsUpdateTask(LyricsActivity act) {
        this.act = act;
    }

    @Override
    public void run() {
        act.updateLyricsView();
    }
}
