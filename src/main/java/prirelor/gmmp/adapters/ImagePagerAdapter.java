/*
 * Pager adapter over a list of ImageItem whose pages are plain ImageViews. release clears the list
 * and the context so the pager shows no pages.
 */
package prirelor.gmmp.adapters;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import prirelor.gmmp.image.ImageItem;

import java.util.ArrayList;

/**
 * One page per candidate image, each decoded from its file.
 */
public class ImagePagerAdapter extends PagerAdapter {
    private Context context;
    private ArrayList<ImageItem> items;

    public ImagePagerAdapter(Context context, ArrayList<ImageItem> items) {
        this.context = context;
        this.items = items;
    }

    /** The item on a page; null past the end or after release. */
    public ImageItem getItem(int position) {
        if (items == null || position < 0 || position >= items.size()) return null;
        return items.get(position);
    }

    public void release() {
        items = null;
        context = null;
        // Notifying after clearing lets the pager drop its pages, since the count is now 0.
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // Zero after release, so the pager builds no further pages once it has been notified.
        return (items == null) ? 0 : items.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ImageView view = new ImageView(context);
        view.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // Decoded at full size on the calling thread; decodeFile returns null for a file it cannot
        // read, which leaves the page blank.
        view.setImageBitmap(BitmapFactory.decodeFile(items.get(position).path));
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // The view itself serves as the page key returned by instantiateItem.
        return view == object;
    }
}
