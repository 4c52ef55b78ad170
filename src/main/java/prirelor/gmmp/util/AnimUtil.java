/*
 * Animates a NavIconDrawable's progress, where 0 shows the bars and 1 the arrow.
 */
package prirelor.gmmp.util;

import android.animation.ValueAnimator;

import prirelor.gmmp.drawables.NavIconDrawable;

/**
 * Small view animations.
 */
public class AnimUtil
{
    /** Turns the nav icon into the arrow (toArrow) or back into the drawer's bars over ms. */
    public static void animateNavIcon(final NavIconDrawable icon, boolean toArrow, int ms)
    {
        // Starting from the current progress lets a reversal continue from mid-way. At 0.4 heading
        // toward the arrow, it runs from 0.4 to 1 over the full ms.
        ValueAnimator animator = ValueAnimator.ofFloat(icon.getProgress(), toArrow ? 1.0f : 0.0f);
        animator.setDuration(ms);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
        {
            @Override
            public void onAnimationUpdate(ValueAnimator animation)
            {
                icon.setProgress((Float) animation.getAnimatedValue());
            }
        });
        animator.start();
    }
}
