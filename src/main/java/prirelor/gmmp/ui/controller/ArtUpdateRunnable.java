/*
 * Works on the controller's mini art views directly and leaves the loading to the ArtLoader. The
 * old cover stays visible underneath while the new one arrives.
 */
package prirelor.gmmp.ui.controller;

import prirelor.gmmp.data.art.loader.ArtLoader;

/** Puts new art in the mini controller; the art shown so far moves to the crossfade view under it. */
class ArtUpdateRunnable implements Runnable
{
    private final DrawerUIController controller;
    private final ArtLoader loader;

    ArtUpdateRunnable(DrawerUIController controller, ArtLoader loader)
    {
        this.controller = controller;
        this.loader = loader;
    }

    @Override
    public void run()
    {
        // Returns while the art view is not bound, so a run that arrives then changes nothing.
        if (controller.m_MiniAlbumArtButton == null) {
            return;
        }

        controller.m_MiniAlbumArtCrossfadeButton.setImageDrawable(controller.m_MiniAlbumArtButton.getDrawable());
        loader.loadInto(controller.m_MiniAlbumArtButton);
    }
}
