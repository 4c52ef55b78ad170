/*
 * Checks that the dialog manager tracks the dialogs it shows and that dismissing all closes any
 * that are still open.
 */
package prirelor.gmmp.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import prirelor.gmmp.theme.DialogBuilder;

@RunWith(RobolectricTestRunner.class)
public class DialogManagerTest {

    @Test
    public void dismissAllClosesTheDialogsStillOpen() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DialogManager manager = new DialogManager();
        Dialog first = new DialogBuilder(activity).setMessage("first").setPositiveButton(android.R.string.ok, null).create();
        // Made non-cancelable, so only an explicit dismiss can close it.
        Dialog second = new DialogBuilder(activity).setTitle("second").setCancelable(false).create();

        manager.show(first);
        manager.show(second);
        // The first dialog is closed on its own before dismissing all. That call must still close
        // the second and cope with one that is already closed.
        first.dismiss();
        assertTrue(second.isShowing());

        manager.dismissAll();
        assertFalse(second.isShowing());
    }
}
