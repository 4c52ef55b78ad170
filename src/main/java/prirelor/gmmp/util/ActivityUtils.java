/*
 * Holds helpers shared by the activities: null-tolerant view setters, keyboard hiding, a stepped
 * number-picker dialog, background image decoding and a few screen and navigation helpers. The one
 * piece of shared state is the scroll memory. saveScrollPosition stores a list's first row and
 * offset in a weak map, and restoreScrollPosition takes that entry back out. Images reach callers
 * through ArtCallback on the main thread.
 */
package prirelor.gmmp.util;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.NumberPicker;

import de.greenrobot.event.EventBus;

import prirelor.gmmp.events.NavigateEvent;
import prirelor.gmmp.fragments.NowPlayingFragment;
import prirelor.gmmp.theme.DialogBuilder;

import prirelor.gmmp.R;
import prirelor.gmmp.audioengine.Tag;
import java.io.File;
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

    /** After a slider dialog opens: keeps the keyboard down, which its number field would raise. */
    public static void onSliderDialogShown(Activity activity)
    {
        // The decor view serves for its window token, which covers whichever field in the window
        // has focus.
        hideKeyboard(activity, activity.getWindow().getDecorView());
    }

    public static void setImageDrawable(ImageView view, Drawable drawable)
    {
        if (view != null) {
            view.setImageDrawable(drawable);
        }
    }

    /** A null bitmap clears the view (ImageView itself would keep an empty drawable). */
    public static void setImageBitmap(ImageView view, Bitmap bitmap)
    {
        if (view != null) {
            if (bitmap == null) {
                view.setImageDrawable(null);
            } else {
                view.setImageBitmap(bitmap);
            }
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
        // The offset is the first visible row's top in pixels, negative when that row is partly
        // scrolled off. With no rows laid out, the child is null and 0 is stored. For example, row
        // 12 shown from -30 is restored by setSelectionFromTop(12, -30).
        scrollPositions.put(listView, new int[] { listView.getFirstVisiblePosition(), first == null ? 0 : first.getTop() });
    }

    /** Back to the row saved last for this list, if any. */
    public static void restoreScrollPosition(ListView listView)
    {
        // remove, not get, so a saved position is used once. The map's weak keys let a discarded
        // list drop its entry.
        int[] position = scrollPositions.remove(listView);
        if (position != null) {
            listView.setSelectionFromTop(position[0], position[1]);
        }
    }

    /** Told of the value picked in showNumberPicker. */
    public interface NumberPickerListener
    {
        void onValueSelected(double value);
    }

    /**
     * A dialog to pick a number from min to max in steps of step, starting at initial; the label
     * under the title tells the value it started from. OK hands the picked value to the listener.
     */
    public static void showNumberPicker(Context context, final NumberPickerListener listener, final int min, int max,
                                        final int step, int initial, int titleRes, String initialLabel)
    {
        final NumberPicker picker = new NumberPicker(context);
        // This is the number of choices. With min 10, max 45 and step 10 it is 35 / 10 + 1 = 4,
        // giving 10 to 40, so a max off the step grid is left out. Step must not be 0.
        String[] values = new String[(max - min) / step + 1];
        for (int i = 0; i < values.length; i++) {
            values[i] = "" + (min + i * step);
        }
        // The picker's own values are indices into values; the labels come from
        // setDisplayedValues.
        picker.setMinValue(0);
        picker.setMaxValue(values.length - 1);
        picker.setDisplayedValues(values);
        // Maps initial to the index at or below it: 35 with min 10 and step 10 gives (35 - 10) /
        // 10 = 2, shown as 30. Values out of range are clamped to the first or last entry.
        picker.setValue(Math.max(0, Math.min(values.length - 1, (initial - min) / step)));

        new DialogBuilder(context)
                .setTitle(titleRes)
                .setMessage(initialLabel)
                .setView(picker)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Turns the index back into a value: index 2 with min 10 and step 10 gives
                        // 30.
                        listener.onValueSelected(min + picker.getValue() * step);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /** Decodes the image file off the main thread and hands it (null if unreadable) to the callback there. */
    public static void loadArtFromFile(Context context, final File file, final ArtCallback callback)
    {
        // Posting to a handler on the main looper brings the result back to the UI thread.
        final Handler handler = new Handler(context.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                // decodeFile gives null for a missing or undecodable file, and the callback
                // receives that as no image.
                final Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) {
                            callback.onArtLoaded(bitmap);
                        }
                    }
                });
            }
        }).start();
    }

    /** The screen shows over the keyguard and keeps on, its content laid out under the status bar. */
    public static void applyLockscreenFlags(Activity activity, View root)
    {
        if (activity == null) {
            return;
        }
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (root != null) {
            // LAYOUT_STABLE together with LAYOUT_FULLSCREEN lets the content extend under the
            // status bar while its insets stay fixed as the bars show and hide.
            root.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
    }

    /**
     * Shows a page of the main screen; the now-playing page is its navigation target 0.
     */
    public static void navigateTo(Activity activity, Class<?> fragmentClass)
    {
        if (fragmentClass == NowPlayingFragment.class) {
            // postSticky keeps the event for subscribers that register after it is posted, so a
            // screen not yet listening still receives it.
            EventBus.getDefault().postSticky(new NavigateEvent(0));
        }
    }

    /**
     * The file's folder, size and, for a readable audio file, its tags; closing the dialog tells
     * the callback (with no image), so the caller can show the file again.
     */
    public static void showFileInfo(Activity activity, File file, final ArtCallback callback)
    {
        StringBuilder info = new StringBuilder();
        info.append(file.getParent()).append('\n');
        info.append(android.text.format.Formatter.formatFileSize(activity, file.length()));
        if (file.isFile()) {
            Tag tag = new Tag(file.getAbsolutePath());
            // isValid gates the tag lines, so an unreadable or non-audio file shows only its
            // folder and size.
            if (tag.isValid()) {
                info.append('\n').append(tag.getTrackName());
                info.append('\n').append(tag.getArtist());
                info.append('\n').append(tag.getAlbum());
            }
        }
        new DialogBuilder(activity).setTitle(file.getName()).setMessage(info.toString())
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Called from the OK button with no null check, so callback must be
                        // non-null here, unlike in loadArtFromFile.
                        callback.onArtLoaded(null);
                    }
                }).show();
    }
}
