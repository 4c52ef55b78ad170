/*
 * Collects a title, a message and a dismiss listener through setters, then builds and shows a
 * yes/no dialog with them in show. Only the yes button calls the callback. The no button just
 * closes the dialog. Setters change only fields, so they must be called before show, and later
 * calls do not reach a dialog already shown.
 */
package prirelor.gmmp.views;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

import prirelor.gmmp.R;
import prirelor.gmmp.theme.DialogBuilder;

/**
 * A yes/no question; the callback runs only on yes.
 */
public class ConfirmDialog
{
    public interface ConfirmCallback
    {
        void onConfirm();
    }

    private final Context context;
    private final ConfirmCallback callback;
    private String message;
    private int titleId;
    private DialogInterface.OnDismissListener dismissListener;

    public ConfirmDialog(Context context, ConfirmCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setTitle(int titleId) {
        this.titleId = titleId;
    }

    /** Told when the dialog goes, after the callback on yes. */
    public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
        this.dismissListener = listener;
    }

    public void show() {
        DialogBuilder db = new DialogBuilder(context);
        // A titleId of 0 means no title was set, so the builder gets none.
        if (titleId != 0) {
            db.setTitle(titleId);
        }
        db.setMessage(message);
        db.setPositiveButton(R.string.label_yes_capitalized, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                callback.onConfirm();
            }
        });
        // No has no listener, so it only closes the dialog.
        db.setNegativeButton(R.string.label_no_capitalized, null);
        Dialog dialog = db.show();
        // The listener goes onto the dialog that show returned, after it is showing; without
        // setOnDismissListener it is null and no listener is set.
        dialog.setOnDismissListener(dismissListener);
    }

    /** The same as show. */
    public void display() {
        show();
    }
}
