package com.mobeta.android.dslv;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.ListView;

/**
 * Stand-in for the drag-sort-listview library's DragSortListView (not served by a registry): a
 * ListView whose rows move by a vertical drag (the row pressed is dropped on the row under the
 * finger) and go by a sideways fling of more than half the list's width.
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

    private DropListener dropListener;
    private RemoveListener removeListener;
    private DragScrollProfile dragScrollProfile;
    private final int touchSlop;
    private int downPosition = INVALID_POSITION;
    private float downX;
    private float downY;
    private boolean dragging;

    public DragSortListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setDropListener(DropListener listener) {
        dropListener = listener;
    }

    public void setRemoveListener(RemoveListener listener) {
        removeListener = listener;
    }

    public void setDragScrollProfile(DragScrollProfile profile) {
        dragScrollProfile = profile;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downPosition = pointToPosition((int) ev.getX(), (int) ev.getY());
                downX = ev.getX();
                downY = ev.getY();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (downPosition != INVALID_POSITION && Math.abs(ev.getY() - downY) > touchSlop
                        && Math.abs(ev.getY() - downY) > Math.abs(ev.getX() - downX)) {
                    dragging = true;
                }
                if (dragging) {
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
                int from = downPosition;
                downPosition = INVALID_POSITION;
                if (from == INVALID_POSITION) {
                    break;
                }
                float dx = ev.getX() - downX;
                if (!dragging && removeListener != null && Math.abs(dx) > getWidth() / 2f) {
                    removeListener.remove(from);
                    return true;
                }
                if (dragging) {
                    dragging = false;
                    int to = pointToPosition((int) ev.getX(), (int) ev.getY());
                    if (to == INVALID_POSITION) {
                        to = ev.getY() < downY ? getFirstVisiblePosition() : getLastVisiblePosition();
                    }
                    if (dropListener != null && to != INVALID_POSITION) {
                        dropListener.drop(from, to);
                    }
                    return true;
                }
                break;
            default:
                break;
        }
        return super.onTouchEvent(ev);
    }
}
