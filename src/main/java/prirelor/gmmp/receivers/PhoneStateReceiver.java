/*
 * Turns the system's phone-state broadcast into a CallStateEvent on the default EventBus. It maps
 * the broadcast's state string to the matching TelephonyManager CALL_STATE constant.
 */
package prirelor.gmmp.receivers;

import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import de.greenrobot.event.EventBus;

import prirelor.gmmp.events.CallStateEvent;

/**
 * Posts the phone's call state as a CallStateEvent when it changes.
 */
public class PhoneStateReceiver extends ActionReceiver
{
    public PhoneStateReceiver() {
        super(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
        // Idle unless the extra names ringing or off-hook. A missing or unknown state also gives
        // idle, because equals on the constant returns false for null.
        int callState = TelephonyManager.CALL_STATE_IDLE;

        if (TelephonyManager.EXTRA_STATE_RINGING.equals(state)) {
            callState = TelephonyManager.CALL_STATE_RINGING;
        } else if (TelephonyManager.EXTRA_STATE_OFFHOOK.equals(state)) {
            callState = TelephonyManager.CALL_STATE_OFFHOOK;
        }

        EventBus.getDefault().post(new CallStateEvent(callState));
    }
}
