/*
 * Maps the app's own command actions to CommandEvent numbers: 3 play/pause, 4 next, 5 previous, 0
 * on exit, and 300 for the sleep timer. Other actions are ignored.
 */
package prirelor.gmmp.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import prirelor.gmmp.core.MusicService;
import prirelor.gmmp.events.CommandEvent;

/**
 * The playback notification's buttons and the sleep timer's alarm: their broadcasts become player
 * commands. Exit stops playback and the service.
 */
public class CommandReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        // An intent with no action is ignored; without this check, the string switch would throw
        // NullPointerException on null.
        if (action == null) {
            return;
        }

        switch (action) {
            case "prirelor.gmmp.command.PLAYPAUSE":
                CommandEvent.post(3);
                break;

            case "prirelor.gmmp.command.NEXT":
                CommandEvent.post(4);
                break;

            case "prirelor.gmmp.command.PREV":
                CommandEvent.post(5);
                break;

            case "prirelor.gmmp.command.EXIT":
                // The command is posted before the service is asked to stop, so the player hears
                // it first.
                CommandEvent.post(0);
                context.stopService(new Intent(context, MusicService.class));
                break;

            case "prirelor.gmmp.command.SLEEP_TIMER":
                CommandEvent.post(300);
                break;

            default:
                break;
        }
    }
}
