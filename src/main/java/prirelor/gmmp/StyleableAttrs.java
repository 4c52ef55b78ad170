/*
 * The position of each entry is the index to pass to the TypedArray getters, so reordering entries
 * changes what those indexes read.
 */
package prirelor.gmmp;

/**
 * Attribute arrays for obtainStyledAttributes, each sorted by attr id (the ids are pinned in
 * res/values/public_views.xml).
 */
public final class StyleableAttrs {

    /** 0: shadow drawable, 1: whether to draw it (boolean, default true). */
    public static final int[] DrawShadowFrameLayout = {
            R.attr.shadowDrawable,
            R.attr.drawShadow
    };

    private StyleableAttrs() {
    }
}
