package prirelor.gmmp.activities;

import android.app.Activity;

/**
 * Placeholder for the first-commit ThemePreviewActivity (it extends MainActivity, which the main
 * screen's branch brings into the build): only the class the template picker starts. Delete this
 * file when that lands.
 */
public class ThemePreviewActivity extends Activity {
}
