package prirelor.gmmp.activities;

import android.app.Activity;

/**
 * Placeholder for the first-commit MainActivity (branch ui brings it into the build): only the
 * class the playback notification opens. Delete this file when that branch lands.
 */
public class MainActivity extends Activity {
}
