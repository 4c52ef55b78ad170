/*
 * Builds display text by plain text replacement, applying each named field in turn over the whole
 * template.
 */
package prirelor.gmmp.util;

import prirelor.gmmp.audioengine.Tag;

/**
 * Fills a user template for a custom now-playing slot. Each field is named between percent signs:
 * %artist%, %albumartist%, %title%, %track%, %duration%, %comment%, %filename%, %failure%,
 * %album%, %genre%, %year%, %composer%, %bitrate% and %samplerate% (the last two from the tag).
 * "%track%. %title% (%year%)" gives "3. Song (1999)". Other text is kept as it is.
 */
public class MetadataString
{
    public static String format(String template, String artist, String albumArtist, String title,
                                int trackNo, int duration, String comment, Tag tag, String fileName,
                                String failureMessage, String album, String genre, int year,
                                String composer) {
        if (template == null) {
            // A null template gives "" at once.
            return "";
        }

        // Numbers become decimal text, so track 0 and year 0 show as "0", and bitrate and
        // samplerate are empty without a tag. Duration goes to TimeFormatter.format as it is, the
        // same call formatTime makes with milliseconds.
        String[][] fields = {
                { "%albumartist%", albumArtist },
                { "%artist%", artist },
                { "%title%", title },
                { "%track%", "" + trackNo },
                { "%duration%", TimeFormatter.format(duration) },
                { "%comment%", comment },
                { "%filename%", fileName },
                { "%failure%", failureMessage },
                { "%album%", album },
                { "%genre%", genre },
                { "%year%", "" + year },
                { "%composer%", composer },
                { "%bitrate%", tag == null ? "" : "" + tag.getBitrate() },
                { "%samplerate%", tag == null ? "" : "" + tag.getSampleRate() },
        };

        String text = template;
        for (String[] field : fields) {
            // replace swaps every occurrence and leaves field names that are not listed untouched;
            // a null value empties its field.
            text = text.replace(field[0], field[1] == null ? "" : field[1]);
        }
        return text;
    }
}
