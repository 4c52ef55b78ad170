/*
 * Empties the crossfade layer first, so no earlier cover shows under the default art.
 */
package prirelor.gmmp.ui.controller;

import prirelor.gmmp.R;

/** The track has no art: the mini controller shows the default cover. */
class ClearArtRunnable implements Runnable
{
    private final DrawerUIController controller;

    ClearArtRunnable(DrawerUIController controller)
    {
        this.controller = controller;
    }

    @Override
    public void run()
    {
        // Returns while the mini art view is unbound; in that case neither view is touched.
        if (controller.m_MiniAlbumArtButton == null) {
            return;
        }

        controller.m_MiniAlbumArtCrossfadeButton.setImageDrawable(null);
        controller.m_MiniAlbumArtButton.setImageResource(R.drawable.default_albumart);
    }
}
