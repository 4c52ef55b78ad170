/*
 * An immutable record of one album-art candidate: where its file is, whether it came from local
 * folders, and its pixel size.
 */
package prirelor.gmmp.image;

/**
 * One candidate image: a file on this device. local is false for an image fetched from the web
 * into the cache, which must be copied before it is kept.
 */
public class ImageItem {
    public final boolean local;
    public final String path;
    /**
     * Sizes come from the source: 0 when a search reply omits them, and -1 when a local file
     * cannot be decoded.
     */
    public final int width;
    public final int height;

    public ImageItem(boolean local, String path, int width, int height) {
        this.local = local;
        this.path = path;
        this.width = width;
        this.height = height;
    }
}
