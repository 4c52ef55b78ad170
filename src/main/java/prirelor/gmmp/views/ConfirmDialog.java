package prirelor.gmmp.views;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * An OK / Cancel question. OK runs the callback; Cancel only closes.
 */
public class ConfirmDialog extends AlertDialog implements DialogInterface.OnClickListener {

    public interface ConfirmCallback {
        void onConfirm();
    }

    private final ConfirmCallback callback;

    public ConfirmDialog(Context context, ConfirmCallback callback) {
        super(context);
        this.callback = callback;
        setButton(BUTTON_POSITIVE, context.getString(android.R.string.ok), this);
        setButton(BUTTON_NEGATIVE, context.getString(android.R.string.cancel), this);
    }

    public ConfirmDialog(Context context, final Runnable task) {
        this(context, new ConfirmCallback() {
            @Override
            public void onConfirm() {
                task.run();
            }
        });
    }

    public void setMessage(String message) {
        super.setMessage(message);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == BUTTON_POSITIVE) {
            callback.onConfirm();
        }
    }
}
