package com.astuetz;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Stand-in for the tab strip of com.astuetz:pagerslidingtabstrip 1.0.1, which has no
 * setTabReselectedListener: a row of text tabs over a ViewPager, an indicator under the selected
 * tab, tab taps that select the page (or report a reselect), and page changes passed on to the
 * delegate listener. Only the members the app calls.
 */
public class PagerSlidingTabStrip extends HorizontalScrollView {
    public interface OnTabReselectedListener {
        void onTabReselected(int position);
    }

    private final LinearLayout tabsContainer;
    private final Paint indicatorPaint = new Paint();
    private ViewPager pager;
    private ViewPager.OnPageChangeListener delegatePageListener;
    private OnTabReselectedListener tabReselectedListener;
    private int currentPosition;
    private int indicatorHeight;
    private int tabPadding;
    private int textSize;
    private boolean allCaps;
    private Typeface typeface;
    private int typefaceStyle;

    public PagerSlidingTabStrip(Context context) {
        this(context, null);
    }

    public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFillViewport(true);
        setWillNotDraw(false);
        this.tabsContainer = new LinearLayout(context);
        this.tabsContainer.setOrientation(LinearLayout.HORIZONTAL);
        addView(this.tabsContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // Never applied to the tabs, unlike the library, which pads each tab by this amount on
        // both sides.
        this.tabPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, getResources().getDisplayMetrics());
        this.indicatorHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
        this.textSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, getResources().getDisplayMetrics());
        this.indicatorPaint.setColor(0xFF666666);
    }

    public void setViewPager(ViewPager pager) {
        this.pager = pager;
        pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                currentPosition = position;
                invalidate();
                if (delegatePageListener != null) {
                    delegatePageListener.onPageSelected(position);
                }
            }

            @Override
            public void onPageScrolled(int position, float offset, int offsetPixels) {
                if (delegatePageListener != null) {
                    delegatePageListener.onPageScrolled(position, offset, offsetPixels);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                if (delegatePageListener != null) {
                    delegatePageListener.onPageScrollStateChanged(state);
                }
            }
        });
        notifyDataSetChanged();
    }

    public void notifyDataSetChanged() {
        this.tabsContainer.removeAllViews();
        // A pager with no adapter throws NullPointerException here; the library's setViewPager
        // throws IllegalStateException instead.
        int count = this.pager.getAdapter().getCount();
        for (int i = 0; i < count; ++i) {
            final int position = i;
            TextView tab = new TextView(getContext());
            CharSequence title = this.pager.getAdapter().getPageTitle(i);
            tab.setText(this.allCaps && title != null ? title.toString().toUpperCase() : title);
            tab.setGravity(Gravity.CENTER);
            tab.setSingleLine();
            tab.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.textSize);
            tab.setTypeface(this.typeface, this.typefaceStyle);
            tab.setFocusable(true);
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (pager.getCurrentItem() == position && tabReselectedListener != null) {
                        tabReselectedListener.onTabReselected(position);
                    } else {
                        pager.setCurrentItem(position);
                    }
                }
            });
            this.tabsContainer.addView(tab, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        }
        this.currentPosition = this.pager.getCurrentItem();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        View tab = this.tabsContainer.getChildAt(this.currentPosition);
        if (tab != null) {
            canvas.drawRect(tab.getLeft(), getHeight() - this.indicatorHeight, tab.getRight(), getHeight(), this.indicatorPaint);
        }
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        this.delegatePageListener = listener;
    }

    public void setTabReselectedListener(OnTabReselectedListener listener) {
        this.tabReselectedListener = listener;
    }

    public void setIndicatorColor(int color) {
        this.indicatorPaint.setColor(color);
        invalidate();
    }

    public void setIndicatorHeight(int height) {
        this.indicatorHeight = height;
        invalidate();
    }

    /**
     * The strip draws no underline or dividers; these keep the calls.
     */
    public void setUnderlineHeight(int height) {
    }

    public void setDividerColorResource(int resId) {
    }

    public void setAllCaps(boolean allCaps) {
        this.allCaps = allCaps;
    }

    /**
     * Affects only tabs built by a later notifyDataSetChanged, where the library restyles the
     * existing tabs at once; setTypeface below behaves the same way.
     */
    public void setTextSize(int size) {
        this.textSize = size;
    }

    public void setTypeface(Typeface typeface, int style) {
        this.typeface = typeface;
        this.typefaceStyle = style;
    }

    public int getTabPaddingLeftRight() {
        return this.tabPadding;
    }
}
