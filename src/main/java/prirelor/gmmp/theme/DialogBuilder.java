/*
 * Wraps AlertDialog.Builder in a chainable API. Every setter forwards to the builder and returns
 * this, and create or show ends the chain.
 */
package prirelor.gmmp.theme;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListAdapter;

/**
 * Builds the app's alert dialogs.
 */
public class DialogBuilder
{
    /**
     * Holds every setting; each create or show call builds a dialog from the builder's current
     * settings.
     */
    private final AlertDialog.Builder builder;

    public DialogBuilder(Context context)
    {
        builder = new AlertDialog.Builder(context);
    }

    public DialogBuilder setTitle(String title)
    {
        builder.setTitle(title);
        return this;
    }

    /**
     * The resource-id overloads resolve the text through the context given to the constructor.
     */
    public DialogBuilder setTitle(int titleId)
    {
        builder.setTitle(titleId);
        return this;
    }

    public DialogBuilder setMessage(String message)
    {
        builder.setMessage(message);
        return this;
    }

    public DialogBuilder setMessage(int messageId)
    {
        builder.setMessage(messageId);
        return this;
    }

    public DialogBuilder setView(View view)
    {
        builder.setView(view);
        return this;
    }

    public DialogBuilder setCancelable(boolean cancelable)
    {
        builder.setCancelable(cancelable);
        return this;
    }

    /** A null listener only closes the dialog. */
    public DialogBuilder setPositiveButton(int textId, DialogInterface.OnClickListener listener)
    {
        builder.setPositiveButton(textId, listener);
        return this;
    }

    /**
     * As with the positive button, a null listener only closes the dialog.
     */
    public DialogBuilder setNegativeButton(int textId, DialogInterface.OnClickListener listener)
    {
        builder.setNegativeButton(textId, listener);
        return this;
    }

    public DialogBuilder setNeutralButton(int textId, DialogInterface.OnClickListener listener)
    {
        builder.setNeutralButton(textId, listener);
        return this;
    }

    /** A list of choices; picking one calls the listener with its position and closes the dialog. */
    public DialogBuilder setAdapter(ListAdapter adapter, DialogInterface.OnClickListener listener)
    {
        builder.setAdapter(adapter, listener);
        return this;
    }

    /**
     * Builds without showing, leaving it to the caller to decide when the dialog appears.
     */
    public Dialog create()
    {
        return builder.create();
    }

    /**
     * Builds the dialog and shows it at once, returning it so the caller can dismiss it later.
     */
    public Dialog show()
    {
        return builder.show();
    }
}
