package prirelor.gmmp.activities;

import android.app.Activity;

/**
 * Placeholder for FragmentHolderActivity (branch browser writes it): only the class the settings
 * screens start with their fragment_type extras. Delete this file when that branch lands.
 */
public class FragmentHolderActivity extends Activity {
}
