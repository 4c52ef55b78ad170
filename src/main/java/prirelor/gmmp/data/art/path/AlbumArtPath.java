/*
 * Parses an album_art value into its parts without touching the file system: whether it is
 * embedded, and the bare file path with the prefix and stamp removed.
 */
package prirelor.gmmp.data.art.path;

/**
 * An albums.album_art value: an image file's path, or "EMB|" and the path of a track whose tags
 * hold the art, maybe followed by a stamp ("|" and a time) put there when the art was replaced.
 */
public class AlbumArtPath
{
    public static final String EMBEDDED = "EMB|";
    public static final String STAMP = "|";

    private final String albumArt;

    public AlbumArtPath(String albumArt) {
        this.albumArt = albumArt;
    }

    public boolean isEmbedded() {
        // A null value throws here, so callers check for null first.
        return albumArt.startsWith(EMBEDDED);
    }

    /** The file that holds the art. */
    public String getFilePath() {
        String path = unstamped(albumArt);
        // For example, "EMB|/m/t.flac|42" gives "/m/t.flac".
        return isEmbedded() ? path.substring(EMBEDDED.length()) : path;
    }

    /** The value without its stamp. */
    public static String unstamped(String albumArt) {
        int stamp = albumArt.lastIndexOf(STAMP);
        // Only a last "|" past index 3 with nothing but digits after it is a stamp, so the "|" of
        // "EMB|" never is: "EMB|7" and "/a/b.jpg|x" stay whole.
        return stamp > EMBEDDED.length() - 1 && albumArt.substring(stamp + 1).matches("[0-9]+")
                ? albumArt.substring(0, stamp) : albumArt;
    }
}
