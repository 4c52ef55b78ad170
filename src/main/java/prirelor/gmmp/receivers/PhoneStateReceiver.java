package prirelor.gmmp.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.telephony.TelephonyManager;

import de.greenrobot.event.EventBus;

import prirelor.gmmp.events.CallStateEvent;

/**
 * Posts the phone's call state as a CallStateEvent when it changes.
 */
public class PhoneStateReceiver extends BroadcastReceiver
{
    private Context context;

    public void register(Context context) {
        this.context = context;
        context.registerReceiver(this, new IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
    }

    public void unregister() {
        if (context != null) {
            context.unregisterReceiver(this);
            context = null;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
        int callState = TelephonyManager.CALL_STATE_IDLE;

        if (TelephonyManager.EXTRA_STATE_RINGING.equals(state)) {
            callState = TelephonyManager.CALL_STATE_RINGING;
        } else if (TelephonyManager.EXTRA_STATE_OFFHOOK.equals(state)) {
            callState = TelephonyManager.CALL_STATE_OFFHOOK;
        }

        EventBus.getDefault().post(new CallStateEvent(callState));
    }
}
