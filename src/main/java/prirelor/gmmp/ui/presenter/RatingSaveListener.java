/*
 * Saves the bar's rating for the stored id, posts a MetadataChangedEvent so bus subscribers learn
 * the metadata changed, then closes the dialog.
 */
package prirelor.gmmp.ui.presenter;

import android.content.DialogInterface;
import android.widget.RatingBar;

import de.greenrobot.event.EventBus;

import prirelor.gmmp.data.DataManager;
import prirelor.gmmp.events.MetadataChangedEvent;

/**
 * Stores the stars of the rating dialog for the library track.
 */
public class RatingSaveListener implements DialogInterface.OnClickListener {
    private final BrowserPresenter presenter;
    private final RatingBar ratingBar;
    private final long fileId;

    public RatingSaveListener(BrowserPresenter presenter, RatingBar ratingBar, long fileId) {
        this.presenter = presenter;
        this.ratingBar = ratingBar;
        this.fileId = fileId;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // fileId goes to the same setRating that the library rating dialog uses for track ids.
        DataManager.getInstance().getMusicSource().setRating(fileId, ratingBar.getRating());
        // A plain post, not sticky: only subscribers registered at this moment get it.
        EventBus.getDefault().post(new MetadataChangedEvent());
        dialog.dismiss();
    }
}
