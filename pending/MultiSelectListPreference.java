package prirelor.gmmp.views;

import java.util.HashSet;

/**
 * Placeholder for the first-commit MultiSelectListPreference (branch views brings it into the
 * build): only the static parse of a stored "1,2" value that MusicService reads. Delete this file
 * when that branch lands.
 */
public class MultiSelectListPreference {
    public static HashSet toIntSet(CharSequence value) {
        HashSet set = new HashSet();
        if (value != null && value.length() > 0) {
            for (String mode : value.toString().split(",")) {
                set.add(Integer.valueOf(mode));
            }
        }
        return set;
    }
}
