/*
 * Behaves exactly like MusicServiceBinder on the given context, unlike OpenFileServiceBinder,
 * which plays a file once connected.
 */
package prirelor.gmmp.activities;

import android.content.Context;

import prirelor.gmmp.core.MusicServiceBinder;

/** The main screen's connection to the player service when no file waits to be opened. */
class DefaultServiceBinder extends MusicServiceBinder
{
    DefaultServiceBinder(MainActivity activity, Context context)
    {
        super(context);
    }
}
