/*
 * Builds a dialog with a title string and a message read from a raw resource, both given as
 * resource IDs. newInstance stores the IDs in the fragment's arguments, and onCreateDialog reads
 * them back from there.
 */
package prirelor.gmmp.fragments.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import prirelor.gmmp.R;
import prirelor.gmmp.theme.DialogBuilder;
import prirelor.gmmp.util.FileTypeChecker;

/**
 * Shows the text of a raw resource (the about text, the changelog, a licence) under a title.
 */
public class InfoDialogFragment extends DialogFragment {
    public static InfoDialogFragment newInstance(int titleResId, int rawTextResId) {
        // Use this factory: onCreateDialog reads the arguments with no null check.
        InfoDialogFragment fragment = new InfoDialogFragment();
        Bundle args = new Bundle();
        args.putInt("title", titleResId);
        args.putInt("text", rawTextResId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        DialogBuilder db = new DialogBuilder(getActivity());
        db.setTitle(getArguments().getInt("title"));
        // The raw resource is read while the dialog is being built.
        db.setMessage(FileTypeChecker.readRawResource(getActivity(), getArguments().getInt("text")));
        db.setPositiveButton(R.string.ok, null);
        return db.create();
    }
}
