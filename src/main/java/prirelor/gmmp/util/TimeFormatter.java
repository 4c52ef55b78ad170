/*
 * Splits a millisecond count into hours, minutes and seconds and prints them, adding the hours
 * field only when it is nonzero.
 */
package prirelor.gmmp.util;

/**
 * Formats a length in milliseconds as m:ss, or h:mm:ss from an hour up.
 */
public class TimeFormatter
{
    public static String format(long ms) {
        // Integer division drops leftover milliseconds: 3725999 ms gives 3725 s, which is 1 hour,
        // 2 minutes and 5 seconds, so it prints 1:02:05.
        long seconds = ms / 1000;
        long hours = seconds / 3600;
        long minutes = (seconds / 60) % 60;
        seconds = seconds % 60;

        if (hours > 0) {
            return String.format("%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format("%d:%02d", minutes, seconds);
    }
}
