package prirelor.gmmp.core;

/**
 * The playlist file types the app reads: a matching file is played or scanned as a list of tracks.
 */
public class AudioFormats
{
    public static final String[] SUPPORTED_EXTENSIONS = {"m3u", "m3u8", "pls", "wpl"};
}
