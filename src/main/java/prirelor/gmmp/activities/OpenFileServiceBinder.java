/*
 * Works like the plain binder until the service connects, then hands that service to the activity
 * to play the pending file.
 */
package prirelor.gmmp.activities;

import android.content.ComponentName;
import android.content.Context;
import android.os.IBinder;

import prirelor.gmmp.core.MusicServiceBinder;

/** The main screen's connection when it was opened on a file: once connected, the file plays. */
class OpenFileServiceBinder extends MusicServiceBinder
{
    private final MainActivity activity;

    OpenFileServiceBinder(MainActivity activity, Context context)
    {
        super(context);
        this.activity = activity;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder)
    {
        // The base class handles the connection first, so getService below returns the connected
        // service.
        super.onServiceConnected(name, binder);

        activity.openPendingFile(getService());
    }
}
