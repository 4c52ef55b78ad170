package prirelor.gmmp.activities;

import android.app.Activity;

/**
 * Placeholder for the first-commit ImageSelectorActivity (branch editors brings it into the build): only the
 * class the now-playing page opens. Delete this file when that branch lands.
 */
public class ImageSelectorActivity extends Activity {
}
