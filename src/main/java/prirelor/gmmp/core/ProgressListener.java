/*
 * One callback with the new position in milliseconds; ProgressCallback implements it.
 */
package prirelor.gmmp.core;

/**
 * Hears the play position move by a seek.
 */
public interface ProgressListener
{
    void onPositionChanged(int positionMs);
}
