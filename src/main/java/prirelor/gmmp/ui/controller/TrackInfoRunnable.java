/*
 * Carries a track and an artist string into a later run that writes them into the drawer
 * controller's mini text views, so it has to run on the thread that owns those views.
 */
package prirelor.gmmp.ui.controller;

/** Shows the track and its artist in the mini controller. */
class TrackInfoRunnable implements Runnable
{
    private final DrawerUIController controller;
    private final String track;
    private final String artist;

    TrackInfoRunnable(DrawerUIController controller, String track, String artist)
    {
        this.controller = controller;
        this.track = track;
        this.artist = artist;
    }

    @Override
    public void run()
    {
        // Nothing is written while the track view is null.
        if (controller.m_MiniTrackText == null) {
            return;
        }

        controller.m_MiniTrackText.setText(track);
        controller.m_MiniArtistAlbumText.setText(artist);
    }
}
