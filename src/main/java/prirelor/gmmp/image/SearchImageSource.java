/*
 * Queries the configured image search service, parses its JSON reply and downloads each listed
 * image into a new file under the cache's imagesearch folder. The credit and link from the last
 * reply are kept on the object for getPoweredBy and getLink. Any failure is logged and ends the
 * loop, so the caller gets the images fetched so far, which may be none.
 */
package prirelor.gmmp.image;

import android.content.Context;
import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONObject;

import prirelor.gmmp.util.Logger;
import prirelor.gmmp.util.Preferences;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Album art from the image search service whose address is the gen_albumart_source_url setting. It is
 * asked GET {url}?q={query}&size={0|1|2} and answers JSON: poweredBy, link, and images
 * [{url, width, height}]. The images are fetched into the cache, one file each.
 */
public class SearchImageSource extends ImageSource {
    private String poweredBy = "";
    private String link = "";

    @Override
    public ArrayList<ImageItem> getImages(Context context, String query) {
        ArrayList<ImageItem> items = new ArrayList<>();
        String service = Preferences.getString(context, "gen_albumart_source_url", null);
        // With no service configured, an empty list is returned and the network is never touched.
        if (service == null) {
            Logger.error("SearchImageSource", "No image search service set");
            return items;
        }
        try {
            // The Uri builder encodes the query, so spaces and symbols in an album name reach the
            // service intact. size is the imageSize set through setImageSize.
            String address = Uri.parse(service).buildUpon().appendQueryParameter("q", query)
                    .appendQueryParameter("size", String.valueOf(imageSize)).build().toString();
            JSONObject reply = new JSONObject(new String(fetch(address), "UTF-8"));
            // optString gives an empty string when a field is missing, while a missing images
            // array throws and ends the search.
            poweredBy = reply.optString("poweredBy");
            link = reply.optString("link");
            JSONArray images = reply.getJSONArray("images");
            File folder = new File(context.getCacheDir(), "imagesearch");
            // If the folder cannot be made, createTempFile throws and the search stops there.
            folder.mkdirs();
            for (int i = 0; i < images.length(); i++) {
                JSONObject image = images.getJSONObject(i);
                // A file of its own: another search may still be showing the ones before.
                File file = File.createTempFile("image" + i + "-", ".img", folder);
                OutputStream out = new FileOutputStream(file);
                try {
                    out.write(fetch(image.getString("url")));
                } finally {
                    out.close();
                }
                // The width and height are the ones the reply states, 0 when absent; they are not
                // measured from the downloaded file.
                items.add(new ImageItem(false, file.getAbsolutePath(), image.optInt("width"), image.optInt("height")));
            }
        } catch (Exception e) {
            Logger.logException("SearchImageSource", e);
        }
        return items;
    }

    /**
     * Reads the whole response body into memory. An error status makes getInputStream throw, and
     * the caller's catch logs it.
     */
    private static byte[] fetch(String address) throws java.io.IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        try {
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                bytes.write(buffer, 0, n);
            }
            in.close();
            return bytes.toByteArray();
        } finally {
            // Disconnect runs even when reading fails.
            connection.disconnect();
        }
    }

    @Override
    public String getPoweredBy() {
        return poweredBy;
    }

    @Override
    public String getLink() {
        return link;
    }
}
