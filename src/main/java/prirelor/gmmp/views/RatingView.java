/*
 * A row of five star images showing a rating in half-star steps. Stars start invisible and join
 * the layout only in setStarLayoutParams. setRating sets each StarDrawable's fill level and makes
 * every star visible.
 */
package prirelor.gmmp.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import prirelor.gmmp.R;
import prirelor.gmmp.graphics.StarDrawable;

public class RatingView extends LinearLayout {

    float rating;
    ImageView[] stars;

    public RatingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initStars(context);
    }

    private void initStars(Context context) {
        rating = 0.0f;

        stars = new ImageView[5];
        for (int i = 0; i < 5; i++) {

            stars[i] = new ImageView(context);
            stars[i].setAdjustViewBounds(true);
            stars[i].setImageDrawable(new StarDrawable(context));
            stars[i].setVisibility(View.INVISIBLE);
        }

        setContentDescription(context.getString(R.string.rating));
    }

    public float getRating() {
        return rating;
    }

    public void setRating(float rating) {
        this.rating = rating;

        // Any fraction counts as a half star: 2.3 gives two full stars, one half and two empty
        // ones, and 5 or more fills all five.
        int stars_full = (int) rating;
        int stars_half = (rating - stars_full > 0) ? 1 : 0;
        for (int i = 0; i < 5; i++) {
            StarDrawable drawable = (StarDrawable)stars[i].getDrawable();
            if (i < stars_full) {
                drawable.setFillLevel(1.0f);
            } else if (i < stars_full + stars_half) {
                drawable.setFillLevel(0.5f);
            } else {
                drawable.setFillLevel(0.0f);
            }
            stars[i].setVisibility(View.VISIBLE);
            stars[i].invalidate();
        }
    }

    public void setStarLayoutParams(LinearLayout.LayoutParams params) {
        // All five stars share the one params object. Adding a star that already has a parent
        // throws, so this can run only once per view.
        for (int i = 0; i < 5; i++) {
            stars[i].setLayoutParams(params);
            addView(stars[i]);
        }
        requestLayout();
    }
}
