/*
 * Holds one int code, fixed at construction; the receiving screen chooses what each code shows.
 */
package prirelor.gmmp.events;

/**
 * A message for the main screen to show, by code (11: this copy is not valid).
 */
public class MessageEvent
{
    private final int code;

    public MessageEvent(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
