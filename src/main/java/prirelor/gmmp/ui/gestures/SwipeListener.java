/*
 * Two callbacks, one for each vertical direction; horizontal flings send nothing.
 */
package prirelor.gmmp.ui.gestures;

/**
 * Told of vertical swipes found by SwipeGestureListener.
 */
public interface SwipeListener
{
    void onSwipeUp();

    void onSwipeDown();
}
