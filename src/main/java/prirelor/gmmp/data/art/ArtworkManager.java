/*
 * Lazily created singleton that turns an artist and an album into one request to the configured
 * source and saves the reply as a JPEG under the app's external files folder. Every failure, from
 * a missing setting to a network error, ends as null, so callers only check the path.
 */
package prirelor.gmmp.data.art;

import android.content.Context;

import prirelor.gmmp.util.Logger;
import prirelor.gmmp.util.Preferences;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Gets album art from the web source whose address the setting gen_albumart_source_url holds:
 * asked with "?artist=...&album=...", it answers with the image or 404. With no address set
 * nothing is asked.
 */
public class ArtworkManager {

    public static final String SOURCE_SETTING = "gen_albumart_source_url";

    private static ArtworkManager instance;

    public static synchronized ArtworkManager getInstance() {
        if (instance == null) {
            instance = new ArtworkManager();
        }
        return instance;
    }

    /**
     * Saves the album's image from the web source in the app's art folder; gives its path, or
     * null when there is no source, no image or a failure. Worker threads only.
     */
    public String downloadArt(Context context, String artist, String album) {
        String source = Preferences.getString(context, SOURCE_SETTING, "");
        // A null album gives null before any request is made; a null artist is sent as empty.
        if (source.length() == 0 || album == null) {
            return null;
        }
        HttpURLConnection connection = null;
        try {
            // Both values are form-encoded, so artist "A B" and album "C&D" go out as
            // artist=A+B&album=C%26D after the source address.
            URL url = new URL(source + "?artist=" + URLEncoder.encode(artist == null ? "" : artist, "UTF-8")
                    + "&album=" + URLEncoder.encode(album, "UTF-8"));
            connection = (HttpURLConnection) url.openConnection();
            // Any status other than 200, 404 included, counts as no image, and nothing is saved.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            File folder = new File(context.getExternalFilesDir(null), "albumart");
            folder.mkdirs();
            // Characters other than letters, digits, underscore, space, dot and hyphen become "_",
            // so "A/B" and "C?" give "A_B - C_.jpg". The same pair always maps to the same file,
            // which a new download overwrites.
            File file = new File(folder, (artist + " - " + album).replaceAll("[^\\w .-]", "_") + ".jpg");
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int n;
                // read returns -1 at the end of the stream, which stops the copy.
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
            } finally {
                out.close();
                in.close();
            }
            return file.getAbsolutePath();
        } catch (Exception e) {
            Logger.logException("ArtworkManager", e);
            return null;
        } finally {
            if (connection != null) {
                // The connection is closed on every path, including the early return for a bad
                // status.
                connection.disconnect();
            }
        }
    }
}
