/*
 * One instance runs twice. On the worker thread items is still null, so it fetches and reposts
 * itself to the UI thread. On the second run items is set, so it fills the pager.
 */
package prirelor.gmmp.activities;

import prirelor.gmmp.adapters.ImagePagerAdapter;
import prirelor.gmmp.image.ImageItem;
import prirelor.gmmp.image.ImageSource;

import java.util.ArrayList;

/**
 * Fetches an image source's candidates on a worker thread, then shows them in the pager with
 * where they came from. Skipped when the screen has gone or moved to another source meanwhile.
 */
class ImageFetchTask implements Runnable {
    private final ImageSelectorActivity act;
    private final ImageSource imageSource;
    private final int position;
    /**
     * Null before the fetch and set by the first run.
     */
    private ArrayList<ImageItem> items;

    ImageFetchTask(ImageSelectorActivity act, ImageSource imageSource, int position) {
        this.act = act;
        this.imageSource = imageSource;
        this.position = position;
    }

    @Override
    public void run() {
        if (items == null) {
            items = imageSource.getImages(act, act.searchQuery);
            act.runOnUiThread(this);
            return;
        }
        // A null pager means the screen was torn down, and a different spinner position means
        // another source was picked. In either case the fetched results are dropped.
        if (act.m_ImageSelectorPager == null || act.m_Spinner.getSelectedItemPosition() != position) return;
        act.m_ImageSelectorPager.setAdapter(new ImagePagerAdapter(act, items));
        act.setHyperlink(position, imageSource.getLink());
        act.m_PoweredByText.setText(imageSource.getPoweredBy());
    }
}
