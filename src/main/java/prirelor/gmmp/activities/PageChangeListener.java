/*
 * Forwards only the choice of a new page in the album-art pager to the activity, passing the page
 * index unchanged; scrolling progress and scroll-state changes arrive here and are dropped.
 */
package prirelor.gmmp.activities;

import android.support.v4.view.ViewPager;

/**
 * Hands the album-art pager's page changes to onImageSelectorPageSelected.
 */
class PageChangeListener implements ViewPager.OnPageChangeListener {
    private final ImageSelectorActivity target;

    PageChangeListener(ImageSelectorActivity$$ViewInjector injector, ImageSelectorActivity target) {
        this.target = target;
    }

    @Override
    public void onPageSelected(int position) {
        target.onImageSelectorPageSelected(position);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
