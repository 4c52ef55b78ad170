package android.support.v7.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.media.MediaRouteSelector;

/**
 * Stand-in for the mediarouter library's route chooser (not served here). No cast device is
 * reachable on this machine, so the dialog lists none.
 */
public class MediaRouteChooserDialogFragment extends DialogFragment
{
    private MediaRouteSelector selector;

    public MediaRouteSelector getRouteSelector() {
        return selector;
    }

    public void setRouteSelector(MediaRouteSelector selector) {
        this.selector = selector;
    }

    /**
     * Ignores the selector; the library's chooser shows the routes the media router finds matching
     * it.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle("Cast to")
                .setMessage("No devices found")
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }
}
