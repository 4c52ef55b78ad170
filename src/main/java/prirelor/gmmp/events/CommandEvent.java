/*
 * Pairs an int command with an optional payload and posts it on EventBus's default bus,
 * non-sticky. The static post helpers build and send in one call. data is null when it is left
 * out, so a subscriber checks the command before it casts getData.
 */
package prirelor.gmmp.events;

import de.greenrobot.event.EventBus;

/**
 * A command code for the player service, posted on the event bus, with the data some codes carry
 * (a Float volume, a Runnable, a Boolean).
 */
public class CommandEvent
{
    private final int command;
    private final Object data;

    public CommandEvent(int command) {
        this(command, null);
    }

    public CommandEvent(int command, Object data) {
        this.command = command;
        this.data = data;
    }

    public int getCommand() {
        return command;
    }

    /**
     * The payload's type depends on the command: a Float, Runnable or Boolean, or null.
     */
    public Object getData() {
        return data;
    }

    public static void post(int command) {
        EventBus.getDefault().post(new CommandEvent(command));
    }

    public static void post(int command, Object data) {
        EventBus.getDefault().post(new CommandEvent(command, data));
    }
}
