/*
 * Hands only themedContext to DrawerArrowDrawable, which takes its colours and sizes from that
 * context's theme; setting progress moves it between bars and arrow.
 */
package prirelor.gmmp.drawables;

import android.app.Activity;
import android.content.Context;
import android.support.v7.graphics.drawable.DrawerArrowDrawable;

/**
 * The toolbar's navigation icon: the drawer's three bars at progress 0, the back arrow at 1, drawn
 * in the toolbar theme's colours.
 */
public class NavIconDrawable extends DrawerArrowDrawable
{
    public NavIconDrawable(Activity activity, Context themedContext)
    {
        super(themedContext);
    }
}
