package com.mobeta.android.dslv;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;

/**
 * Stand-in for DragSortListView of the drag-sort-listview library (com.mobeta.android.dslv, not
 * served here): a ListView whose rows are dragged by the view named in its drag_handle_id
 * attribute and dropped on another row (DropListener.drop(from, to)), or flung sideways to be
 * removed (RemoveListener.remove(which)). No floating row is drawn; a flung row follows the
 * finger. Only the members the app calls.
 */
public class DragSortListView extends ListView {
    public interface DropListener {
        void drop(int from, int to);
    }

    public interface RemoveListener {
        void remove(int which);
    }

    public interface DragScrollProfile {
        float getSpeed(float w, long t);
    }

    private static final int NONE = 0;
    private static final int DRAG = 1;
    private static final int FLING = 2;

    private DropListener dropListener;
    private RemoveListener removeListener;
    private DragScrollProfile scrollProfile;
    private int handleId;
    private int mode;
    private int from;
    private float downX;
    private float downY;
    private View flungRow;
    private VelocityTracker velocity;
    private final int slop;
    private final int flingSpeed;

    public DragSortListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        for (int i = 0; attrs != null && i < attrs.getAttributeCount(); i++) {
            if ("drag_handle_id".equals(attrs.getAttributeName(i))) {
                handleId = attrs.getAttributeResourceValue(i, 0);
            }
        }
        ViewConfiguration config = ViewConfiguration.get(context);
        slop = config.getScaledTouchSlop();
        flingSpeed = config.getScaledMinimumFlingVelocity() * 4;
    }

    public void setDropListener(DropListener listener) {
        dropListener = listener;
    }

    public void setRemoveListener(RemoveListener listener) {
        removeListener = listener;
    }

    public void setDragScrollProfile(DragScrollProfile profile) {
        scrollProfile = profile;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        float x = ev.getX();
        float y = ev.getY();
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mode = NONE;
                downX = x;
                downY = y;
                from = pointToPosition((int) x, (int) y);
                velocity = VelocityTracker.obtain();
                velocity.addMovement(ev);
                if (from != INVALID_POSITION && onHandle(from, (int) x, (int) y)) {
                    mode = DRAG;
                    return true;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (velocity != null) {
                    velocity.addMovement(ev);
                }
                if (mode == DRAG) {
                    scrollWhileDragging(y);
                    return true;
                }
                // Starts a fling whenever a RemoveListener is set, unlike the library, where
                // removal stays off unless its remove_enabled attribute turns it on.
                if (mode == NONE && from != INVALID_POSITION && removeListener != null
                        && Math.abs(x - downX) > slop && Math.abs(x - downX) > 2 * Math.abs(y - downY)) {
                    mode = FLING;
                    flungRow = getChildAt(from - getFirstVisiblePosition());
                    MotionEvent cancel = MotionEvent.obtain(ev);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    super.onTouchEvent(cancel);
                    cancel.recycle();
                }
                if (mode == FLING) {
                    if (flungRow != null) {
                        flungRow.setTranslationX(x - downX);
                    }
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
                if (mode == DRAG) {
                    mode = NONE;
                    int to = pointToPosition((int) x, (int) y);
                    if (to == INVALID_POSITION) {
                        to = y < 0 ? getFirstVisiblePosition() : getLastVisiblePosition();
                    }
                    if (dropListener != null && to != INVALID_POSITION) {
                        // Passes raw list positions, header rows included, both here and to remove
                        // below; the library subtracts getHeaderViewsCount() from both.
                        dropListener.drop(from, to);
                    }
                    return true;
                }
                if (mode == FLING) {
                    mode = NONE;
                    velocity.addMovement(ev);
                    velocity.computeCurrentVelocity(1000);
                    if (flungRow != null) {
                        flungRow.setTranslationX(0);
                    }
                    if (Math.abs(x - downX) > getWidth() / 3 || Math.abs(velocity.getXVelocity()) > flingSpeed) {
                        removeListener.remove(from);
                    }
                    return true;
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                if (flungRow != null) {
                    flungRow.setTranslationX(0);
                }
                if (mode != NONE) {
                    mode = NONE;
                    return true;
                }
                break;
        }
        return super.onTouchEvent(ev);
    }

    /** Whether the touch lands on the handle of the row at position. */
    private boolean onHandle(int position, int x, int y) {
        View row = getChildAt(position - getFirstVisiblePosition());
        View handle = (row != null && handleId != 0) ? row.findViewById(handleId) : null;
        if (handle == null || handle.getVisibility() != VISIBLE) {
            return false;
        }
        Rect hit = new Rect();
        handle.getHitRect(hit);
        for (View v = (View) handle.getParent(); v != row && v != null; v = (View) v.getParent()) {
            hit.offset(v.getLeft(), v.getTop());
        }
        hit.offset(row.getLeft(), row.getTop());
        return hit.contains(x, y);
    }

    /** Near the top or bottom edge a drag scrolls the list at the profile's speed. */
    private void scrollWhileDragging(float y) {
        float edge = getHeight() / 6f;
        if (scrollProfile == null || edge <= 0) {
            return;
        }
        float w = y < edge ? (edge - y) / edge : (y > getHeight() - edge ? (y - getHeight() + edge) / edge : 0);
        if (w > 0) {
            // Scrolls once per move event, so a finger held still at the edge stops the scroll;
            // the library keeps scrolling on a timer while the row is held there.
            int dy = (int) scrollProfile.getSpeed(Math.min(w, 1f), 16);
            smoothScrollBy(y < edge ? -dy : dy, 0);
        }
    }
}
