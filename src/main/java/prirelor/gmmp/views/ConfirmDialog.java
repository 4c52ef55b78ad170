package prirelor.gmmp.views;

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

    public ConfirmDialog(Context context, ConfirmCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void show() {
        DialogBuilder db = new DialogBuilder(context);
        db.setMessage(message);
        db.setPositiveButton(R.string.label_yes_capitalized, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                callback.onConfirm();
            }
        });
        db.setNegativeButton(R.string.label_no_capitalized, null);
        db.show();
    }
}
