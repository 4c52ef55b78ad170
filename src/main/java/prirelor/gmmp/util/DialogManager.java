/*
 * Tracks the dialogs shown through it so that dismissAll can close them together.
 */
package prirelor.gmmp.util;

import android.app.Dialog;

import java.util.ArrayList;

/**
 * Shows a screen's dialogs and closes those still open when the screen goes away.
 */
public class DialogManager
{
    private final ArrayList<Dialog> dialogs = new ArrayList<Dialog>();

    public void show(Dialog dialog)
    {
        dialogs.add(dialog);
        dialog.show();
    }

    public void dismissAll()
    {
        for (Dialog dialog : dialogs) {
            // Dialogs the user already closed are skipped. The list is cleared anyway, which drops
            // the references.
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        }
        dialogs.clear();
    }
}
