/*
 * Reads lyrics from an installed lyrics app through its content provider, and opens a store
 * listing for that app on request. fetchLyrics checks the SDK level, the calling thread and
 * whether the app is installed before it queries. The single text column it reads is handed to
 * LyricsResult for parsing. launchLyricsApp picks one of two store intents, and both are flagged
 * to start a new task.
 */
package com.obrelor.fetch;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.os.NetworkOnMainThreadException;
import android.util.Log;

@SuppressWarnings("unused")
public class LyricsHelper {

    /**
     * Builds a view intent for the store's web page of the given package. The new-task flag lets
     * it start from a context that is not an activity.
     */
    private static Intent createAmazonIntent(String packageName) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.amazon.com/gp/mas/dl/android?p="
                + packageName));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static LyricsResult fetchLyrics(Context context, String artist, String title, String album, String path) {
        // Below API 14 nothing is queried and the method returns null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            // Callers must be off the main thread: a call from the main looper throws at once,
            // before any query.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                throw new NetworkOnMainThreadException();
            } else {
                // Null is returned without a query when the app is missing or artist or title is
                // null. Album and path may be null and are replaced by empty strings.
                if (isLyricsAppInstalled(context) && artist != null && title != null) {
                    if (artist == null) {
                        artist = "";
                    }
                    if (title == null) {
                        title = "";
                    }
                    if (album == null) {
                        album = "";
                    }
                    if (path == null) {
                        path = "";
                    }
                    LyricsResult lyricsResult = null;
                    try {
                        // Load the lyrics
                        Uri uri = Uri.parse("content://com.jrtstudio.lyrics/");
                        Cursor c;
                        // Selection args are passed in the order title, artist, album, path, and
                        // only the first column of the first row is read.
                        c = context.getContentResolver()
                                .query(uri, new String[]{"_lyric"}, null, new String[]{title, artist, album, path},
                                        null);
                        try {
                            if (c != null && c.moveToFirst()) {
                                String lyrics = c.getString(0);
                                // An empty or null column yields a null result instead of an empty
                                // LyricsResult.
                                if (lyrics != null && lyrics.length() > 0) {
                                    lyricsResult = new LyricsResult(lyrics);
                                }
                            }
                        } finally {
                            // Runs in finally, so the cursor is closed even when reading the row
                            // throws.
                            if (c != null) {
                                c.close();
                            }
                        }
                    } catch (Exception e) {
                        // Any failure in the query or while reading is logged, and the method then
                        // returns null rather than throwing.
                        Log.e("Lyrics", Log.getStackTraceString(e));
                    }
                    return lyricsResult;
                }
                return null;
            }
        }
        return null;
    }

    /**
     * Uses the web store link when isFromAmazon is true and the market link otherwise. A null
     * activity or a device with no handler for the link is silently ignored.
     */
    public static void launchLyricsApp(Activity ctx, boolean isFromAmazon) {
        try {
            if (isFromAmazon) {
                ctx.startActivity(createAmazonIntent("com.obrelor.on.android"));
            } else {
                ctx.startActivity(createMarketIntent("com.obrelor.on.android"));
            }
        } catch (NullPointerException e) {
            // Ignored
        } catch (ActivityNotFoundException anfe) {
            // Ignored
        }
    }

    public static boolean isLyricsAppInstalled(Context context) {
        return isPackageInstalled(context, "com.obrelor.on.android");
    }

    /**
     * The package counts as installed when the package manager returns application info for the
     * name; a lookup failure maps to false.
     */
    private static boolean isPackageInstalled(Context ctx, String packagename) {
        try {
            ctx.getPackageManager().getApplicationInfo(packagename, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    private static Intent createMarketIntent(String packageName) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }
}
