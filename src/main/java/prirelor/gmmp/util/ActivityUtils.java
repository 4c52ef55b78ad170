package prirelor.gmmp.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.ListView;

import java.util.WeakHashMap;

/**
 * Small helpers the screens share for views, the keyboard and list positions.
 */
public class ActivityUtils
{
    /** First visible row and its offset from the top, per list. */
    private static final WeakHashMap<ListView, int[]> scrollPositions = new WeakHashMap<ListView, int[]>();

    public static void hideKeyboard(Activity activity, View view)
    {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null && view != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static void setImageDrawable(ImageView view, Drawable drawable)
    {
        if (view != null) {
            view.setImageDrawable(drawable);
        }
    }

    public static void setImageBitmap(ImageView view, Bitmap bitmap)
    {
        if (view != null) {
            view.setImageBitmap(bitmap);
        }
    }

    public static void setButtonDrawable(ImageView button, Drawable drawable)
    {
        setImageDrawable(button, drawable);
    }

    public static void setBackground(View view, Drawable drawable)
    {
        if (view != null) {
            view.setBackground(drawable);
        }
    }

    public static void saveScrollPosition(ListView listView)
    {
        View first = listView.getChildAt(0);
        scrollPositions.put(listView, new int[] { listView.getFirstVisiblePosition(), first == null ? 0 : first.getTop() });
    }

    /** Back to the row saved last for this list, if any. */
    public static void restoreScrollPosition(ListView listView)
    {
        int[] position = scrollPositions.remove(listView);
        if (position != null) {
            listView.setSelectionFromTop(position[0], position[1]);
        }
    }
}
