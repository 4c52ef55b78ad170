package prirelor.gmmp.core;

/**
 * Constants the app's screens share.
 */
public class AppConstants {
    /** Extensions of the image files offered as album art, without the dot. */
    public static final String[] IMAGE_EXTENSIONS = {"jpg", "jpeg", "png", "gif", "bmp", "webp"};
}
