/*
 * An immutable carrier; the state value is passed through without any check.
 */
package prirelor.gmmp.events;

/**
 * The phone's call state, as TelephonyManager gives it: 0 idle, 1 ringing, 2 off-hook.
 */
public class CallStateEvent
{
    private final int state;

    public CallStateEvent(int state) {
        this.state = state;
    }

    public int getState() {
        return state;
    }
}
