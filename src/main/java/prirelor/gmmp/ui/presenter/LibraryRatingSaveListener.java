/*
 * Writes the bar's rating for the stored track id to the music source when save is pressed. Unlike
 * RatingSaveListener it posts no MetadataChangedEvent and does not dismiss the dialog itself.
 */
package prirelor.gmmp.ui.presenter;

import android.content.DialogInterface;
import android.widget.RatingBar;

import prirelor.gmmp.data.DataManager;

/**
 * Save button of the library's rating dialog: stores the bar's stars as the track's rating.
 */
public class LibraryRatingSaveListener implements DialogInterface.OnClickListener {
    private final LibraryPresenter presenter;
    private final RatingBar ratingBar;
    private final long trackId;

    public LibraryRatingSaveListener(LibraryPresenter presenter, RatingBar ratingBar, long trackId) {
        this.presenter = presenter;
        this.ratingBar = ratingBar;
        this.trackId = trackId;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // getRating gives the stars as a float, which is passed on unchanged.
        DataManager.getInstance().getMusicSource().setRating(this.trackId, this.ratingBar.getRating());
    }
}
