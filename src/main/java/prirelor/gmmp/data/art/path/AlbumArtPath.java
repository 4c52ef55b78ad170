package prirelor.gmmp.data.art.path;

/**
 * An albums.album_art value: an image file's path, or "EMB|" and the path of a track whose tags
 * hold the art.
 */
public class AlbumArtPath
{
    public static final String EMBEDDED = "EMB|";

    private final String albumArt;

    public AlbumArtPath(String albumArt) {
        this.albumArt = albumArt;
    }

    public boolean isEmbedded() {
        return albumArt.startsWith(EMBEDDED);
    }

    /** The file that holds the art. */
    public String getFilePath() {
        return isEmbedded() ? albumArt.substring(EMBEDDED.length()) : albumArt;
    }
}
